package com.welmenix.jyenergya.model.bean;

import java.io.Serializable;

/**
 * Being Serializable, every nested type held here (StationVarsBean, StationtousersBean and
 * DtuBean) must stay Serializable too.
 */
public class PowerStationBean implements Serializable {

    /**
     * Currency : RMB
     * Id : 1
     * Location : test
     * Name : test
     * Organization :
     * ResourceId : test
     * StationType : 0
     * Capacity : 20
     * Contact : test
     * Cost : 0.0
     * Group : 1
     * Owner :
     * Photo : /file/station/test.jpg
     * PowerPrice : 1
     * Priority : 1
     * Project :
     * Type : 1
     * Uri :
     * Vars :
     * Zone :
     * <p>
     * Name : DTU3
     * State : OK
     * Type : gate
     * category : Gatec
     * ResourceId : Example
     * address : 1
     * Id : 3
     * Uri : /file/dtu/default.jpg
     * vars: {
     * ...
     * }
     * Ieds: [
     * {
     * Id: 1,
     * Dtucontainer: "Example",
     * CustomDtuNum: "01",
     * Name: "Example",
     * ResourceId: "",
     * Type: "samplevar",
     * State: "Online",
     * Memo: "",
     * Mapping:[
     * ...
     * ],
     * Uri: "/file/ied/default.jpg",
     * UpdateInterval: 15, //seconds
     * LastCommReqTime: "2021-02-17T16:52:52.77",
     * LastUpdateTime: "2021-02-17T16:52:52.77",
     * LastOnlineTime: "2021-02-17T16:52:52.77",
     * LastOfflineTime: "2021-02-17T16:52:52.77",
     * LastControlTime: "2021-02-17T16:52:52.77",
     * LastAcvReqMsg: "[]",
     * vars :{ ...},
     * Dtucontainer_Navigation: null
     * }
     * ]
     */

    public String Currency;
    /**
     * Id is text here, unlike the int Id in DtuBean and IedBean, so compare it with equals, not
     * ==.
     */
    public String Id;
    public String Location;
    public String Address;
    public String Name;
    public String Organization;
    public String ResourceId;
    /**
     * StationType, Group, Priority and Type are primitive ints, and Capacity, Cost and PowerPrice
     * are floats, so absent values read as 0.
     */
    public int StationType;
    public float Capacity;
    public String Contact;
    public float Cost;
    public int Group;
    public String Owner;
    public String Photo;
    public float PowerPrice;
    public int Priority;
    public String Project;
    public int Type;
    public String Uri;
    public String Vars;
    public String Zone;
    public String mapId;
    public StationVarsBean varsBean;
    public StationtousersBean[] Stationtousers;
    public DtuBean[] StationtousersBean;
    /**
     * Each DTU in Dtus carries its own Ieds array, giving a station, DTU and device nesting.
     */
    public DtuBean[] Dtus;

    public String getName() {
        return Name;
    }

    public float getCapacity() {
        return Capacity;
    }
}
