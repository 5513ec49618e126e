package com.welmenix.jyenergya.model.bean;

/**
 * Every reading is a String even when numeric, so parse values such as pv_voltage 380.0 before
 * arithmetic.
 */
public class Memo {
    /**
     * solar_power : 0
     * pv_voltage : 380.0
     * pv_current : 0.3
     * battery_voltage : 499.0
     * batteryCurrent : 2.0
     * battery_temp : 55
     * device_temp : 65
     * charge_current : 0.3
     * load_current : 2.0
     * charge_state : bulk
     * load_state : opening
     * charge_power : 0.3
     * load_power : 2
     * discharge_power : 2.0
     * soc : 0
     * generation : 0
     * load_cost : 0
     */

    public String charge_current;
    /**
     * charge_state and load_state hold words such as bulk and opening.
     */
    public String charge_state;
    public String load_state;
    public String charge_power;
    public String discharge_power;
    public String soc;

    public String battery_temp;
    public String battery_voltage;
    public String device_temp;

    public String pv_current;
    public String pv_voltage;

    public String load_current;

}
