/*
 * Minimal station view: resource id, name and the station's DTU array.
 */
package com.welmenix.jyenergya.model.bean;

public class TempStationBean {

    public String ResourceId;
    public String Name;
    public DtuBean[] Dtus;
}
