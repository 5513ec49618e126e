/*
 * Mutable data holder with no methods: every field is a public String, so values stay as text and
 * any numeric parsing or unit handling falls to whatever code reads them.
 */
package com.welmenix.jyenergya.page.powerstation.device.ied.model;

public class IedMessageDataBean {
    /**
     * Each field starts as null and stays so unless set, so readers must handle null as well as
     * empty or non-numeric text.
     */
    public String bChrDAH;
    public String bChrTotlAH;
    public String bDschrDAH;
    public String bDschrTotlAH;
    /**
     * Fields ending in A, B and C come in sets of three here and below; the class does nothing to
     * keep a set consistent.
     */
    public String grdCA;
    public String grdCB;
    public String grdCC;
    public String ldCnsmDE;
    public String ldCA;
    public String ldCB;
    public String ldCC;
    public String ldCnsmETotl;
    public String pvChrC;
    public String eChrC;
    public String chrPTotl;
    public String pvChrCS;
    public String pvOpenVolt;
    public String totlRnDs;
    public String bTp;
    public String onGrdE;
    public String bC;
    public String rTmpA;
    public String onGrdETotl;
    public String sPPTl;
    public String ldCnsmMnsTd;
    public String rTmpB;
    public String sPP1;
    public String spC1;
    public String spC2;
    public String rTmpC;
    public String spV1;
    public String spV2;
    public String pvGenED;
    public String spP2;
    public String rssi;
    public String ldPA;
    public String ldPB;
    public String ldPC;
    public String pvGenETotl;
    public String mnsChrAHTd;
    public String mnsToLdETotl;
    public String ldPctA;
    public String ldPctB;
    public String ldPctC;
    public String grdVA;
    public String grdVB;
    public String grdVC;
    public String aTmp;
    public String grdFrq;
    public String bSoc;
    public String bRtV;
    public String ldApA;
    public String ldApB;
    public String ldApC;
    public String grdApA;
    public String grdApB;
    public String grdApC;
    public String grdPA;
    public String grdPB;
    public String grdPC;
    public String bChrS;
    public String bV;
}
