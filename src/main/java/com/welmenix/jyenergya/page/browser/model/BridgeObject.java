package com.welmenix.jyenergya.page.browser.model;

import com.google.gson.JsonElement;

/**
 * What a web page hands to the app through the "navigationToApp" bridge call, e.g.
 * {"type":"region","data":{"country":"United Kingdom","code":"+44"}} or
 * {"type":"money","data":"GBP"}. type names the result, data is its value.
 */
public class BridgeObject {
    public String type;
    public JsonElement data;

    /**
     * data as the text handed back to the app: an object or array as its JSON, a plain value as
     * itself, "" when absent.
     */
    public String dataAsText() {
        if (data == null || data.isJsonNull()) {
            return "";
        }
        if (data.isJsonPrimitive()) {
            return data.getAsString();
        }
        return data.toString();
    }
}
