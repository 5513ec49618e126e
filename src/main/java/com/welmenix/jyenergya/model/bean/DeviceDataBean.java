package com.welmenix.jyenergya.model.bean;

/**
 * All fields are strings, including Default, so convert them using DataType before any arithmetic.
 */
public class DeviceDataBean {
    /**
     * Name : stateContainer
     * DataType : Object
     */

    public String Name; //变量名
    public String DataType; //数据类型
    public String Desc; //中文描述
    public String Unit; //单位
    public String Default; //默认值
    public String DescEn; //英文描述
    public String value; //显示值
}
