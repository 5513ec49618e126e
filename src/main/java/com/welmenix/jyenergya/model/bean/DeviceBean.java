/*
 * Device model: a driver, a name and its variable definitions from DeviceDataBean.
 */
package com.welmenix.jyenergya.model.bean;

public class DeviceBean {
    /**
     * Name : Other
     * Vars : [{"Name":"stateContainer","DataType":"Object"}]
     */

    public String Driver;
    public String Name;
    public DeviceDataBean[] Vars;

}
