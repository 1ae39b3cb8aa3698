package com.cylalix.tyblelib.utils;

/**
 * Frames a request for the reader: the 10-byte CCID header followed by the data.
 */
public class PacketUtils {
    public static byte[] pack(byte[] data, int len) {
        return CcidFrameHelper.wrapPaddedPayload(data, len);
    }

    /**
     * Null-safe: (null, 0) gives the empty frame that asks the reader for the next chained part.
     */
    public static byte[] packWithAck(byte[] data, int len) {
        return CcidFrameHelper.buildPaddedFrame(data, len);
    }
}
