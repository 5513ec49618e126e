/*
 * Serializable IED record: identity, owning DTU container, state, update interval and timestamps
 * of its last update, request, online, offline and control events, kept as strings.
 */
package com.welmenix.jyenergya.model.bean;

import java.io.Serializable;

public class IedBean implements Serializable {

    public int Id;
    public String Dtucontainer;
    public String customDtuNum;
    public String Name;
    public String Memo;
    public String Type;
    public String ResourceId;
    public String Uri;
    public String LastUpdateTime;
    public String LastAcvReqTime;

    public String LastAcvReqMsg;
    public String LastOnlineTime;
    public String LastOfflineTime;

    public String LastControlTime;
    public String State;
    /**
     * Interval between updates; the sample in PowerStationBean gives 15 seconds.
     */
    public int UpdateInterval;
    public String Mapping;
    public VarsBean vars;
    public String DtucontainerNavigation;  //数据格式不知道是什么




}
