package com.telvolix.eng;

import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.telvolix.eng.object.IConstants;

import java.io.InputStream;

/**
 * Common base of the app's screens: receives the results of RetrieveFeedTask and shows the ads.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Length of the latest download as reported by the server, -1 when unknown. Set by
     * RetrieveFeedTask and shared by all activities.
     */
    public static int contentLength;

    /**
     * Called on the task's background thread with the downloaded stream. Does nothing here.
     */
    void parseContent(RetrieveFeedTask task, InputStream stream) {
    }

    /**
     * Called on the main thread once a task has finished. Does nothing here.
     */
    void CompletionRetrieveFeedTask(RetrieveFeedTask task) {
    }

    /**
     * Loads the banner in the given AdView, then shows the interstitial ad when its timer has
     * expired and the ad is loaded.
     */
    protected void initAds(int adViewId) {
        AdView adView = (AdView) findViewById(adViewId);
        adView.loadAd(new AdRequest.Builder().build());

        if (IConstants.needAds() && IConstants.needDisplayAds && IConstants.mInterstitialAd.isLoaded()) {
            IConstants.mInterstitialAd.show();
        }
    }
}
