package com.welmenix.jyenergya.action;

import com.welmenix.jyenergya.widget.StatusLayout;

/** Switches a screen's {@link StatusLayout} between its loading hint and its content. */
public interface StatusAction {

    StatusLayout getStatusLayout();

    default void showLoading() {
        StatusLayout layout = getStatusLayout();
        if (layout != null) {
            layout.showLoading();
        }
    }

    default void showComplete() {
        StatusLayout layout = getStatusLayout();
        if (layout != null) {
            layout.showComplete();
        }
    }
}
