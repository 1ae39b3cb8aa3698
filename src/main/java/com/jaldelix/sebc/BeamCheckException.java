/*
 * Checked exception that NFCrashHandler.init throws when the device's API level is below 15.
 */
package com.jaldelix.sebc;

public class BeamCheckException extends Exception {
	private static final long serialVersionUID = 1L;

	public BeamCheckException() {
		super();
	}
	
	public BeamCheckException(String content){
		super(content);
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
}
