package com.welmenix.jyenergya.app;

import android.view.View;
import android.view.ViewGroup;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.hjq.base.BaseActivity;
import com.welmenix.jyenergya.view.LoadingDialog;

/**
 * Base of the app's screens: wires the layout's title bar (left part goes back) and shows a
 * loading dialog that may be asked for from any thread.
 */
public abstract class AppActivity extends BaseActivity implements OnTitleBarListener {

    private TitleBar mTitleBar;
    /** Created on the main thread on first use, as a dialog must be. */
    private LoadingDialog mLoadingDialog;

    @Override
    protected void initLayout() {
        super.initLayout();
        mTitleBar = findTitleBar(findViewById(android.R.id.content));
        if (mTitleBar != null) {
            mTitleBar.setOnTitleBarListener(this);
        }
    }

    /** The first title bar in the tree under view (itself included), or null. */
    static TitleBar findTitleBar(View view) {
        if (view instanceof TitleBar) {
            return (TitleBar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TitleBar titleBar = findTitleBar(group.getChildAt(i));
                if (titleBar != null) {
                    return titleBar;
                }
            }
        }
        return null;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (mTitleBar != null) {
            mTitleBar.setTitle(title);
        }
    }

    /** Shows the loading dialog; calls while it shows change nothing. Any thread. */
    public void showDialog() {
        post(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (mLoadingDialog == null) {
                mLoadingDialog = new LoadingDialog(this);
            }
            mLoadingDialog.showLoading(null);
        });
    }

    /** Hides the loading dialog if it shows. Any thread. */
    public void hideDialog() {
        post(() -> {
            if (mLoadingDialog != null) {
                mLoadingDialog.hideLoading();
            }
        });
    }

    /** Closes this screen with no exit transition. Any thread. */
    public void finishWithoutAnimation() {
        runOnUiThread(() -> {
            finish();
            overridePendingTransition(0, 0);
        });
    }

    @Override
    public void onLeftClick(View view) {
        onBackPressed();
    }

    @Override
    public void onTitleClick(View view) {}

    @Override
    public void onRightClick(View view) {}
}
