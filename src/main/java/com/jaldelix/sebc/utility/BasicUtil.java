package com.jaldelix.sebc.utility;

public class BasicUtil {

	/** Index of value in array, or -1 when absent (or array is null). */
	public static int findStringLocInArray(String value, String[] array) {
		if (array != null)
			for (int i = 0; i < array.length; i++)
				if (array[i] != null && array[i].equals(value))
					return i;
		return -1;
	}

	/** Upper-case hex of len bytes from off, or null when the range is not inside data. */
	public static String bytesToHexString(byte[] data, int off, int len) {
		if (data == null || off < 0 || len < 0 || off + len > data.length)
			return null;
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++)
			sb.append(String.format("%02X", data[i] & 0xFF));
		return sb.toString();
	}
}
