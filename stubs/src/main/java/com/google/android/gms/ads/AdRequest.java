// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdRequest), which no
// registry here serves. A request carries nothing.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
