package com.welmenix.jyenergya.page.powerstation.detail.certigier;

import com.welmenix.jyenergya.page.mine.set.language.LanguageItem;

/**
 * One role row of the authorisation screen: the role name, what the role may do, and whether it
 * is the chosen one.
 */
public class CertigierItem extends LanguageItem {

    private final String title;

    public CertigierItem(String title, String content, boolean selected) {
        super(content, selected);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
