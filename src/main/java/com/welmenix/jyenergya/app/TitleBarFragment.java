package com.welmenix.jyenergya.app;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gyf.immersionbar.ImmersionBar;
import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;

/**
 * A fragment with its own title bar. When {@link #isStatusBarEnabled()} is true its title bar
 * reaches under a transparent status bar, whose text is dark if {@link #isStatusBarDarkFont()}.
 */
public abstract class TitleBarFragment<A extends AppActivity> extends AppFragment<A> implements OnTitleBarListener {

    private TitleBar mTitleBar;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitleBar = AppActivity.findTitleBar(view);
        if (mTitleBar != null) {
            mTitleBar.setOnTitleBarListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isStatusBarEnabled() && mTitleBar != null) {
            ImmersionBar.with(this)
                    .titleBar(mTitleBar)
                    .statusBarDarkFont(isStatusBarDarkFont())
                    .init();
        }
    }

    public boolean isStatusBarEnabled() {
        return false;
    }

    /** Whether the status bar text should be dark. */
    protected boolean statusBarDarkFont() {
        return true;
    }

    protected boolean isStatusBarDarkFont() {
        return statusBarDarkFont();
    }

    @Override
    public void onLeftClick(View view) {
        A activity = getAttachActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    @Override
    public void onTitleClick(View view) {}

    @Override
    public void onRightClick(View view) {}
}
