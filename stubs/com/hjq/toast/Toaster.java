// Stand-in for the Toaster library (com.hjq.toast): only the members this app calls.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Shows toasts from any thread: the work is posted to the main thread. A new toast replaces the
 * one still showing. Long texts stay longer unless shown with showShort.
 */
public final class Toaster {

    /** Texts longer than this get the long duration. */
    private static final int LONG_TEXT = 20;

    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private static Application sApplication;
    private static IToastStyle<?> sStyle;
    private static Toast sToast;

    private Toaster() {}

    public static void init(Application application, IToastStyle<?> style) {
        sApplication = application;
        sStyle = style;
    }

    public static void show(CharSequence text) {
        show(text, text != null && text.length() > LONG_TEXT ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public static void show(@StringRes int id) {
        show(checkInit().getText(id));
    }

    public static void showShort(@StringRes int id) {
        show(checkInit().getText(id), Toast.LENGTH_SHORT);
    }

    private static void show(CharSequence text, int duration) {
        checkInit();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showNow(text, duration);
        } else {
            HANDLER.post(() -> showNow(text, duration));
        }
    }

    private static void showNow(CharSequence text, int duration) {
        if (sToast != null) {
            sToast.cancel();
        }
        Toast toast = Toast.makeText(sApplication, text, duration);
        if (sStyle != null) {
            View view = sStyle.createView(sApplication);
            TextView message = view instanceof TextView ? (TextView) view : view.findViewById(android.R.id.message);
            if (message != null) {
                message.setText(text);
                toast.setView(view);
            }
        }
        toast.show();
        sToast = toast;
    }

    private static Application checkInit() {
        if (sApplication == null) {
            throw new IllegalStateException("Toaster.init(Application, IToastStyle) has not been called");
        }
        return sApplication;
    }
}
