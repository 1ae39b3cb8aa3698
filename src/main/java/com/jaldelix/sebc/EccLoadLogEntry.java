/*
 * One row of the load log built by Card.getEccLoadTransactionDetails, holding date, time, merchant
 * and a signed amount.
 */
package com.jaldelix.sebc;

import java.io.Serializable;

public class EccLoadLogEntry implements Serializable {
	private String date;
	private String time;
	/**
	 * Two-decimal string; Card prefixes "-" when the "03" column exceeds the "04" column, so 5.00
	 * and 12.50 give 7.50.
	 */
	private String amount;
	private String merchant;

	/**
	 * Static and fixed, since every row of this log is a load.
	 */
	public static String getTranstype() {
		return "电子现金圈存"; // Electronic cash load
	}

	public String getAmount() {
		return amount;
	}

	public String getDate() {
		return date;
	}

	public String getMerchant() {
		return merchant;
	}

	public String getTime() {
		return time;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
