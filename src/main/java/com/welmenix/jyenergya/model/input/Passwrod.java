package com.welmenix.jyenergya.model.input;

/**
 * Body of the password reset (user/setpassword): phone, verification code and the new password.
 * Only these three are set, and Gson leaves the other (null) Person fields out, so the JSON is
 * {"phone":…,"code":…,"password":…}.
 */
public class Passwrod extends Person {

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
