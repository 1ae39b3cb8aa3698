/*
 * Declares a gateway channel's operations: lifecycle calls (init, connect, disconnect, unInit),
 * handshake messages, payload exchange, and a parallel nfc-prefixed set; int results are codes
 * that getErrorMsg turns into text.
 */
package com.elrelia.sec.channel;

import com.elrelia.sec.channel.bean.HelloMessage;
import com.elrelia.sec.channel.bean.NormalMessage;
import com.elrelia.sec.channel.bean.NormalResult;

/**
 * 安全通道：连接网关，完成握手后收发加密数据
 */
public interface ICTSGSecChannel {
	int init(long lReserved);

	int connect(String gateAddr, int gatePort);

	int disConnected();

	int unInit(long lReserved);

	String getErrorMsg(int lErrorCode);

	NormalResult sendClientHello(HelloMessage clientHello);

	/**
	 * The three handshake messages come as separate arguments; each NormalMessage can also chain
	 * further messages through next.
	 */
	NormalResult sendCertificateVerify(NormalMessage clientKeyExchange, NormalMessage clientCertificate,
			NormalMessage certificateVerify);

	int sendClientFinished(NormalMessage clientFinished);

	NormalResult sendData(long lFlag, byte[] inData, int inLen);

	NormalResult startPay();

	NormalResult endPay();

	int nfcInit(long lReserved);

	int nfcUnInit(long lReserved);

	int nfcConnect(String gateAddr, int gatePort);

	int nfcDisConnect();

	/**
	 * Unlike sendData, which wraps its outcome in a NormalResult, this returns raw bytes and
	 * reports failure by exception.
	 */
	byte[] nfcSendData(long lFlag, byte[] inData, int inLen) throws Exception;
}
