/*
 * Checked exception raised when the connection to the card cannot be opened; it keeps the cause.
 */
package com.pelledex.util.def;

/**
 * 与卡片建立连接失败
 */
public class DeviceConnectException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeviceConnectException(String message, Throwable cause) {
		super(message, cause);
	}
}
