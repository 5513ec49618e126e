// Stand-in for the TitleBar library (com.hjq.bar): only the members this app calls.
package com.hjq.bar;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** Looks shared by every {@link TitleBar}, read when a bar is created. */
public interface ITitleBarStyle {

    Drawable getBackground(Context context);

    /** The arrow shown on the left when the bar has a back button. */
    Drawable getBackIcon(Context context);

    int getTitleColor(Context context);

    /** Colour of the left and right texts. */
    int getChildColor(Context context);
}
