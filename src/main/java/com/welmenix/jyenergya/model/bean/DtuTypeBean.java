/*
 * Pairs a DTU category with its schema, both kept as plain strings.
 */
package com.welmenix.jyenergya.model.bean;

public class DtuTypeBean {

    public String Category ;
    public String Schema ;

}
