// Stand-in for the XXPermissions library (com.hjq.permissions): only the members this app calls.
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Requests runtime permissions. Permissions already held are reported at once; the others are
 * asked from Android through the activity, and the answer goes to the callback.
 *
 * A permission the running Android version does not have is judged by what stands for it there:
 * WRITE_EXTERNAL_STORAGE is not needed from Android 11 on (apps write their own folders freely),
 * READ_MEDIA_* is READ_EXTERNAL_STORAGE before Android 13, and the Bluetooth SCAN/CONNECT/ADVERTISE
 * permissions are granted at install time before Android 12.
 */
public final class XXPermissions {

    private final Context mContext;
    private final List<String> mPermissions = new ArrayList<>();
    private IPermissionInterceptor mInterceptor;

    private XXPermissions(Context context) {
        mContext = context;
    }

    public static XXPermissions with(Context context) {
        return new XXPermissions(context);
    }

    public XXPermissions permission(String permission) {
        if (permission != null && !mPermissions.contains(permission)) {
            mPermissions.add(permission);
        }
        return this;
    }

    public XXPermissions interceptor(IPermissionInterceptor interceptor) {
        mInterceptor = interceptor;
        return this;
    }

    public void request(OnPermissionCallback callback) {
        if (mPermissions.isEmpty()) {
            throw new IllegalArgumentException("No permission to request");
        }
        IPermissionInterceptor interceptor = mInterceptor != null ? mInterceptor : new IPermissionInterceptor() {};
        List<String> all = new ArrayList<>(mPermissions);
        Activity activity = findActivity(mContext);
        if (permissionsToAsk(mContext, all).length == 0) {
            interceptor.grantedPermissionRequest(activity, all, all, true, callback);
            return;
        }
        if (activity instanceof FragmentActivity && !activity.isFinishing() && !activity.isDestroyed()) {
            interceptor.launchPermissionRequest((FragmentActivity) activity, all, callback);
        } else {
            // Without an activity nobody can be asked: report what is held.
            dispatchResult(mContext, activity, all, false, interceptor, callback);
        }
    }

    /** The platform permissions still to ask for, without repeats. */
    static String[] permissionsToAsk(Context context, List<String> permissions) {
        Set<String> ask = new LinkedHashSet<>();
        for (String permission : permissions) {
            String platform = platformPermission(permission);
            if (platform != null && ContextCompat.checkSelfPermission(context, platform) != PackageManager.PERMISSION_GRANTED) {
                ask.add(platform);
            }
        }
        return ask.toArray(new String[0]);
    }

    /** Reports the granted and the refused permissions as Android now sees them. */
    static void dispatchResult(Context context, Activity activity, List<String> all, boolean asked,
                               IPermissionInterceptor interceptor, OnPermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean doNotAskAgain = false;
        for (String permission : all) {
            String platform = platformPermission(permission);
            if (platform == null || ContextCompat.checkSelfPermission(context, platform) == PackageManager.PERMISSION_GRANTED) {
                granted.add(permission);
            } else {
                denied.add(permission);
                if (asked && activity != null && !ActivityCompat.shouldShowRequestPermissionRationale(activity, platform)) {
                    doNotAskAgain = true;
                }
            }
        }
        if (!granted.isEmpty()) {
            interceptor.grantedPermissionRequest(activity, all, granted, denied.isEmpty(), callback);
        }
        if (!denied.isEmpty()) {
            interceptor.deniedPermissionRequest(activity, all, denied, doNotAskAgain, callback);
        }
    }

    /** What stands for a permission on the running Android version; null when nothing is needed. */
    private static String platformPermission(String permission) {
        int sdk = Build.VERSION.SDK_INT;
        switch (permission) {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return sdk >= Build.VERSION_CODES.R ? null : permission;
            case Manifest.permission.READ_MEDIA_IMAGES:
            case Manifest.permission.READ_MEDIA_VIDEO:
            case Manifest.permission.READ_MEDIA_AUDIO:
                return sdk >= Build.VERSION_CODES.TIRAMISU ? permission : Manifest.permission.READ_EXTERNAL_STORAGE;
            case Manifest.permission.BLUETOOTH_SCAN:
            case Manifest.permission.BLUETOOTH_CONNECT:
            case Manifest.permission.BLUETOOTH_ADVERTISE:
                return sdk >= Build.VERSION_CODES.S ? permission : null;
            default:
                return permission;
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
