package com.welmenix.jyenergya.model.bean;

import java.io.Serializable;

/**
 * Field names keep the capitalised keys of the alert record shown above, and every field except
 * Level is text.
 */
public class AlertBean implements Serializable {

    /**
     * Type : 0
     * Date_Time : 2024-12-02T09:00:20+08:00
     * Event : dtu01 Controller Offline
     * Memo : 0
     * SubdeviceID :
     * Level : 5
     * ConfirmTime : 0001-01-01T00:00:00Z
     * Confirmed : False
     * ConfirmUser :
     * dtuName : dtu01
     * iedName : resourcename
     * iedType : model
     */

    public String ID;

    public String station;
    public String staZone;
    public String staName;
    public String DTUID;
    public String dtuName;
    public String dtuType;
    public String iedName;
    public String iedType;
    public String Memo;

    public String Event;

    public String Date_Time;

    public String SubdeviceID;

    public int Level;
    public String ConfirmTime;
    /**
     * Confirmed is text such as False, so compare it as a string, not as a boolean.
     */
    public String Confirmed;
    public String ConfirmUser;

    public String Type;
}
