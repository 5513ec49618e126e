/*
 * One selectable device, built from either a DTU or one of its IEDs. dtuId names the parent DTU
 * and iedId names the device itself.
 */
package com.welmenix.jyenergya.page.mine.service.choose;

import java.io.Serializable;

public class ServiceDevice implements Serializable {
    public String ResourceId;
    public String Name;
    public String Station;
    public String Uri;
    public int Id;
    public String Type;
    public String State;
    public String
            category;

    // iedId = ied/ resource_id, dtu也有此id
    public String iedId;
    public String dtuId;
}
