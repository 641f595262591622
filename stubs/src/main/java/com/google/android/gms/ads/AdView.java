// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdView), which no
// registry here serves. A banner is a TextView that shows "Ad" once loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the text "Ad", so a loaded banner is visible and checkable.
     */
    public void loadAd(AdRequest request) {
        setText("Ad");
    }
}
