/*
 * Holds state, time and message strings; message is a plain string, not the nested Message type.
 */
package com.welmenix.jyenergya.nfc.bean;

public class NFCBean {

    public String state;
    public String time;
    public String message;

    public static class Message {
        public String content;
        public String timestamp;
    }


}
