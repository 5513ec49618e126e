/*
 * Holds one selectable device type: an id, its model name and an image resource id.
 */
package com.welmenix.jyenergya.nfc.choose;

public class BleTypeItem {
    public int id;
    public String type;
    public int srcId;

    public BleTypeItem(int id, String type, int srcId) {
        this.id = id;
        this.type = type;
        this.srcId = srcId;
    }
}
