/*
 * Carries the outcome of Authenticator.generateDigitalStamp: status is always set to the card's
 * status code, while stamp, pan, panSn and aip are filled only when that code is "9000" and
 * otherwise stay null.
 */
package com.jaldelix.sebc;

import java.io.Serializable;

public class DigitalStampObject implements Serializable {
	private String status;
	private String stamp;
	private String pan;
	private String panSn;
	private String aip;

	public String getAip() {
		return aip;
	}

	public String getPan() {
		return pan;
	}

	public String getPanSn() {
		return panSn;
	}

	public String getStamp() {
		return stamp;
	}

	public String getStatus() {
		return status;
	}

	public void setAip(String aip) {
		this.aip = aip;
	}

	public void setPan(String Pan) {
		this.pan = Pan;
	}

	public void setPanSn(String panSn) {
		this.panSn = panSn;
	}

	public void setStamp(String stamp) {
		this.stamp = stamp;
	}

	/**
	 * Check this before reading the other fields, since they are null for any status other than
	 * "9000".
	 */
	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "DigitalStampObject [status=" + status + ", stamp=" + stamp
				+ ", pan=" + pan + ", panSn=" + panSn + ", aip=" + aip + "]";
	}

}
