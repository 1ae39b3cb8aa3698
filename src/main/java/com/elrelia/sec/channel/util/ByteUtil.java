/*
 * Static helpers for big-endian two-byte conversion and for copying, joining and incrementing byte
 * arrays.
 */
package com.elrelia.sec.channel.util;

public class ByteUtil {
    /**
	 * 两字节数组转换成整型
	 */
    public static int parseFromByteArray(byte[] byteSourceArray) {
        int iOutCome = 0;
        // Big-endian, reading only the first two bytes: {0x01, 0x02} gives 0x0102 = 258.
        iOutCome = iOutCome | ((byteSourceArray[0] & 0xFF) << 8);
        iOutCome = iOutCome | (byteSourceArray[1] & 0xFF);
        return iOutCome;
    }

    /**
	 * 把short型转成byte数组
	 */
    public static byte[] intToByteArray(short iSource) {
        byte[] bLocalArr = new byte[2];
        // High byte first, the reverse of parseFromByteArray. 258 becomes {0x01, 0x02}, and -1
        // becomes {0xFF, 0xFF}, which parses back as 65535.
        bLocalArr[0] = (byte) (iSource >> 8 & 0xFF);
        bLocalArr[1] = (byte) (iSource & 0xFF);
        return bLocalArr;
    }

    /**
     * @param towfillarray
     *            需要被填补的byte数组
     * @param fillarray
     *            填补数组
     * @param index
     *            填补位置
     * */
    public static byte[] fillByteArray(byte[] towfillarray, byte[] fillarray, int index) {
        int len = fillarray.length;
        for (int i = 0; i < len; i++) {
            // Writes into the given array and returns that same array; if index + fillarray.length
            // passes its end, it throws.
            towfillarray[i + index] = fillarray[i];
        }
        return towfillarray;
    }

    /* 连接多个Byte数组 */
    public static byte[] addBytes(byte[]... src) {
        int i, j;
        int iSrcLen = 0;
        for (i = 0; i < src.length; i++) {
            // A null entry throws NullPointerException here.
            iSrcLen += src[i].length;
        }
        byte[] dest = new byte[iSrcLen];
        for (i = 0, j = 0; i < src.length; i++) {
            int length = src[i].length;
            System.arraycopy(src[i], 0, dest, j, length); // j+length 目标数组下一个被放置的位置
            j += length;
        }
        return dest;
    }

    // 把输入参数增1
    public static byte[] arrayPlus(byte[] input) throws Exception {
        int len = input.length;
        byte[] reback = input;
        // Adds 1 in place as one big-endian number, carrying from the last byte: {0x00, 0xFF}
        // becomes {0x01, 0x00}, and all 0xFF wraps to all zeros. It returns the input array
        // itself.
        while (len > 0) {
            len--;
            reback = input;
            input[len] += 1;
            if (input[len] != 0)
                break;
        }
        return reback;
    }
}
