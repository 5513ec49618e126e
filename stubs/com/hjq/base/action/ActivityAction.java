// Stand-in for the base library (com.hjq.base): only the members this app calls.
package com.hjq.base.action;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

/** Starts activities from anything that has a context. */
public interface ActivityAction {

    Context getContext();

    void startActivity(Intent intent);

    /** The activity behind the context, unwrapping context wrappers; null if there is none. */
    default Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    default void startActivity(Class<? extends Activity> clazz) {
        startActivity(new Intent(getContext(), clazz));
    }
}
