/*
 * Builds outgoing frames and reads incoming headers. Both use a 10-byte header followed by the
 * payload. Outgoing frames start with 0x6F and a little-endian length, and are built in a
 * 1024-byte buffer with the payload copied after the header. Incoming headers start with 0x80 and
 * hold a 4-byte little-endian payload length.
 */
package com.cylalix.tyblelib.utils;

import android.util.Log;

public class CcidFrame {

    public static final int HEADER_LENGTH = 10;
    private static final String TAG = "CCID";

    /**
     * Writes only a 2-byte length, and byte 5 is always 0x10. len must not exceed payload.length
     * or 1014, or arraycopy throws.
     */
    public static byte[] wrapPayload(byte[] payload, int len) {
        byte[] data = new byte[1024];
        data[0] = 0x6F;
        // 数据长度
        data[1] = (byte) ((len) & 0xFF);
        data[2] = (byte) ((len >> 8) & 0xFF);
        for (int i = 0; i < 7; i++) {
            if (i == 2)
                data[3 + i] = 0x10;
            else
                data[3 + i] = 0;
        }
        System.arraycopy(payload, 0, data, HEADER_LENGTH, len);
        return data;
    }

    /**
     * Writes a 4-byte length, and sets byte 9 to 0x10 only for a null or empty payload. For len 3
     * the header is 6F 03 00 00 00 00 00 00 00 00.
     */
    public static byte[] buildFrame(byte[] payload, int len) {
        byte[] data = new byte[1024];
        data[0] = 0x6F;
        // 数据长度
        data[1] = (byte) ((len) & 0xFF);
        data[2] = (byte) ((len >> 8) & 0xFF);
        data[3] = (byte) ((len >> 16) & 0xFF);
        data[4] = (byte) ((len >> 24) & 0xFF);

        for (int i = 0; i < 5; i++) {
            data[5 + i] = 0;
        }
        if (payload == null || payload.length == 0) {
            data[9] = 0x10;
        }
        if (len > 0) {
            System.arraycopy(payload, 0, data, HEADER_LENGTH, len);
        }

        return data;
    }

    /**
     * Gives the same result as parseLength; flag and buffer are never read.
     */
    public static int parseResponseLength(int flag, byte[] buffer, byte[] receivedData) {
        int respLength = 0;

        if (receivedData[0] == (byte) 0x80) {
            int[] dataLen = new int[4];

            int base = 1;
            for (int i = 0; i < 4; i++) {
                dataLen[i] = (receivedData[i + 1]) < 0 ? (receivedData[i + 1] + 0x100)
                        : receivedData[i + 1];
                dataLen[i] *= base;
                base <<= 8;
            }

            // 获取数据段长度
            respLength = dataLen[0] + dataLen[1] + dataLen[2] + dataLen[3];

        } else {
            Log.e("CCID", "Response Data Head is not 0x80!");
            respLength = -1;
        }
        return respLength;
    }

    public static int parseLength(byte[] data) {
        int respLength = 0;

        if (data[0] == (byte) 0x80) {
            int[] dataLen = new int[4];

            int base = 1;
            // Each byte is made unsigned and weighted by 256 to the power i. For example, 80 2C 01
            // 00 00 gives 0x2C + 1×256 = 300. A top byte of 0x80 or more overflows to a negative
            // value.
            for (int i = 0; i < 4; i++) {
                dataLen[i] = (data[i + 1]) < 0 ? (data[i + 1] + 0x100)
                        : data[i + 1];
                dataLen[i] *= base;
                base <<= 8;
            }

            // 获取数据段长度
            respLength = dataLen[0] + dataLen[1] + dataLen[2] + dataLen[3];

        } else {
            Log.e("CCID", "Response Data Head is not 0x80!");
            respLength = -1;
        }
        return respLength;
    }

}
