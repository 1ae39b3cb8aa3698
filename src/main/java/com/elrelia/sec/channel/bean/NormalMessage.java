/*
 * Plain mutable message record whose next field forms a singly linked chain.
 */
package com.elrelia.sec.channel.bean;

/**
 * 通道报文：类型(1) 长度(2) 数据；可链接下一条报文
 */
public class NormalMessage {
	private byte cType;
	private int nLen;
	private byte[] pData;
	private NormalMessage next;

	public byte getcType() {
		return cType;
	}

	public void setcType(byte cType) {
		this.cType = cType;
	}

	public int getnLen() {
		return nLen;
	}

	/**
	 * nLen is stored apart from pData, so a caller must keep it matching the data's length.
	 */
	public void setnLen(int nLen) {
		this.nLen = nLen;
	}

	public byte[] getpData() {
		return pData;
	}

	public void setpData(byte[] pData) {
		this.pData = pData;
	}

	/**
	 * The following message in the chain, or null at its end.
	 */
	public NormalMessage next() {
		return next;
	}

	public void setNext(NormalMessage next) {
		this.next = next;
	}
}
