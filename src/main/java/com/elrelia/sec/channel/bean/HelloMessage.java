/*
 * Holds the two ClientHello fields in final fields; the random-number array is kept and returned
 * by reference, so the caller and this object share it.
 */
package com.elrelia.sec.channel.bean;

/**
 * ClientHello：算法套件与客户端随机数
 */
public class HelloMessage {
	private final byte cAlgSuite;
	private final byte[] szRandomNum;

	public HelloMessage(byte cAlgSuite, byte[] szRandomNum) {
		this.cAlgSuite = cAlgSuite;
		this.szRandomNum = szRandomNum;
	}

	public byte getcAlgSuite() {
		return cAlgSuite;
	}

	public byte[] getSzRandomNum() {
		return szRandomNum;
	}
}
