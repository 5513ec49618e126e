/*
 * One month's amount and price, with the year as a string.
 */
package com.welmenix.jyenergya.model.bean;

public class MonthDataBean {
    public int Month;
    public float value;
    public float price;
    public String Year;

    public int getMonth() {
        return Month;
    }
}
