package com.welmenix.jyenergya.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helper usable outside an activity (adapters, static callers).
 */
public class KeyboardUtils {

    /**
     * Hides the soft keyboard shown for view's window. Does nothing for a null view, which
     * getCurrentFocus() returns when nothing has focus.
     */
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
