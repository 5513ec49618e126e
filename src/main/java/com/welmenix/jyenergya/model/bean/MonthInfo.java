/*
 * Immutable pair of an English month name and a date-range label, set once in the constructor and
 * only read through getters.
 */
package com.welmenix.jyenergya.model.bean;

public class MonthInfo {
    private String monthInEnglish;
    private String dateRange;

    public MonthInfo(String monthInEnglish, String dateRange) {
        this.monthInEnglish = monthInEnglish;
        this.dateRange = dateRange;
    }

    public String getMonthInEnglish() {
        return monthInEnglish;
    }

    public String getDateRange() {
        return dateRange;
    }
}
