/*
 * Plain holder for a card's main and sub type codes and their display texts, including an older
 * text; the setters store values without any checks.
 */
package com.pelledex.util.hft;

/**
 * 卡类型：主类型、子类型及其显示文字
 */
public class HftCardType {
	private int mainType;
	private int subType;
	private String mainTips;
	private String subTips;
	private String oldTips;

	public void setMainType(int mainType) {
		this.mainType = mainType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public String getMainTips() {
		return mainTips;
	}

	public void setMainTips(String mainTips) {
		this.mainTips = mainTips;
	}

	public String getSubTips() {
		return subTips;
	}

	public void setSubTips(String subTips) {
		this.subTips = subTips;
	}

	public String getOldTips() {
		return oldTips;
	}

	public void setOldTips(String oldTips) {
		this.oldTips = oldTips;
	}
}
