// Stand-in for the Android-PickerView wheel library (com.contrarywind): only the members this app calls.
package com.contrarywind.interfaces;

/**
 * An item that tells a picker wheel the text to show for it.
 */
public interface IPickerViewData {

    String getPickerViewText();
}
