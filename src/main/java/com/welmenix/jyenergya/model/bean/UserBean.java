/*
 * Basic user profile: photo, name, phone and company.
 */
package com.welmenix.jyenergya.model.bean;

public class UserBean {
    public String Photo;
    public String Name;
    public String Phone;
    public String Company;
}
