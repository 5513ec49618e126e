package com.welmenix.jyenergya.util;

/**
 * Modbus RTU checksum: CRC-16 with polynomial 0xA001 (reflected 0x8005) and initial value 0xFFFF.
 */
public class CRC16 {

    /**
     * Returns a new array holding frame followed by its CRC, low byte first, ready to be sent:
     * {01 03 00 00 00 01} gives {01 03 00 00 00 01 84 0A}.
     */
    public static byte[] calculateCRC16(byte[] frame) {
        int crc = 0xFFFF;
        for (byte b : frame) {
            crc ^= (b & 0xFF);
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc >>= 1;
                }
            }
        }
        byte[] result = new byte[frame.length + 2];
        System.arraycopy(frame, 0, result, 0, frame.length);
        result[frame.length] = (byte) (crc & 0xFF);
        result[frame.length + 1] = (byte) ((crc >> 8) & 0xFF);
        return result;
    }
}
