/*
 * Builds Timber debug tags from the calling file and line, as in "(Main.java:42)".
 */
package com.welmenix.jyenergya.other;

import android.os.Build;

import timber.log.Timber;

public final class DebugLoggerTree extends Timber.DebugTree {

    private static final int MAX_TAG_LENGTH = 23;

    @Override
    protected String createStackElementTag(StackTraceElement element) {
        String tag ="(" + element.getFileName() + ":" + element.getLineNumber() + ")";
        // 限制最大长度
        if (tag.length() > MAX_TAG_LENGTH && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Android before 8.0 rejects tags over 23 characters, so only those versions get a cut
            // tag.
            return tag.substring(0, MAX_TAG_LENGTH);
        } else {
            return tag;
        }
    }
}
