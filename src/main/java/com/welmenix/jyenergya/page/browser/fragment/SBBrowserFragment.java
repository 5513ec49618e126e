/*
 * Hosts a JavaScript-bridge web view in a fragment and loads the URL that newInstance stores under
 * the "url" key, read back through getString with that same key. initView binds the status,
 * refresh and web views. initData then attaches the two clients, starts the load, shows the
 * loading state and registers two handlers the page can call. The loading state and any
 * pull-to-refresh stay up until SBWebViewClient.onPageFinished ends them; a pull only reloads the
 * page. Geolocation prompts are answered by comparing the requesting origin with the loaded URL's
 * scheme, host and port. The web view's lifecycle follows the fragment.
 */
package com.welmenix.jyenergya.page.browser.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.action.StatusAction;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.app.AppFragment;
import com.welmenix.jyenergya.page.browser.model.BridgeObject;
import com.welmenix.jyenergya.widget.JSWebView;
import com.welmenix.jyenergya.widget.StatusLayout;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public class SBBrowserFragment extends AppFragment<AppActivity> implements StatusAction, OnRefreshListener {

    private static final String INTENT_KEY_IN_URL = "url";
    private JSWebView mBrowserView;
    private SmartRefreshLayout mRefreshLayout;
    private StatusLayout mStatusLayout;

    /**
     * The URL rides in the arguments bundle, which the fragment keeps across re-creation; initData
     * and isLoadedOrigin both read it back with the same key.
     */
    public static SBBrowserFragment newInstance(String url) {
        SBBrowserFragment fragment = new SBBrowserFragment();

        Bundle bundle = new Bundle();
        bundle.putString(INTENT_KEY_IN_URL,url);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_browser;
    }

    @Override
    protected void initView() {

        mStatusLayout = findViewById(R.id.hl_browser_hint);
        mRefreshLayout = findViewById(R.id.sl_browser_refresh);
        mBrowserView = findViewById(R.id.jSWebView);
        mRefreshLayout.setOnRefreshListener(this);
    }

    @Override
    protected void initData() {

        mRefreshLayout.setOnRefreshListener(this);

        // The chrome client answers geolocation prompts, and the web view client handles tel:
        // links and ends the loading state, so both must be set before loadUrl starts the page.
        mBrowserView.setBrowserChromeClient(new MyBrowserChromeClient(mBrowserView));
        mBrowserView.setWebViewClient(new SBWebViewClient(mBrowserView));
        mBrowserView.loadUrl(getString(INTENT_KEY_IN_URL));

        // loadUrl returns before the page is loaded, so this loading state shows until
        // onPageFinished calls showComplete.
        showLoading();

        //返回上一个界面
        mBrowserView.registerHandler("goBackApp",new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                finish();
            }
        });
        // The "navigationToApp" payload is printed and parsed as JSON into a BridgeObject;
        // malformed JSON makes Gson throw, and the callback is never answered.
        mBrowserView.registerHandler("navigationToApp", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {

                System.out.println(data);
                BridgeObject object = new Gson().fromJson( data, BridgeObject.class );

            }
        });
    }

    @Override
    public StatusLayout getStatusLayout() {
        return mStatusLayout;
    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        mBrowserView.reload();
    }

    /**
     * The super calls in these overrides must stay so that BridgeWebViewClient keeps its own
     * handling of URLs and page events.
     */
    private class SBWebViewClient extends BridgeWebViewClient {

        public SBWebViewClient(BridgeWebView webView) {
            super(webView);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // A link such as "tel:5550100" opens the dialer with the number filled in; returning
            // true keeps the web view from trying to load it as a page.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // onPageFinished covers both the first load and a reload, so this one spot clears both
            // the refresh indicator and the status layout.
            super.onPageFinished(view, url);
            mRefreshLayout.finishRefresh();

            showComplete();
        }
    }

    private class MyBrowserChromeClient extends JSWebView.BrowserChromeClient {

        private MyBrowserChromeClient(JSWebView webView) {
            super(webView);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {

        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            // Location is granted only to the origin of the loaded URL, and retain is false, so
            // the answer is not remembered and every later prompt is checked again.
            callback.invoke(origin, isLoadedOrigin(origin), false);
            super.onGeolocationPermissionsShowPrompt(origin, callback);

        }
    }

    private boolean isLoadedOrigin(String origin) {
        String pageUrl = getString(INTENT_KEY_IN_URL);
        if (origin == null || pageUrl == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        Uri requested = Uri.parse(origin);
        return String.valueOf(page.getScheme()).equalsIgnoreCase(String.valueOf(requested.getScheme()))
                && String.valueOf(page.getHost()).equalsIgnoreCase(String.valueOf(requested.getHost()))
                && page.getPort() == requested.getPort();
    }

    /**
     * The web view's own resume, pause and destroy calls run before the fragment's, so it follows
     * the fragment's lifecycle.
     */
    @Override
    public void onResume() {
        mBrowserView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mBrowserView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mBrowserView.onDestroy();
        super.onDestroy();
    }
}
