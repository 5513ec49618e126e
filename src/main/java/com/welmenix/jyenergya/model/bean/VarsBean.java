/*
 * Device variable snapshot like StationVarsBean, but calcMessageData is the parsed
 * MPPTMessageDataBean instead of station statistics.
 */
package com.welmenix.jyenergya.model.bean;

import com.welmenix.jyenergya.page.powerstation.device.mppt.model.MPPTMessageDataBean;

import java.io.Serializable;

public class VarsBean implements Serializable {
    public String Date_Time;
    public String DTUID;
    public String SubdeviceID;
    public String Memo;
    public String MessageData;
    public MPPTMessageDataBean calcMessageData;
}
