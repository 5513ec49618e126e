package com.welmenix.jyenergya.app;

import com.hjq.base.BaseFragment;

/** Base of the app's fragments: the loading dialog is the host activity's. */
public abstract class AppFragment<A extends AppActivity> extends BaseFragment<A> {

    public void showDialog() {
        A activity = getAttachActivity();
        if (activity != null) {
            activity.showDialog();
        }
    }

    public void hideDialog() {
        A activity = getAttachActivity();
        if (activity != null) {
            activity.hideDialog();
        }
    }
}
