/*
 * Member profile: photo, names, phone, company and an integer Right level.
 */
package com.welmenix.jyenergya.model.bean;

public class MemberBean {

    public String Photo;
    public String Name;
    public String NickName;
    public String Phone;
    public String Company;
    public int Right;
}
