/*
 * Checked exception raised when a command exchange with the card fails; the cause may be null.
 */
package com.pelledex.util.def;

/**
 * 与卡片通讯（指令收发）失败
 */
public class DeviceTransException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeviceTransException(String message, Throwable cause) {
		super(message, cause);
	}
}
