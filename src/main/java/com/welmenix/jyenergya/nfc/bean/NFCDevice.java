/*
 * Describes a device by its name and English name, together with its list of NFCMessage entries,
 * which Gson reads from Messages.
 */
package com.welmenix.jyenergya.nfc.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class NFCDevice implements Serializable {
    @SerializedName("name")
    public String name;

    @SerializedName("nameEn")
    public String nameEn;

    @SerializedName("Messages")
    public List<NFCMessage> messages;
}
