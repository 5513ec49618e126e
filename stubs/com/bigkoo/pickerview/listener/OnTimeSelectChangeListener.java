// Stand-in for the Android-PickerView library (com.bigkoo.pickerview): only the members this app calls.
package com.bigkoo.pickerview.listener;

import java.util.Date;

/**
 * Told each time a wheel of a time picker settles on a new value.
 */
public interface OnTimeSelectChangeListener {

    void onTimeSelectChanged(Date date);
}
