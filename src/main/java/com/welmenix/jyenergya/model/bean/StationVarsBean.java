/*
 * Station variable snapshot: timestamp, DTU and subdevice ids, raw message text and its parsed
 * StationMessageDataBean.
 */
package com.welmenix.jyenergya.model.bean;

import java.io.Serializable;

public class StationVarsBean implements Serializable {
    public String Date_Time;
    public String DTUID;
    public String SubdeviceID;  //可能是CustomNumber
    public String Memo;
    public String MessageData;
    public StationMessageDataBean calcMessageData;
}
