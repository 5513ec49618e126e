package com.welmenix.jyenergya.other;

import android.os.SystemClock;

/** Tells a second press within a short time of the first (e.g. press back twice to leave). */
public final class DoubleClickHelper {

    private static final long WINDOW_MILLIS = 1500;

    /** Time of the last press that did not complete a double press; -1 if none. */
    private static long sLastClickTime = -1;

    private DoubleClickHelper() {}

    /** True if the previous call was less than 1.5 s ago; a double press starts counting afresh. */
    public static synchronized boolean isOnDoubleClick() {
        long now = SystemClock.uptimeMillis();
        if (sLastClickTime >= 0 && now - sLastClickTime < WINDOW_MILLIS) {
            sLastClickTime = -1;
            return true;
        }
        sLastClickTime = now;
        return false;
    }
}
