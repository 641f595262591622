// Stand-in for the Tapjoy offer wall SDK (com.tapjoy.Tapjoy), which no registry here serves.
// Connecting always succeeds; the currency balance is kept in this process and starts at 0.
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public class Tapjoy {

    static final String CURRENCY_NAME = "Coins";

    private static boolean connected;
    private static int balance;
    private static TJEarnedCurrencyListener earnedCurrencyListener;

    private Tapjoy() {
    }

    /**
     * Marks the SDK connected and calls onConnectSuccess() on the listener.
     */
    public static void connect(Context context, String sdkKey, Hashtable<String, Object> flags,
            TJConnectListener listener) {
        connected = true;
        if (listener != null) {
            listener.onConnectSuccess();
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    public static TJPlacement getPlacement(String name, TJPlacementListener listener) {
        return new TJPlacement(name, listener);
    }

    /**
     * Reports the current balance.
     */
    public static void getCurrencyBalance(TJGetCurrencyBalanceListener listener) {
        listener.onGetCurrencyBalanceResponse(CURRENCY_NAME, balance);
    }

    /**
     * Spending more than the balance fails and leaves it; otherwise lowers it and reports the
     * new balance.
     */
    public static void spendCurrency(int amount, TJSpendCurrencyListener listener) {
        if (amount > balance) {
            listener.onSpendCurrencyResponseFailure("Balance too low");
            return;
        }
        balance -= amount;
        listener.onSpendCurrencyResponse(CURRENCY_NAME, balance);
    }

    public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener) {
        earnedCurrencyListener = listener;
    }

    /**
     * For tests only: sets the balance that later calls report and spend from.
     */
    public static void setCurrencyBalanceForTest(int newBalance) {
        balance = newBalance;
    }
}
