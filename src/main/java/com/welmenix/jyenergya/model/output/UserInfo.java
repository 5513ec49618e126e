/*
 * Holds a user's profile as public fields. Most are strings; Permission and AlertLevel are ints.
 * The capitalised names sit alongside the lower-case accessToken and refreshToken fields.
 */
package com.welmenix.jyenergya.model.output;

public class UserInfo {
    public String Name;

    public String Photo;

    public String Expired;

    public String Zone;

    public String Alert;

    public String Agent;

    public String AgentOrganization;

    public String Dtus;

    public int Permission;

    public String Rights;

    public String Project;

    public String AlertSms;

    public String AlertEmail;

    public int    AlertLevel;

    public String Company;

    public String  Phone;
    public String Email;

    public String NickName;

    public String accessToken;
    public String refreshToken;
}
