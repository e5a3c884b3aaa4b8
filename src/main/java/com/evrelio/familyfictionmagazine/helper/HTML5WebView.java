package com.evrelio.familyfictionmagazine.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The article reader's WebView (R.id.hubs_webview_webview). The reader sets up its settings and
 * clients itself, so this adds nothing to WebView.
 */
public class HTML5WebView extends WebView {

    public HTML5WebView(Context context) {
        super(context);
    }

    public HTML5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HTML5WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
