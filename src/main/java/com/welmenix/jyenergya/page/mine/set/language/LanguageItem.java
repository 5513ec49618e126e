package com.welmenix.jyenergya.page.mine.set.language;

/**
 * One language row: its name and whether it is the chosen one.
 */
public class LanguageItem {
    private final String content;
    private boolean selected;

    public LanguageItem(String content, boolean selected) {
        this.content = content;
        this.selected = selected;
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
