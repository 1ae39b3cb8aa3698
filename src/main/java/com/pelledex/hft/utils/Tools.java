/*
 * Static format checks for phone numbers and email addresses; null input gives false.
 */
package com.pelledex.hft.utils;

public class Tools {
	/** 11 位手机号，1 开头 */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}

	public static boolean isEmail(String email) {
		return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}
}
