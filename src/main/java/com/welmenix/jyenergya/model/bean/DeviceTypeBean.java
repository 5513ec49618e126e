/*
 * Wrapper whose single Device field holds the nested device object shown.
 */
package com.welmenix.jyenergya.model.bean;

public class DeviceTypeBean {

    /**
     * Device : {"Name":"Other","Vars":[{"Name":"stateContainer","DataType":"Object"}]}
     */

    public DeviceBean Device;

}
