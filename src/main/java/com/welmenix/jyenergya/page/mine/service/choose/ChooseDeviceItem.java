/*
 * One station row in the device chooser: its display name, the id used to fetch its devices, and
 * the devices listed under it.
 */
package com.welmenix.jyenergya.page.mine.service.choose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChooseDeviceItem implements Serializable {

    public String stationName;
    /**
     * Defaults to empty, so the two-argument constructor, which never sets it, still leaves a
     * non-null id.
     */
    public String stationId = "";
    public List<ServiceDevice> children;

    public ChooseDeviceItem() {
        this.stationName = "";
        this.children = new ArrayList<>();
    }

    public ChooseDeviceItem(String stationName, List<ServiceDevice> children) {
        this.stationName = stationName;
        this.children = children;
    }
}
