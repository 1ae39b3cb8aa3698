/*
 * Trust manager whose checks return without throwing, so every certificate chain passes, and which
 * names no accepted issuers.
 */
package com.elrelia.sec.channel.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * 信任所有证书（通道身份由应用层握手确认）
 */
public class TrustAllTrustManager implements X509TrustManager {
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) {
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		// An empty array rather than null.
		return new X509Certificate[0];
	}
}
