/*
 * Outcome of a channel operation: the code is set at construction but can be replaced, and the log
 * text and received message stay null until set.
 */
package com.elrelia.sec.channel.bean;

/**
 * 通道操作结果：结果码、日志信息与收到的报文
 */
public class NormalResult {
	private int resultCode;
	private String logMessage;
	private NormalMessage result;

	public NormalResult(int resultCode) {
		this.resultCode = resultCode;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setLogMessage(String logMessage) {
		this.logMessage = logMessage;
	}

	/**
	 * Null unless setResult was called; otherwise may be the head of a chained NormalMessage list.
	 */
	public NormalMessage getResult() {
		return result;
	}

	public void setResult(NormalMessage result) {
		this.result = result;
	}
}
