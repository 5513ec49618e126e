package com.welmenix.animation.listener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Press feedback for buttons and rows drawn without a stroke or ripple.
 */
public class AnimationUtil {
    private static final float PRESSED_SCALE = 0.95f;
    private static final long DURATION = 100L;

    /**
     * While view is pressed it shrinks slightly, and it springs back on release or cancel. The
     * touch is not consumed, so clicks still reach the view's click listener. Setting it again
     * replaces the same listener, and a null view is ignored.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void setNoStrokeButtonAnimation(Context context, View view) {
        if (view == null) {
            return;
        }
        view.setOnTouchListener(PRESS_LISTENER);
    }

    private static final View.OnTouchListener PRESS_LISTENER = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.animate().scaleX(PRESSED_SCALE).scaleY(PRESSED_SCALE).setDuration(DURATION).start();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).setDuration(DURATION).start();
                    break;
                default:
                    break;
            }
            return false;
        }
    };
}
