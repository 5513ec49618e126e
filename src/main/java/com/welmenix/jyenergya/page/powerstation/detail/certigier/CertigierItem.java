package com.welmenix.jyenergya.page.powerstation.detail.certigier;

/**
 * One role row of the authorisation screen: the role name, what the role may do, and whether it
 * is the chosen one.
 */
public class CertigierItem {
    private final String title;
    private final String content;
    private boolean selected;

    public CertigierItem(String title, String content, boolean selected) {
        this.title = title;
        this.content = content;
        this.selected = selected;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
