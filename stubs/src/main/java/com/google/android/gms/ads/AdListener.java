// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdListener), which no
// registry here serves. A plain class whose callbacks do nothing unless overridden.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }
}
