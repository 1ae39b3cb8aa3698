/*
 * Pairs an NFC result code with its result data, both as strings.
 */
package com.pelledex.hft.entity;

public class ReturnData {
	/**
	 * 提交完成之后返回的两个标识
	 */
	public String nfcResultCode;
	
	public String nfcResultData;
	
}
