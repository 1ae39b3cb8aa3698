/*
 * Pairs a title string with a length counted in bytes, both as public fields.
 */
package com.pelledex.nfc.applet.pboc;

public class LogTitle {
	public LogTitle(String szTitle, int nLen) {
		m_szTitle = szTitle;
		m_nLen = nLen;
	}

	public String m_szTitle;
	public int m_nLen;	// 以字节计算
}
