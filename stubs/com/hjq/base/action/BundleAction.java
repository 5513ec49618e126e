// Stand-in for the base library (com.hjq.base): only the members this app calls.
package com.hjq.base.action;

import android.os.Bundle;

/** Reads values from the screen's extras (activity) or arguments (fragment). */
public interface BundleAction {

    Bundle getBundle();

    default String getString(String key) {
        Bundle bundle = getBundle();
        return bundle == null ? null : bundle.getString(key);
    }
}
