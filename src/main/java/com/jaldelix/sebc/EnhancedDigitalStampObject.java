/*
 * Result of Authenticator.generateEnhancedDigitalStamp: status is the card's code, or "F9FF" if
 * building or encrypting the JSON fails; stamp and eds are set together only on success.
 */
package com.jaldelix.sebc;

import java.io.Serializable;

public class EnhancedDigitalStampObject implements Serializable {
	private String status;
	private String stamp;
	/**
	 * Hex of the triple-DES-encrypted, padded JSON of the card's certificate data.
	 */
	private String eds;

	public String getEds() {
		return eds;
	}

	public String getStamp() {
		return stamp;
	}

	public String getStatus() {
		return status;
	}

	public void setEds(String eds) {
		this.eds = eds;
	}

	public void setStamp(String stamp) {
		this.stamp = stamp;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "EnhancedDigitalStampObject [status=" + status + ", stamp="
				+ stamp + ", eds=" + eds + "]";
	}

}
