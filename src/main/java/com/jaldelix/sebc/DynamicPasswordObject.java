/*
 * Result of Authenticator.generateDynamicPassword, which makes the same card call as a digital
 * stamp but with no transaction details or unpredictable number; status always holds the card's
 * status code, and the other four fields are set only when it is "9000".
 */
package com.jaldelix.sebc;

import java.io.Serializable;

public class DynamicPasswordObject implements Serializable {
	private String status;
	/**
	 * Comes from the same result slot that holds the stamp in DigitalStampObject.
	 */
	private String dynamicPwd;
	private String pan;
	private String panSn;
	private String aip;

	public String getAip() {
		return aip;
	}

	public String getDynamicPwd() {
		return dynamicPwd;
	}

	public String getPan() {
		return pan;
	}

	public String getPanSn() {
		return panSn;
	}

	public String getStatus() {
		return status;
	}

	public void setAip(String aip) {
		this.aip = aip;
	}

	public void setDynamicPwd(String dynamicPwd) {
		this.dynamicPwd = dynamicPwd;
	}

	public void setPan(String Pan) {
		this.pan = Pan;
	}

	public void setPanSn(String panSn) {
		this.panSn = panSn;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "DynamicPasswordObject [status=" + status + ", dynamicPwd="
				+ dynamicPwd + ", pan=" + pan + ", panSn=" + panSn + ", aip="
				+ aip + "]";
	}

}
