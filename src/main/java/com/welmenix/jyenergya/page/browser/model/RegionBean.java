/*
 * Gson target for the region picker's result: a country and its code.
 */
package com.welmenix.jyenergya.page.browser.model;

public class RegionBean {
    public String  country;
    public String  code;
}
