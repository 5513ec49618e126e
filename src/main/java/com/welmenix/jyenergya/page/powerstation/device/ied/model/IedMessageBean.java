/*
 * Plain holder of four public String fields, with no behavior.
 */
package com.welmenix.jyenergya.page.powerstation.device.ied.model;

public class IedMessageBean {
    public String DTUID;
    public String MessageData;
    public String SubdeviceID;
    public String Date_Time;
}
