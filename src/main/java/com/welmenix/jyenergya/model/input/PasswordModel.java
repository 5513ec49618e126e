package com.welmenix.jyenergya.model.input;

/**
 * Body of the password change (user/modifyPassword). Java cannot name a field "new", so the new
 * password is held in XXXX_New and the caller renames the key in the JSON text.
 */
public class PasswordModel {
    public String old;
    public String XXXX_New;

    public void setOld(String old) {
        this.old = old;
    }

    public void setXXXX_New(String newPassword) {
        this.XXXX_New = newPassword;
    }
}
