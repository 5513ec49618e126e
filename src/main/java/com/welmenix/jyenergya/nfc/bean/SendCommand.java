package com.welmenix.jyenergya.nfc.bean;

import com.google.gson.Gson;

/**
 * A command sent to a device through the server (app/pubMessage). It has the shape of the
 * device's reply, NFCBean.Message: content is the frame as space-separated hex, and timestamp
 * (set when the command is made) lets the sender match the reply to this command.
 */
public class SendCommand extends NFCBean.Message {

    private static long lastTimestamp;

    public SendCommand(String content) {
        this.content = content;
        this.timestamp = String.valueOf(nextTimestamp());
    }

    /**
     * Milliseconds since the epoch, made unique so two commands sent within one millisecond
     * still get different timestamps.
     */
    private static synchronized long nextTimestamp() {
        long now = System.currentTimeMillis();
        lastTimestamp = now > lastTimestamp ? now : lastTimestamp + 1;
        return lastTimestamp;
    }

    /**
     * The command as JSON: {"content":"01 03 00 10 00 02 C5 CE","timestamp":"1700000000000"}.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * Bytes of a hex text such as "01 03 04 00 0A" or "0103040000A" (spaces optional, either
     * case). Returns null for null, empty or malformed text.
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex == null) {
            return null;
        }
        String digits = hex.replaceAll("\\s+", "");
        if (digits.isEmpty() || digits.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(digits.charAt(2 * i), 16);
            int low = Character.digit(digits.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
