/*
 * Picker item pairing a name with display content; the picker shows content, while name is kept
 * for the caller.
 */
package com.welmenix.jyenergya.model.bean;

import com.contrarywind.interfaces.IPickerViewData;

public class ChooseBean implements IPickerViewData {
    public String content;
    public String name;

    public ChooseBean(String name, String content) {
        this.name = name;
        this.content = content;
    }

    @Override
    public String getPickerViewText() {
        return content;
    }
}
