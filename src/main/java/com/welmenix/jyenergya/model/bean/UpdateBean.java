/*
 * App update description: download URL, version name, system and code numbers, force flag and
 * release notes.
 */
package com.welmenix.jyenergya.model.bean;

/**
 * url":"https://dl.google.com/dl/android/aosp/taimen-qp1a.190711.020-factory-5878170e.zip",
 *         "name":"1.0.9",
 *         "system":1,
 *         "force":"N",
 *         "code":0,
 *         "content":"test"
 */
public class UpdateBean {
    public String Url;
    public String Name;
    public int System;
    public String Force; //"N"不强制，"Y"强制
    public int Code;
    public String Content;
}
