package com.welmenix.jyenergya.model.bean;

import java.io.Serializable;

/**
 * Primitive floats, so an absent figure reads as 0, not null; StatisticBean uses nullable Doubles
 * instead.
 */
public class StationMessageDataBean implements Serializable {

    /**
     * pvGenED : 0
     * ldCnsmDE : 4
     * sPPTl : 12
     * pvGenETotl : 0
     * ldCnsmETotl : 1800
     * lastUpdate : 2023-03-13T13:10:08.543
     */

    public float pvGenED ;         //当天开始累计发电量
    public float ldCnsmDE ;        //当天开始累计的用电量
    public float sPPTl ;           //总装机容量（KWH）
    public float pvGenETotl ;      //总发电量
    public float ldCnsmETotl ;     //总用电量
    public String lastUpdate;

}
