package com.telvolix.eng.Video;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The article's WebView. Paired with VideoEnabledWebChromeClient, which moves an HTML5 video into
 * a full-screen layout and back.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
