// Stand-in for the Toaster library (com.hjq.toast): only the members this app calls.
package com.hjq.toast;

import android.content.Context;
import android.view.View;

/** Builds the view a toast shows; its text goes into the view if it is a TextView, else into its android.R.id.message. */
public interface IToastStyle<V extends View> {

    V createView(Context context);
}
