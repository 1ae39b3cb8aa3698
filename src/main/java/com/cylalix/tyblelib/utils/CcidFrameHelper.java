/*
 * Cuts the 1024-byte buffers from CcidFrame down to exactly header plus dataLen bytes; dataLen 5
 * gives a 15-byte array. The two methods differ only in which CcidFrame builder makes the header.
 */
package com.cylalix.tyblelib.utils;

public class CcidFrameHelper {
    /**
     * 构造CCID数据帧(数据长度由实际调用处确定)
     */
    public static byte[] wrapPaddedPayload(byte[] payload, int dataLen) {
        byte[] data = CcidFrame.wrapPayload(payload, dataLen);
        byte[] temp = new byte[CcidFrame.HEADER_LENGTH + dataLen];
        System.arraycopy(data, 0, temp, 0, temp.length);
        return temp;
    }

    public static byte[] buildPaddedFrame(byte[] payload, int dataLen) {
        byte[] data = CcidFrame.buildFrame(payload, dataLen);
        byte[] temp = new byte[CcidFrame.HEADER_LENGTH + dataLen];
        System.arraycopy(data, 0, temp, 0, temp.length);
        return temp;
    }
}
