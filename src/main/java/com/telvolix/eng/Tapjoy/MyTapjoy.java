/*
 * Handles the Tapjoy connect and placement callbacks and keeps the user's virtual currency in the
 * static coins field. After a successful connect it creates the "Download" placement once, fetches
 * the balance, registers a listener for earned currency, and requests placement content. Each time
 * placement content is dismissed, the balance is fetched again and, for the Download placement,
 * new content is requested. spendCurrency replaces coins with the balance the server returns.
 */
package com.telvolix.eng.Tapjoy;

import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJGetCurrencyBalanceListener;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJSpendCurrencyListener;
import com.tapjoy.Tapjoy;

public class MyTapjoy implements TJConnectListener,
        TJPlacementListener {
    /**
     * The constructor writes itself here, so the most recently built instance is the one getTapjoy
     * returns.
     */
    static MyTapjoy tapjoy = null;

    public MyTapjoy() {
        tapjoy = this;
    }

    /**
     * This is set to true only when the SDK reports a connection inside onConnectSuccess, and
     * nothing here ever sets it back to false.
     */
    public static boolean isconnected = false;

    @Override
    public void onConnectSuccess() {
        Log.i("Tapjoy", "Tapjoy ConnectSuccess");
        // The null check means the placement is built only once, even if the connect callback
        // fires more than once.
        if (downloadPlacement == null) {
            // Create a placement with the name of a placement designated on the
            // Tapjoy Dashboard and pass an instance of this class as the
            // listener.
            downloadPlacement = Tapjoy.getPlacement("Download", this);
        }

        // Enable checking Tapjoy currency balance
        if (Tapjoy.isConnected()) {
            isconnected = true;

            getCoinsBalance();
            Tapjoy.setEarnedCurrencyListener(new TJEarnedCurrencyListener() {

                @Override
                public void onEarnedCurrency(String currencyName,
                        int currencyAmount) {
                    Log.i("Tapjoy",
                            "You've just earned " + currencyAmount + " "
                                    + currencyName);
                }
            });

            // The request is made only after the connection check, because content cannot be
            // requested until the SDK has finished connecting.
            downloadPlacement.requestContent();
        } else {
            Log.d("VOA Learning English",
                    "Tapjoy SDK must finish connecting before requesting content.");
        }
    }

    /**
     * A call to getTapjoy never connects to the SDK on its own; it only makes sure that an
     * instance exists to act as a listener.
     */
    public static MyTapjoy getTapjoy() {
        if (tapjoy == null) {
            new MyTapjoy();
        }
        return tapjoy;
    }

    public void getCoinsBalance() {
        Tapjoy.getCurrencyBalance(new TJGetCurrencyBalanceListener() {

            @Override
            public void onGetCurrencyBalanceResponse(String currencyName,
                    int balance) {
                // The balance arrives asynchronously, so coins holds its old value until this
                // callback runs, and a failed call leaves it unchanged.
                coins = balance;
                getCoinsBanlanceSuccess = true;
                Log.i("Tapjoy", "getCurrencyBalance returned " + currencyName
                        + ":" + balance);
            }

            @Override
            public void onGetCurrencyBalanceResponseFailure(String error) {
                Log.i("Tapjoy", "getCurrencyBalance error: " + error);
            }
        });
    }

    public void spendCurrency(int spend) {
        Tapjoy.spendCurrency(spend, new TJSpendCurrencyListener() {

            @Override
            public void onSpendCurrencyResponse(String currencyName, int balance) {
                // This uses the balance the server reports after spending, not a local
                // subtraction, so coins stays in step with the server.
                coins = balance;
            }

            @Override
            public void onSpendCurrencyResponseFailure(String error) {
                Log.i("Tapjoy", "spendCurrency error: " + error);
            }
        });

    }

    public static int coins;

    /**
     * This turns true after the first balance response succeeds and is never cleared.
     */
    boolean getCoinsBanlanceSuccess;

    @Override
    public void onConnectFailure() {
        Log.i("Tapjoy", "Tapjoy ConnectFailure");
    }

    public static TJPlacement downloadPlacement;

    @Override
    public void onRequestSuccess(TJPlacement placement) {
        Log.i("Tapjoy", "RequestSuccess");
        Log.i("Tapjoy", "placement name = " + placement.getName());
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error) {
        Log.i("Tapjoy", "RequestFailure");
    }

    @Override
    public void onContentReady(TJPlacement placement) {
        Log.i("Tapjoy", "onContentReady");
    }

    @Override
    public void onContentShow(TJPlacement placement) {
        Log.i("Tapjoy", "onContentShow");

    }

    @Override
    public void onContentDismiss(TJPlacement placement) {
        Log.i("Tapjoy", "onContentDismiss");
        // When offer content closes, the user may have earned currency, so the balance is fetched
        // again.
        getCoinsBalance();
        if (placement.getName().equals("Download")) {
            // A fresh request here means the next Download placement already has content loaded
            // before it is needed.
            downloadPlacement.requestContent();
        }
    }

    @Override
    public void onPurchaseRequest(TJPlacement placement,
            TJActionRequest mActionRequest, String productInfo) {
        Log.i("Tapjoy", "onPurchaseRequest");
    }

    @Override
    public void onRewardRequest(TJPlacement placement,
            TJActionRequest mActionRequest, String productInfo, int quantity) {
        Log.i("Tapjoy", "onRewardRequest");
    }
}
