// Stand-in for the Tapjoy offer wall SDK (com.tapjoy.TJEarnedCurrencyListener), which no
// registry here serves.
package com.tapjoy;

public interface TJEarnedCurrencyListener {

    void onEarnedCurrency(String currencyName, int amount);
}
