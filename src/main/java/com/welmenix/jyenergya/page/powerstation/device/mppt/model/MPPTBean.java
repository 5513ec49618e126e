/*
 * Plain data holder of four public string fields, with no behaviour or validation.
 */
package com.welmenix.jyenergya.page.powerstation.device.mppt.model;

public class MPPTBean {
    public String DTUID;
    public String SubdeviceID;
    public String MessageData;
    public String Date_Time;
}
