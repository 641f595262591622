// Stand-in for the Tapjoy offer wall SDK (com.tapjoy.TJGetCurrencyBalanceListener), which no
// registry here serves.
package com.tapjoy;

public interface TJGetCurrencyBalanceListener {

    void onGetCurrencyBalanceResponse(String currencyName, int balance);

    void onGetCurrencyBalanceResponseFailure(String error);
}
