/*
 * Wraps one NFCDevice under the JSON key Device for Gson mapping.
 */
package com.welmenix.jyenergya.nfc.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeviceWrapper implements Serializable {
    @SerializedName("Device")
    public NFCDevice device;
}
