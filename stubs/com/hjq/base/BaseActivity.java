// Stand-in for the base library (com.hjq.base): only the members this app calls.
package com.hjq.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.hjq.base.action.ActivityAction;
import com.hjq.base.action.BundleAction;
import com.hjq.base.action.ClickAction;
import com.hjq.base.action.HandlerAction;
import com.hjq.base.action.KeyboardAction;

/**
 * An activity that shows the layout of {@link #getLayoutId()}, then calls {@link #initView()} and
 * {@link #initData()} from onCreate. Results can be received through a callback instead of a
 * request code.
 */
public abstract class BaseActivity extends AppCompatActivity
        implements ActivityAction, ClickAction, HandlerAction, BundleAction, KeyboardAction {

    /** Request codes handed out to callbacks; kept clear of small codes the screens use. */
    private static final int FIRST_CALLBACK_CODE = 0x8000;

    private final SparseArray<OnActivityCallback> mActivityCallbacks = new SparseArray<>();
    private int mNextCallbackCode = FIRST_CALLBACK_CODE;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLayout();
        initView();
        initData();
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    protected void initLayout() {
        setContentView(getLayoutId());
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public Bundle getBundle() {
        return getIntent().getExtras();
    }

    /** Starts an activity and hands its result to the callback rather than onActivityResult. */
    public void startActivityForResult(Intent intent, OnActivityCallback callback) {
        int requestCode = mNextCallbackCode;
        // Request codes must fit in 16 bits; the range wraps round within its upper half.
        mNextCallbackCode = mNextCallbackCode == 0xFFFF ? FIRST_CALLBACK_CODE : mNextCallbackCode + 1;
        mActivityCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        OnActivityCallback callback = mActivityCallbacks.get(requestCode);
        if (callback != null) {
            mActivityCallbacks.remove(requestCode);
            callback.onActivityResult(resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        removeCallbacks();
        super.onDestroy();
    }

    public interface OnActivityCallback {

        void onActivityResult(int resultCode, @Nullable Intent data);
    }
}
