// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.MobileAds), which no
// registry here serves. Ad services are not rebuilt; this only lets the app's code run.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private MobileAds() {
    }

    /**
     * Does nothing.
     */
    public static void initialize(Context context, String appId) {
    }
}
