package com.welmenix.jyenergya.util;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Guards against repeated taps: the tapped view is disabled for a while and then enabled again.
 */
public class ClickUtil {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Disables view at once and re-enables it on the main thread after millis milliseconds. A
     * null view is ignored.
     */
    public static void disableView(final View view, long millis) {
        if (view == null) {
            return;
        }
        view.setEnabled(false);
        MAIN_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, millis);
    }
}
