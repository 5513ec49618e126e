package com.welmenix.jyenergya.page.batterylist;

/**
 * One row of the battery list: the text shown for a found device.
 */
public class BleItem {
    private final String content;

    public BleItem(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
