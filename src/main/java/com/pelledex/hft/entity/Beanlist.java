/*
 * Holds one card transaction as four strings with getters and setters. The money text may end in
 * 元, which the record list adapter trims.
 */
package com.pelledex.hft.entity;

/**
 * 一条卡片交易记录（金额、类型、日期、时间）
 */
public class Beanlist {
	private String money;
	private String type;
	private String day;
	private String time;

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
