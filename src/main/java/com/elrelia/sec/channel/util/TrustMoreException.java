/*
 * Checked exception that carries only a message, which is passed on to Exception.
 */
package com.elrelia.sec.channel.util;

public class TrustMoreException extends Exception {

	public TrustMoreException(String msg){
		super(msg);
	}
}
