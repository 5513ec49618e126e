/*
 * A picker entry in a tree of questions. Each node has an id, value, source and nested children,
 * and its label is shown in Chinese or English depending on the device locale.
 */
package com.welmenix.jyenergya.page.mine.service.bean;

import com.contrarywind.interfaces.IPickerViewData;

import java.util.List;
import java.util.Locale;

public class QuestionNode implements IPickerViewData {
    public static class Text {
        public String zh;
        public String en;
    }

    public String value;
    public String src;
    public int id;
    public Text text;
    public List<QuestionNode> children;

    @Override
    public String getPickerViewText() {
        // The Chinese label is used only when the default locale's language is Chinese. Any other
        // language gets the English label, and text must be set before the picker asks.
        if (Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage())) {
            return text.zh;
        } else {
            return text.en;
        }
    }
}
