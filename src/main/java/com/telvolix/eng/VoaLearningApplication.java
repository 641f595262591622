/*
 * Runs process-wide setup once per app start: it opens the database helper and sets default feed
 * settings. It then listens to a remote Firebase node and swaps in its map as
 * IConstants.parseWords when the author field matches, so the next refresh in MainActivity uses
 * the new URLs. It also starts the ads SDK and the interstitial timer, connects Tapjoy and
 * installs a handler that ends the process on any uncaught exception.
 */
package com.telvolix.eng;

import android.app.Application;
import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.tapjoy.Tapjoy;
import com.telvolix.eng.DB.DatabaseHelper;
import com.telvolix.eng.Tapjoy.MyTapjoy;
import com.telvolix.eng.object.IConstants;

import java.util.Hashtable;
import java.util.Map;

/**
 * Sets up the database, the remote feed configuration, ads and crash handling for the application.
 */
public class VoaLearningApplication extends Application {


    private static final String TAG = "Application";
    /**
     * Set in onCreate; getAppContext returns null before that.
     */
    private static Context context;
    private DatabaseHelper helper = new DatabaseHelper(this,
            null, 1);

    CountDownTimer mCountDownTimer;
    public long AD_INTERVAL_MILLISECONDS = 240000;


    // Called when the application starts.
    @Override
    public void onCreate() {
        super.onCreate();

        helper.open();

        context = getApplicationContext();
        // Defaults are set first, so a refresh has URLs even if the remote value never arrives.
        IConstants.parseWords = IConstants.buildParseWords();


        final FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference myRef = database.getReferenceFromUrl("https://feed-config.example/").child("articleAndroid");

        myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This method is called once with the initial value and again
                // whenever data at this location is updated.
                try {
                    Map<String, Object> config = (Map<String, Object>) dataSnapshot.getValue();
                    // A null or unexpected value throws and is caught, leaving the current
                    // settings; a match replaces the whole map, so it must carry the "audio" and
                    // "video" lists.
                    if (config.get("author").equals("appowner")) {
                        IConstants.parseWords = config;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Failed to read value
            }
        });


        initAds();
        // Connects with an empty options table.
        Tapjoy.connect(getApplicationContext(), getString(R.string.tapjoy_sdk_key), new Hashtable<String, Object>(), MyTapjoy.getTapjoy());

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Log.e(TAG, "==========exit with uncaught exception =====");
                ex.printStackTrace();
                // The stack trace is printed, then the process exits with status -1.
                System.exit(-1);
            }

        });

    }



    public static Context getAppContext() {
        return context;
    }


    private void initAds() {
        MobileAds.initialize(getApplicationContext(), getString(R.string.adMobId));
        createTimer(AD_INTERVAL_MILLISECONDS);

        // Built on the application context and stored in the same static field that
        // MainActivity.initAds assigns.
        IConstants.mInterstitialAd = new InterstitialAd(getApplicationContext());
        IConstants.mInterstitialAd.setAdUnitId(getString(R.string.interstitial_unit_id));
        IConstants.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                IConstants.needDisplayAds = false;
                requestNewInterstitial();
                createTimer(AD_INTERVAL_MILLISECONDS);
            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdLoaded() {
                // Logs only when the ad reports as loaded.
                if (IConstants.mInterstitialAd.isLoaded()) {
                    Log.d("ADMOB", "Loaded");
                }
            }

        });
        requestNewInterstitial();
    }


    /**
     * Starts the timer after which an interstitial ad may be displayed, cancelling any running one.
     */
    public void createTimer(long milliseconds) {

        // Cancel the existing timer
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        // As in MainActivity, ticks do nothing and onFinish marks an ad as due after the given
        // time.
        mCountDownTimer = new CountDownTimer(milliseconds, 10000) {
            @Override
            public void onTick(long millisUnitFinished) {

            }

            public void onFinish() {
                IConstants.needDisplayAds = true; // set true to display an ad
            }
        };

        // Start the new timer
        mCountDownTimer.start();
    }

    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        IConstants.mInterstitialAd.loadAd(adRequest);
    }
}
