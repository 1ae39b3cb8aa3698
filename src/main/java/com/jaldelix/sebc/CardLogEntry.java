/*
 * Holds one row of the card's transaction log, filled by Card.getTransactionDetails from the
 * readable details table; each field is a string copied as read, and a field whose tag column was
 * not found stays null.
 */
package com.jaldelix.sebc;

import java.io.Serializable;

public class CardLogEntry implements Serializable {
	private String date;
	private String time;
	/**
	 * Raw string from the amount column, unlike EccLoadLogEntry, whose amount Card computes from
	 * two columns.
	 */
	private String amount;
	private String currency;
	private String transType;
	private String merchant;

	public String getAmount() {
		return amount;
	}

	public String getCurrency() {
		return currency;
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

	public String getTransType() {
		return transType;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	/**
	 * Card prepends "20" to the card's date value before storing it here.
	 */
	public void setDate(String date) {
		this.date = date;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setTransType(String transType) {
		this.transType = transType;
	}

	@Override
	public String toString() {
		return "CardLogEntry [date=" + date + ", time=" + time + ", amount="
				+ amount + ", currency=" + currency + ", transType="
				+ transType + ", merchant=" + merchant + "]";
	}

}
