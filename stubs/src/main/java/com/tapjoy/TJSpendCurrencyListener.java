// Stand-in for the Tapjoy offer wall SDK (com.tapjoy.TJSpendCurrencyListener), which no
// registry here serves.
package com.tapjoy;

public interface TJSpendCurrencyListener {

    void onSpendCurrencyResponse(String currencyName, int balance);

    void onSpendCurrencyResponseFailure(String error);
}
