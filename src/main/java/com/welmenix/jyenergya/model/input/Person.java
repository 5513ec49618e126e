/*
 * Plain holder for a user's details and login credentials, all kept as public string fields.
 */
package com.welmenix.jyenergya.model.input;

public class Person {


    public String name;

    public String nickname;

    public String phone;

    public String zone;

    public String email;

    public String company;

    public String code;

    public String password;
}
