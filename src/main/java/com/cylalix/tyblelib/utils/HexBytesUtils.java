/*
 * Converts between hex strings and byte arrays and appends a 16-bit CRC. Encoding gives lowercase
 * digits, and decoding accepts either case. hexStringToBytes returns null for any non-hex
 * character, while str2bytes leaves bad digits to Integer.parseInt.
 */
package com.cylalix.tyblelib.utils;

import android.util.Log;

import java.util.Locale;

public class HexBytesUtils {

    private static String TAG = HexBytesUtils.class.getSimpleName();
    private final static String HEX_CHARS = "0123456789ABCDEF";


    /**
     * Odd-length input loses its last digit because len rounds down; "ABC" gives the single byte
     * 0xAB after all three characters pass the check.
     */
    public static byte[] hexStringToBytes(String source) {
        if (source == null || source.isEmpty()) {
            return null;
        }
        // Upper-casing lets lowercase digits match HEX_CHARS.
        source = source.toUpperCase(Locale.getDefault());
        int len = source.length() >> 1;
        byte[] data = new byte[len];
        char[] chars = source.toCharArray();
        Log.i(TAG, "hexString.length() : " + source.length());
        for (int i = 0; i < source.length(); i++) {
            if (HEX_CHARS.indexOf(chars[i]) == -1) {
                return null;
            }
        }
        for (int i = 0; i < len; i++) {
            data[i] =
                    (byte) (hexCharToByte(chars[i << 1]) << 4 | hexCharToByte(chars[(i << 1) + 1]));

        }
        return data;
    }

    private static byte hexCharToByte(char ch) {
        // A digit's position in HEX_CHARS is its nibble value, so 'C' gives 12.
        return (byte) HEX_CHARS.indexOf(ch);
    }

    public static byte[] str2bytes(String data) {
        // Empty or odd-length strings return null instead of being cut short.
        if (data == null || data.length() == 0 || data.length() % 2 != 0) {
            return null;
        } else {
            byte[] arrays = new byte[data.length() / 2];
            StringBuffer bufferData = new StringBuffer(data);
            for (int i = 0; i < bufferData.length() - 1; i += 2) {
                String findData = data.substring(i, i + 2);
                arrays[i / 2] = (byte) Integer.parseInt(findData, 16);
            }
            return arrays;
        }
    }

    public static String bytesToHexString(byte[] src) {
        if (src != null) {
            StringBuffer str = new StringBuffer();
            for (byte b : src) {
                // Pads one-digit values so each byte takes two characters; 0x0A becomes "0a".
                if ((b & 0xFF) < 0x10) {
                    str.append('0');
                }
                str.append(Integer.toHexString(b & 0xFF));
            }
            return str.toString(); //返回小写字母
        } else {
            return "";
        }
    }

    /**
     * 将字节数组转换为16进制字符串
     */
    public static String bytesToHexString(byte[] mBuffer, int datalen) {
        StringBuilder hexString = new StringBuilder("");
        // Unlike the one-argument version, this one returns null for null or empty input. datalen
        // must not exceed mBuffer.length.
        if (mBuffer == null || mBuffer.length <= 0 || datalen <= 0) {
            return null;
        }
        for (int i = 0; i < datalen; i++) {

            String hex = Integer.toHexString(mBuffer[i] & 0xFF);
            if (hex.length() < 2) {
                hexString.append(0);
            }

            hexString.append(hex);
        }

        return hexString.toString();
    }

    /**
     * 对第1位到第len位的字节流计算16-bit CRC
     */
    public static byte[] appendCrc16(byte[] data, int len) {
        if (data == null || len > data.length || len < 1) {
            return null;
        } else {

            // The CRC starts at 0xFFFF and is updated once per byte over the first len bytes. The
            // result goes after a copy of those bytes, low byte first, so the output is len + 2
            // bytes long.
            char crc = 0xffff;

            for (int i = 0; i < len; i++) {
                byte byte1 = (byte) (crc & 0xFF);
                byte byte2 = (byte) (byte1 ^ data[i]);
                // byte3 folds the input byte with its own 4-bit left shift in 8-bit arithmetic.
                // The shifts by 8, 3 and 4 then mix it into the remaining high byte of crc.
                byte byte3 = (byte) (byte2 ^ (byte2 << 4));
                crc = (char) ((crc >> 8) ^ ((byte3 & 0xFF) << 8)
                        ^ ((byte3 & 0xFF) << 3) ^ ((byte3 & 0xFF) >> 4));
            }
            byte[] res = new byte[len + 2];

            System.arraycopy(data, 0, res, 0, len);

            res[len] = (byte) (crc & 0xFF);
            res[len + 1] = (byte) ((crc >> 8) & 0xFF);
            return res;
        }
    }
}
