/*
 * Holds one day's reading: the day number and a float amount. The comment above shows a sample
 * reply of 31 daily objects, Day 1 to 31, each with Energy, Unit, Price, Currency, Raw and Cost
 * keys. Every sample entry has Energy, Price and Cost of 0 and null Unit, Currency and Raw.
 */
package com.welmenix.jyenergya.model.bean;

//[{"Day":1,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":2,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":3,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":4,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":5,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":6,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":7,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":8,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":9,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":10,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":11,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":12,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":13,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":14,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":15,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":16,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":17,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":18,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":19,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":20,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":21,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":22,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":23,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":24,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":25,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":26,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":27,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":28,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":29,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":30,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0},{"Day":31,"Energy":0,"Unit":null,"Price":0,"Currency":null,"Raw":null,"Cost":0}]

public class DayDataBean {
    /**
     * Matches the Day key of the sample by name, where it runs 1 to 31 with one object per day.
     */
    public int Day;
    /**
     * No key named value appears in the sample, so none of Energy, Price or Cost maps onto it by
     * name; it holds 0.0, the Java default, until code assigns it.
     */
    public float value;
}
