/*
 * Static helpers for hex text, byte slicing, big-endian integers and turning amounts in cents into
 * yuan text.
 */
package com.pelledex.util.jwbaseutil;

import java.util.Arrays;
import java.util.Locale;

/**
 * 字节、十六进制与金额转换
 */
public class JWBaseUtil {

	/** 字节数组转大写十六进制 */
	public static String byte2hex(byte[] b) {
		return toHexString(b, 0, b.length);
	}

	/** b 中从 off 开始 len 个字节转大写十六进制 */
	public static String toHexString(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++)
			sb.append(String.format("%02X", b[i] & 0xFF));
		return sb.toString();
	}

	public static byte[] hex2byte(String hex) {
		// Two characters per byte, so a trailing odd character is ignored, e.g. "0A1" gives the
		// single byte 0x0A.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** 取 [begin, end) 区间 */
	public static byte[] subBytes(byte[] src, int begin, int end) {
		return Arrays.copyOfRange(src, begin, end);
	}

	/** 无符号大端整数 */
	public static int bytes2Int(byte[] b) {
		int n = 0;
		for (byte x : b)
			n = (n << 8) | (x & 0xFF);
		return n;
	}

	public static boolean convertIntToBoolean(int n) {
		return n != 0;
	}

	/** 4 字节大端 */
	public static byte[] intToBigBytes(int n) {
		return new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n };
	}

	/**
	 * 以分为单位的金额（radix 进制）转为元，两位小数加"元"，如 "000003E8",16 得 "10.00元"
	 */
	public static String stringMoneyTrans(String szFen, int radix) {
		long fen = Long.parseLong(szFen, radix);
		// Integer division splits yuan from cents, e.g. 1000 gives 10 and 0, printed "10.00元";
		// Locale.US keeps the digits ASCII.
		return String.format(Locale.US, "%d.%02d元", fen / 100, fen % 100);
	}
}
