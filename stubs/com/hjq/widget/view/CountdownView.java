// Stand-in for the widget library (com.hjq.widget): only the members this app calls.
package com.hjq.widget.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.welmenix.jyenergya.R;

/**
 * A "send code" text button. start() disables it and counts 60 seconds down on its text; when the
 * count ends, or on stop(), the original text comes back and it is enabled again. Both may be
 * called from any thread.
 */
public class CountdownView extends AppCompatTextView {

    private static final int TOTAL_SECONDS = 60;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CharSequence mOriginalText;
    private int mSecondsLeft;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mSecondsLeft <= 0) {
                stop();
                return;
            }
            setText(getContext().getString(R.string.countdown_seconds, mSecondsLeft));
            mSecondsLeft--;
            mHandler.postDelayed(this, 1000);
        }
    };

    public CountdownView(Context context) {
        super(context);
    }

    public CountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void start() {
        mHandler.post(() -> {
            mHandler.removeCallbacks(mTick);
            if (mOriginalText == null) {
                mOriginalText = getText();
            }
            setEnabled(false);
            mSecondsLeft = TOTAL_SECONDS;
            mTick.run();
        });
    }

    public void stop() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(this::stop);
            return;
        }
        mHandler.removeCallbacks(mTick);
        if (mOriginalText != null) {
            setText(mOriginalText);
            mOriginalText = null;
        }
        setEnabled(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mTick);
        super.onDetachedFromWindow();
    }
}
