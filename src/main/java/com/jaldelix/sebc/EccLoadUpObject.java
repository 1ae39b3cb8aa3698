/*
 * Output of Card.initEccLoad, sent toward the host before doEccLoad; status holds the card's code,
 * "FE01" for a null input, or the exception's code before it is rethrown, and loadInfo, pan and
 * panSn are set only on "9000".
 */
package com.jaldelix.sebc;

import java.io.Serializable;

public class EccLoadUpObject implements Serializable {
	private String status;
	private String pan;
	private String panSn;
	private String loadInfo;

	public String getLoadInfo() {
		return loadInfo;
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

	public void setLoadInfo(String loadInfo) {
		this.loadInfo = loadInfo;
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
		return "EccLoadUpObject [status=" + status + ", loadInfo=" + loadInfo
				+ ", pan=" + pan + ", panSn=" + panSn + "]";
	}

}
