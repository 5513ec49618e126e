package com.welmenix.jyenergya.model.bean;

/**
 * All readings are text, and values such as bV -0.5 can be negative, so parse them as signed
 * numbers.
 */
public class RealTimeBean {

    /**
     * sPPTl : 0
     * spV : 0
     * spC : 0
     * bV : -0.5
     * bC : -2.4
     * bTmp : 55
     * dTmp : 65
     * ldP : 2
     * ldC : 2.5
     * date_Time : 2023-02-09 15:09:54
     */

    public String sPPTl;

    public String spV;
    public String spC;
    public String bV;
    public String bC;
    public String bTmp;
    public String dTmp;
    public String ldP;
    public String ldC;
    public String date_Time;
}
