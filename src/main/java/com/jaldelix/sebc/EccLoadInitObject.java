/*
 * Input to Card.initEccLoad, which passes each field unchanged to the card's load request; if the
 * whole object is null, initEccLoad reports "FE01" instead of calling the card.
 */
package com.jaldelix.sebc;

import java.io.Serializable;

public class EccLoadInitObject implements Serializable {
	/**
	 * Forwarded as the transaction amount string; neither this class nor initEccLoad parses or
	 * validates it.
	 */
	private String amount;
	/**
	 * Date, time, currency code, country code, transaction type and merchant are each sent as
	 * separate string arguments, and initEccLoad's local names mark them as hex.
	 */
	private String date;
	private String time;
	private String currencyCode;
	private String countryCode;
	private String transType;
	private String merchant;

	public String getAmount() {
		return amount;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getCurrencyCode() {
		return currencyCode;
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

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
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

	public void setTransType(String transType) {
		this.transType = transType;
	}

	@Override
	public String toString() {
		return "EccLoadInitObject [amount=" + amount + ", date=" + date
				+ ", time=" + time + ", currencyCode=" + currencyCode
				+ ", countryCode=" + countryCode + ", transType=" + transType
				+ ", merchant=" + merchant + "]";
	}

}
