/*
 * Serializable DTU record with identity, state and image path, its vars snapshot and the array of
 * IEDs attached to it.
 */
package com.welmenix.jyenergya.model.bean;

import java.io.Serializable;

public class DtuBean implements Serializable {

    public String category;
    public String Name;
    public String ResourceId;
    public int Id;
    public String State;
    public String Uri;
    public String Station;
    public String Type;
    public VarsBean vars;
    public IedBean[] Ieds;

}
