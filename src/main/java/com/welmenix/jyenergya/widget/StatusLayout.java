package com.welmenix.jyenergya.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welmenix.jyenergya.R;

/**
 * A frame around a screen's content that can cover it with a loading hint (a spinner and a
 * text) until the content is ready.
 */
public class StatusLayout extends FrameLayout {

    /** Built on first use and kept above the content. */
    private View mHintView;

    public StatusLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showLoading() {
        if (mHintView == null) {
            LinearLayout hint = new LinearLayout(getContext());
            hint.setOrientation(LinearLayout.VERTICAL);
            hint.setGravity(Gravity.CENTER);
            hint.setBackgroundColor(Color.WHITE);
            // Taps on the hint do not reach the content below it.
            hint.setClickable(true);
            LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            hint.addView(new ProgressBar(getContext()), wrap);
            TextView text = new TextView(getContext());
            text.setText(R.string.base_status_loading);
            hint.addView(text, wrap);
            mHintView = hint;
            addView(hint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mHintView.setVisibility(VISIBLE);
        mHintView.bringToFront();
    }

    public void showComplete() {
        if (mHintView != null) {
            mHintView.setVisibility(GONE);
        }
    }
}
