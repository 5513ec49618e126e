// Stand-in for the XXPermissions library (com.hjq.permissions): only the members this app calls.
package com.hjq.permissions;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * The answer to a permission request. onGranted is called when at least one permission is held
 * (allGranted says whether all are); onDenied when at least one is refused.
 */
public interface OnPermissionCallback {

    void onGranted(@NonNull List<String> permissions, boolean allGranted);

    /**
     * @param doNotAskAgain true when Android will no longer show its prompt for one of them
     */
    default void onDenied(@NonNull List<String> permissions, boolean doNotAskAgain) {
    }
}
