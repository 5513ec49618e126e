package com.welmenix.jyenergya.model.bean;

/**
 * Every reading is kept as text, including date_Time; parse before computing.
 */
public class OEMRealTimeBean {

    public String date_Time;

    public String sPP1; //太阳能功率

    public String spV1; //太阳能电压

    public String spC1; //太阳能电流

    public String bV; //电池电压

    public String bC; //电池电流

}
