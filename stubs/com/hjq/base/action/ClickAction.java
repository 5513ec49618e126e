// Stand-in for the base library (com.hjq.base): only the members this app calls.
package com.hjq.base.action;

import android.view.View;

import androidx.annotation.IdRes;

/** Routes the clicks of views found by id to {@link #onClick(View)}. */
public interface ClickAction extends View.OnClickListener {

    <V extends View> V findViewById(@IdRes int id);

    default void setOnClickListener(@IdRes int... ids) {
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    default void onClick(View view) {
        // Nothing by default; screens override it.
    }
}
