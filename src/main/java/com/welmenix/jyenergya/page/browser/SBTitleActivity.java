package com.welmenix.jyenergya.page.browser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.welmenix.jyenergya.R;
import com.welmenix.jyenergya.app.AppActivity;
import com.welmenix.jyenergya.page.browser.fragment.SBBrowserFragment;
import com.welmenix.jyenergya.page.browser.model.BridgeObject;
import com.welmenix.jyenergya.widget.JSWebView;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * A title bar over SBBrowserFragment, showing the bundled web pages (agreements, guides, pickers)
 * or any other URL. A picker page hands its choice back with the "goBackAppWithResult" bridge
 * call, carrying a BridgeObject such as {"type":"region","data":{"country":…,"code":…}}; the
 * screen then finishes with RESULT_OK and the data's text under the extra named by type
 * ("region", "zone", "money").
 */
public class SBTitleActivity extends AppActivity {

    private static final String INTENT_KEY_IN_URL = "url";
    private static final String INTENT_KEY_IN_TITLE = "title";

    /**
     * Name of the bridge handler through which a page returns a result to the opener.
     */
    public static final String HANDLER_RESULT = "goBackAppWithResult";

    public static void start(Context context, String url) {
        start(context, url, null);
    }

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, SBTitleActivity.class);
        intent.putExtra(INTENT_KEY_IN_URL, url);
        intent.putExtra(INTENT_KEY_IN_TITLE, title);
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_sb_title;
    }

    @Override
    protected void initView() {
        String title = getIntent().getStringExtra(INTENT_KEY_IN_TITLE);
        setTitle(TextUtils.isEmpty(title) ? "" : title);

        // The fragment builds its web view later than this; the result handler is added to it as
        // soon as the fragment's view exists.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f,
                                              @NonNull View v, @Nullable Bundle savedInstanceState) {
                JSWebView webView = v.findViewById(R.id.jSWebView);
                if (webView != null) {
                    webView.registerHandler(HANDLER_RESULT, new BridgeHandler() {
                        @Override
                        public void handler(String data, CallBackFunction function) {
                            returnResult(data);
                        }
                    });
                }
            }
        }, false);
    }

    @Override
    protected void initData() {
        if (getSupportFragmentManager().findFragmentById(R.id.flSbContainer) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.flSbContainer, SBBrowserFragment.newInstance(getIntent().getStringExtra(INTENT_KEY_IN_URL)))
                    .commit();
        }
    }

    /**
     * Finishes with RESULT_OK and the page's data under the extra its type names. Data without a
     * type, or that is not a BridgeObject, is ignored and the page stays open.
     */
    private void returnResult(String data) {
        BridgeObject object;
        try {
            object = new Gson().fromJson(data, BridgeObject.class);
        } catch (JsonParseException e) {
            return;
        }
        if (object == null || TextUtils.isEmpty(object.type)) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(object.type, object.dataAsText());
        setResult(RESULT_OK, intent);
        finish();
    }
}
