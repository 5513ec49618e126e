/*
 * Solar-centred energy statistics with daily, running-total, monthly and yearly figures for
 * generation, load, battery charge and discharge, grid and mains energy.
 */
package com.welmenix.jyenergya.model.bean;

import java.io.Serializable;

/**
 * 以太阳能板为中心的数据字段
 */
public class StatisticBean implements Serializable {

    /**
     * Boxed Doubles, unlike the float fields of StationMessageDataBean, so a figure left unset is
     * null rather than 0; unbox with a null check.
     */
    public Double pvGenED;         //当天开始累计发电量
    public Double ldCnsmDE;        //当天开始累计的用电量
    public Double sPPTl;           //总装机容量（KWH）
    public Double pvGenETotl;      //总发电量
    public Double ldCnsmETotl;     //总用电量
    public Double pvGenETotl_year;
    public Double pvGenETotl_month;
    public Double ldCnsmETotl_year;
    public Double ldCnsmETotl_month;
    public Double mnsToLdETotl_year;
    public Double mnsToLdETotl_month;
    public Double bChrDAH;         //当天电池充电累计
    public Double bDschrDAH;       //当天电池放电电量累计
    public Double bChrTotlAH;      //当天之前累计电池充电电量
    public Double bDschrTotlAH;    //当天之前累计电池放电电量
    /**
     * The _month and _year fields extend the matching totals to monthly and yearly periods.
     */
    public Double bChrTotlAH_month;
    public Double bDschrTotlAH_month;
    public Double bChrTotlAH_year;
    public Double bDschrTotlAH_year;
    public Double onGrdE;          //交流负荷电量累计
    public Double onGrdETotl;      //当天之前累计交流负荷电量
    public Double onGrdETotl_year;
    public Double onGrdETotl_month;
    public Double mnsToLdETotl;    //当天市电供电电量累计
    public Double ldCnsmMnsTd;     //当天开始累计的市电用电量


    public String lastUpdate;
}
