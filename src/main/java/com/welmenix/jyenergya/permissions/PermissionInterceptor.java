package com.welmenix.jyenergya.permissions;

import android.app.Activity;
import android.widget.Toast;

import com.welmenix.jyenergya.R;
import com.hjq.permissions.IPermissionInterceptor;
import com.hjq.permissions.OnPermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's permission interceptor: asking and granting work as usual, and a refusal tells the
 * user which permissions were refused (and, when Android will not ask again, that they can be
 * allowed in the app settings).
 */
public final class PermissionInterceptor implements IPermissionInterceptor {

    @Override
    public void deniedPermissionRequest(Activity activity, List<String> allPermissions,
                                        List<String> deniedPermissions, boolean doNotAskAgain,
                                        OnPermissionCallback callback) {
        IPermissionInterceptor.super.deniedPermissionRequest(activity, allPermissions, deniedPermissions, doNotAskAgain, callback);
        if (activity == null || activity.isFinishing()) {
            return;
        }
        List<String> names = new ArrayList<>();
        for (String permission : deniedPermissions) {
            names.add(permission.substring(permission.lastIndexOf('.') + 1));
        }
        String hint = activity.getString(doNotAskAgain ? R.string.permission_denied_forever_hint
                : R.string.permission_denied_hint, String.join(", ", names));
        Toast.makeText(activity, hint, Toast.LENGTH_LONG).show();
    }
}
