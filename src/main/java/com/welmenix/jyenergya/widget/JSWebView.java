package com.welmenix.jyenergya.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;

import com.github.lzyzsd.jsbridge.BridgeWebView;

/**
 * The app's bridge web view for its own pages: DOM storage and geolocation are on (the chrome
 * client decides each location prompt), and onDestroy releases the view with its host.
 */
public class JSWebView extends BridgeWebView {

    public JSWebView(Context context) {
        this(context, null);
    }

    public JSWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
    }

    public void setBrowserChromeClient(BrowserChromeClient client) {
        setWebChromeClient(client);
    }

    /**
     * Stops the page and frees the view. Call it once, when the host is destroyed.
     */
    public void onDestroy() {
        stopLoading();
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
        removeAllViews();
        destroy();
    }

    /**
     * The chrome client of a JSWebView; subclasses take the page's progress, title and location
     * prompts.
     */
    public static class BrowserChromeClient extends WebChromeClient {

        public BrowserChromeClient(JSWebView webView) {
            if (webView == null) {
                throw new IllegalArgumentException("The web view must not be null");
            }
        }
    }
}
