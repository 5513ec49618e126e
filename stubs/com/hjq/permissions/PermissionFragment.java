// Stand-in for the XXPermissions library (com.hjq.permissions): only the members this app calls.
package com.hjq.permissions;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment without a view that asks Android for permissions on behalf of its activity, hands
 * the answer to XXPermissions and removes itself. The activity must pass
 * onRequestPermissionsResult on to super, as FragmentActivity routes the answer here.
 */
public final class PermissionFragment extends Fragment {

    private static final int REQUEST_CODE = 1024;

    private List<String> mPermissions;
    private IPermissionInterceptor mInterceptor;
    private OnPermissionCallback mCallback;

    static void launch(FragmentActivity activity, List<String> permissions,
                       IPermissionInterceptor interceptor, OnPermissionCallback callback) {
        PermissionFragment fragment = new PermissionFragment();
        fragment.mPermissions = new ArrayList<>(permissions);
        fragment.mInterceptor = interceptor;
        fragment.mCallback = callback;
        activity.getSupportFragmentManager().beginTransaction()
                .add(fragment, "PermissionFragment@" + System.identityHashCode(fragment))
                .commitAllowingStateLoss();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mPermissions == null) {
            // Recreated by the system: the request it served is gone.
            removeSelf();
            return;
        }
        String[] ask = XXPermissions.permissionsToAsk(requireContext(), mPermissions);
        if (ask.length == 0) {
            finishRequest(false);
            return;
        }
        requestPermissions(ask, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE && mPermissions != null) {
            finishRequest(true);
        }
    }

    private void finishRequest(boolean asked) {
        FragmentActivity activity = getActivity();
        List<String> permissions = mPermissions;
        mPermissions = null;
        removeSelf();
        if (activity != null) {
            XXPermissions.dispatchResult(activity, activity, permissions, asked, mInterceptor, mCallback);
        }
    }

    private void removeSelf() {
        FragmentManager manager = getFragmentManager();
        if (manager != null) {
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
