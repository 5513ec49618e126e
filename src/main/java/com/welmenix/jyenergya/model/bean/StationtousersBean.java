/*
 * Links a User to a station by StationRid with an integer Right.
 */
package com.welmenix.jyenergya.model.bean;

import java.io.Serializable;

public class StationtousersBean implements Serializable {

    public String User;
    public int Right;
    public String StationRid;
}
