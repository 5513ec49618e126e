package com.welmenix.jyenergya.page.powerstation.device.mppt.model;

import java.io.Serializable;

/**
 * Every reading is a boxed Double, so any may be null when the device omits it; check before
 * unboxing. Switch state, charge mode and error code are kept as strings. Serializable lets it
 * travel in an Intent extra.
 */
public class MPPTMessageDataBean implements Serializable {
    public Double spV;//太阳能板电压
    public Double spC;//太阳能板电流
    public Double chgMaxPD;//当日充电最大功率
    public Double ldP;//负载功率
    public Double chgMaxID;//当日充电最大电流
    public Double disMaxID;//当日最大放电电流
    public Double bTmp;//电池温度
    public Double bChrDAH;//当日总充量
    public Double bChrTotlAH;//累计总充量
    public Double bDschrDAH;//当日总消耗量
    public Double bDschrTotlAH;//累计总消耗量
    public Double bSoc;//蓄电池电量
    public Double disMaxPD;//最大放电功率
    public Double totlRnDs;//累计工作的天数
    public Double totlOvdis;//累计过放的次数
    public Double totlChg;//累计充满的次数
    public Double bV;//蓄电池电压
    public Double bC;//蓄电池电流
    public Double bMaxVD;//当日蓄电池最大电压
    public Double bMinVD;//当日蓄电池最小电压
    public Double sPPTl;//太阳能板接入次数
    public Double ldC;//负载电流
    public Double onGrdE;//并网电量
    public Double onGrdETotl;//并网总电量
    public Double pvGenED;//PV的当日发电量
    public Double pvGenETotl;//PV的总发电量
    public Double ldCnsmDE;//储能侧，使用的当日用电量
    public Double ldCnsmETotl;//储能侧，使用的总用电量
    public Double ldCnsmMnsTd;//储能侧，当日反送的电量
    public Double mnsToLdETotl;//储能侧，总反送的电量
    public Double dTmp;//MPPT的设备温度。
    public String ldS;//负载开关状态
    public String bChrS;//蓄电池充电模式
    public String errorCode;//错误码
}
