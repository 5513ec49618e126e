// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge): only the members this app calls.
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * A WebView whose page can call app handlers registered by name.
 *
 * Page side (defined once the page has loaded, announced by the document event
 * "WebViewJavascriptBridgeReady"):
 * {@code WebViewJavascriptBridge.callHandler(name, data, function (response) {...})}.
 * It reaches the app through the JavaScript interface "AndroidBridge"
 * ({@code AndroidBridge.send(name, data, callbackId)}); the handler's answer comes back to the
 * page's function. App code and tests may call a handler the same way with
 * {@link #dispatchHandler(String, String, CallBackFunction)}.
 */
public class BridgeWebView extends WebView {

    public static final String JS_INTERFACE = "AndroidBridge";

    private final Map<String, BridgeHandler> mHandlers = new HashMap<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Gson mGson = new Gson();

    public BridgeWebView(Context context) {
        this(context, null);
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new PageInterface(), JS_INTERFACE);
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        if (handlerName != null && handler != null) {
            mHandlers.put(handlerName, handler);
        }
    }

    /**
     * Calls the handler registered under the name, as the page does, on the calling thread.
     *
     * @return false when no handler has that name
     */
    public boolean dispatchHandler(String handlerName, String data, CallBackFunction function) {
        BridgeHandler handler = mHandlers.get(handlerName);
        if (handler == null) {
            return false;
        }
        handler.handler(data, function != null ? function : response -> { });
        return true;
    }

    private void answerPage(String callbackId, String data) {
        if (callbackId == null || callbackId.isEmpty()) {
            return;
        }
        String script = "window.WebViewJavascriptBridge && WebViewJavascriptBridge._handleResponse("
                + mGson.toJson(callbackId) + "," + mGson.toJson(data) + ");";
        mMainHandler.post(() -> evaluateJavascript(script, null));
    }

    private final class PageInterface {

        @JavascriptInterface
        public void send(String handlerName, String data, String callbackId) {
            mMainHandler.post(() -> {
                if (!dispatchHandler(handlerName, data, response -> answerPage(callbackId, response))) {
                    answerPage(callbackId, null);
                }
            });
        }
    }
}
