/*
 * Serializable holder of one User string, reachable only through its getter and setter.
 */
package com.welmenix.jyenergya.model.bean;

import java.io.Serializable;

public class StationOwenBean implements Serializable {
    private String User;

    public String getUser() {
        return User;
    }

    public void setUser(String user) {
        User = user;
    }
}
