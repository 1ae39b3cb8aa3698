/*
 * Holds one top-up record as strings for amount, type, time and payment method, exposing setters
 * only.
 */
package com.pelledex.hft.entity;

/**
 * 一笔充值（金额、类型、时间、支付方式）
 */
public class DataModel {
	private String sum;
	private String tpye;
	private String time;
	private String method;

	public void setSum(String sum) {
		this.sum = sum;
	}

	public void setTpye(String tpye) {
		this.tpye = tpye;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public void setMethod(String method) {
		this.method = method;
	}
}
