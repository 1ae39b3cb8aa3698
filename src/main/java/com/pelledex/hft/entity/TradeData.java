/*
 * Serializable record of one card transaction: an int id plus strings for order number, type,
 * result code, failure cause, time, card number, amount, status and rule text, each with a getter
 * and setter. Because it is Serializable, it can be put into an Intent or Bundle.
 */
package com.pelledex.hft.entity;

import java.io.Serializable;

public class TradeData implements Serializable {
	/**
	 * 自增id
	 */
	public int id;
	/**
	 *订单号 
	 */
	public String trad_order;
	/**
	 *交易类型 
	 */
	public String trad_type;
	/**
	 * 每笔交易的结果码
	 */
	public String trade_result;
	/**
	 * Fields are public and the accessors do no checks; each setter stores what it is given, null
	 * included.
	 */
	public String getTrade_result() {
		return trade_result;
	}

	public void setTrade_result(String trade_result) {
		this.trade_result = trade_result;
	}
	/**
	 *失败原因 
	 */
	public String cause_of_failure;
	/**
	 *交易时间 
	 */
	public String trad_time;
	/**
	 * 卡号
	 */
	public String trad_hft_number;//合肥通卡号
	/**
	 * 交易金额
	 */
	public String trad_sum;
	/**
	 * 交易状况
	 */
	public String trad_status;
	/**
	 * 规则说明
	 */
	public String terms_of_settlement;
	/**
	 * id is an int, so a record whose id was never set reads 0.
	 */
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTrad_status() {
		return trad_status;
	}
	public void setTrad_status(String trad_status) {
		this.trad_status = trad_status;
	}
	public String getTrad_time() {
		return trad_time;
	}
	public void setTrad_time(String trad_time) {
		this.trad_time = trad_time;
	}
	public String getTrad_hft_number() {
		return trad_hft_number;
	}
	public void setTrad_hft_number(String trad_hft_number) {
		this.trad_hft_number = trad_hft_number;
	}
	public String getTrad_type() {
		return trad_type;
	}
	public void setTrad_type(String trad_type) {
		this.trad_type = trad_type;
	}
	public String getTrad_order() {
		return trad_order;
	}
	public void setTrad_order(String trad_order) {
		this.trad_order = trad_order;
	}
	public String getCause_of_failure() {
		return cause_of_failure;
	}
	public void setCause_of_failure(String cause_of_failure) {
		this.cause_of_failure = cause_of_failure;
	}
	public String getTrad_sum() {
		return trad_sum;
	}
	/**
	 * The amount is stored as given text with no parsing or format check, so callers must parse it
	 * themselves.
	 */
	public void setTrad_sum(String trad_sum) {
		this.trad_sum = trad_sum;
	}
	public String getTerms_of_settlement() {
		return terms_of_settlement;
	}
	public void setTerms_of_settlement(String terms_of_settlement) {
		this.terms_of_settlement = terms_of_settlement;
	}

}
