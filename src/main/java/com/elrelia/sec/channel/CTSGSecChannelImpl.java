/*
 * Implements a client for a gateway secure channel that runs its own handshake and record format
 * inside a TLS socket. init (or nfcInit, which first builds a client key and certificate) prepares
 * the socket factory, and connect opens the TLS socket and performs a one-byte greeting. The
 * handshake is either driven step by step by the caller through sendClientHello,
 * sendCertificateVerify and sendClientFinished, or run entirely by nfcConnect, which also derives
 * the session keys. nfcSendData then encrypts and MACs each payload with those keys and the shared
 * sequence value Seq. Every frame on the wire is a type byte, a length and a body, written by
 * sendNormalMessage and read by recvNormalMessage.
 */
package com.elrelia.sec.channel;

import android.content.Context;

import com.elrelia.sec.channel.bean.HelloMessage;
import com.elrelia.sec.channel.bean.NormalMessage;
import com.elrelia.sec.channel.bean.NormalResult;
import com.elrelia.sec.channel.bean.Resources;
import com.elrelia.sec.channel.bean.SecErrorCode;
import com.elrelia.sec.channel.util.ByteUtil;
import com.elrelia.sec.channel.util.Log;
import com.elrelia.sec.channel.util.NetStateUtils;
import com.elrelia.sec.channel.util.TrustMoreException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * All public methods except init are synchronized, so only one thread at a time touches the shared
 * streams, key store, master secret, session keys and Seq.
 */
public class CTSGSecChannelImpl implements ICTSGSecChannel {

	private final String TAG = "ICTSGSecChannel";
	private Context context;

	/**
	 * Filled by nfcInit with one freshly generated RSA private key and its certificate; nfcConnect
	 * reads both from it, so nfcInit must succeed before nfcConnect. It is null before nfcInit,
	 * after nfcInit fails, and after nfcUnInit.
	 */
	private KeyStore clientKeyStore = null;
	/**
	 * Created once by init and cleared by unInit and nfcUnInit; connect calls it without a null
	 * check, so init or nfcInit must run before connect.
	 */
	private SSLSocketFactory socketFactory = null;
	private SSLSocket sslSocket = null;
	/**
	 * out and in are assigned only after the TLS handshake in connect succeeds and are set back to
	 * null by disConnected; the send methods test them to detect a channel that is not connected.
	 */
	private BufferedOutputStream out = null;
	private BufferedInputStream in = null;
	/**
	 * Refilled with 48 random bytes on each nfcConnect, sent to the server under RSA, and then
	 * used as the HMAC-SHA1 key for both finished MACs and for session key derivation.
	 */
	private byte[] masterSecret = new byte[48];
	/**
	 * Bytes 0 to 15 of the 20-byte HMAC output from nfcConnect; it is also the source of tKey.
	 */
	private byte[] SKey = new byte[16]; // 数据加密Key
	/**
	 * Bytes 4 to 19 of the same HMAC output; getMac splits it into two 8-byte DES keys.
	 */
	private byte[] MKey = new byte[16]; // 数据消息摘要Key
	/**
	 * Holds the first 8 bytes of the client random followed by the first 8 bytes of the server
	 * random. It is prefixed to every MAC input and replaced by ByteUtil.arrayPlus after each
	 * encrypted message and each successful decryption, so both sides must process messages in the
	 * same order.
	 */
	private byte[] Seq = new byte[16];
	/**
	 * Triple-DES key made of SKey followed by SKey's first 8 bytes, giving 24 bytes.
	 */
	private byte[] tKey = new byte[24];

	/**
	 * Stores only the context, which the NetStateUtils network checks use; no socket or key is
	 * created until init or nfcInit runs.
	 */
	protected CTSGSecChannelImpl(Context context) {
		this.context = context;
	}

	/**
	 * Builds a TLS SSLContext with the default key and trust managers (the null arguments) and
	 * keeps its socket factory. A second call only logs a warning and returns 0. Otherwise it
	 * returns 0, SEC_FAILED when no factory is produced, or SEC_EXCEPTION when the context cannot
	 * be created or initialised.
	 */
	@Override
	public int init(long lReserved) {
		int ret = 0;
		if (socketFactory != null) {
			Log.w(TAG, "init sslcontext instance had done", "");
		} else {
			SSLContext sslContext;
			try {
				sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, null, new java.security.SecureRandom());
				socketFactory = sslContext.getSocketFactory();
				// A missing network is only logged here and does not change ret; connect repeats
				// the check and fails there instead.
				if (!NetStateUtils.checkNet(context)) {
					Log.w(TAG, "init sslcontext checkNet", "网络未连接！");
				}
				if (socketFactory == null) {
					ret = SecErrorCode.SEC_FAILED;
				}
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, "init sslcontext createInstance", e.getMessage());
				e.printStackTrace();
				ret = SecErrorCode.SEC_EXCEPTION;
			} catch (KeyManagementException e) {
				Log.e(TAG, "init sslcontext initInstance", e.getMessage());
				e.printStackTrace();
				ret = SecErrorCode.SEC_EXCEPTION;
			}
		}
		return ret;
	}

	/**
	 * Opens a TLS socket to gateAddr:gatePort, completes the TLS handshake, opens the buffered
	 * streams, then exchanges one byte with the gateway. The port must be in 1..65535 and gateAddr
	 * must not be null, or the method returns SEC_PARAM_ERROR. Each stage maps its failure to its
	 * own code, and 0 means the gateway answered the greeting with 0x00.
	 */
	@Override
	public synchronized int connect(String gateAddr, int gatePort) {
		int ret = 0;
		if (gateAddr == null || gatePort < 1 || gatePort > 65535) {
			ret = SecErrorCode.SEC_PARAM_ERROR;
			Log.e(TAG, "connect", "参数错误！");
		} else {
			if (!NetStateUtils.checkNet(context)) {
				Log.e(TAG, "sslcontext checkNet", "网络未连接！");
				ret = SecErrorCode.SEC_NET_CONNECT_FAILED;
			} else {
				try {
					// An open earlier connection is closed first, so its streams and socket are
					// released before the fields are overwritten.
					if (sslSocket != null && !sslSocket.isClosed()) {
						disConnected();
					}
					sslSocket = (SSLSocket) socketFactory.createSocket(gateAddr, gatePort);
					SSLParameters params = sslSocket.getSSLParameters();
					// With endpoint identification set to HTTPS, the TLS handshake also checks
					// that the server certificate matches gateAddr, in addition to the chain check
					// made by the default trust manager.
					params.setEndpointIdentificationAlgorithm("HTTPS");
					sslSocket.setSSLParameters(params);
				} catch (UnknownHostException e) {
					Log.e(TAG, "connect createSocket", e.getMessage());
					e.printStackTrace();
					ret = SecErrorCode.SEC_EXCEPTION;
					return ret;
				} catch (IOException e) {
					Log.e(TAG, "connect createSocket", e.getMessage());
					e.printStackTrace();
					ret = SecErrorCode.SEC_EXCEPTION;
					return ret;
				}
				try {
					// The handshake is started explicitly so that a TLS failure is reported as
					// SEC_HANDSHAKE_ERROR_BASE. The streams are opened only after it succeeds,
					// which keeps out and in null while the channel is unusable.
					sslSocket.startHandshake();
					in = new BufferedInputStream(sslSocket.getInputStream());
					out = new BufferedOutputStream(sslSocket.getOutputStream());
				} catch (IOException e) {
					Log.e(TAG, "connect startHandshake error", e.getMessage());
					e.printStackTrace();
					ret = SecErrorCode.SEC_HANDSHAKE_ERROR_BASE;
					return ret;
				}
				try {
					// After TLS is up, a single byte of value 66 is sent and one byte is read
					// back. Only a reply of 0x00 gives 0; any other byte, or end of stream, gives
					// SEC_NET_CONNECT_FAILED.
					byte b[] = new byte[] { 66 };
					out.write(b);
					out.flush();
				} catch (IOException e) {
					Log.e(TAG, "connect startHandshake error", e.getMessage());
					e.printStackTrace();
					ret = SecErrorCode.SEC_NET_CONNECT_FAILED;
					return ret;
				}
				try {
					byte buffer[] = new byte[1];
					if (in.read(buffer) > 0) {
						if (buffer[0] == 0x00) {
							ret = 0;
						} else {
							ret = SecErrorCode.SEC_NET_CONNECT_FAILED;
						}
					} else {
						ret = SecErrorCode.SEC_NET_CONNECT_FAILED;
					}
				} catch (IOException e) {
					Log.e(TAG, "connect startHandshake", e.getMessage());
					e.printStackTrace();
					ret = SecErrorCode.SEC_HANDSHAKE_ERROR_BASE;
				}
			}
		}
		return ret;
	}

	/**
	 * Closes in, out and the socket in that order and nulls each one, so later sends report
	 * SEC_NOT_CONNECTED. If a close throws, the remaining objects are not closed and SEC_EXCEPTION
	 * is returned.
	 */
	@Override
	public synchronized int disConnected() {
		int ret = 0;
		try {
			if (in != null) {
				in.close();
				in = null;
			}
			if (out != null) {
				out.close();
				out = null;
			}
			if (sslSocket != null) {
				sslSocket.close();
				sslSocket = null;
			}
		} catch (IOException e) {
			Log.e(TAG, "disConnected close", e.getMessage());
			e.printStackTrace();
			ret = SecErrorCode.SEC_EXCEPTION;
		}
		return ret;
	}

	/**
	 * Disconnects and drops the socket factory, so init must run again before connect; the client
	 * key store is kept, and only nfcUnInit clears it. It always returns 0.
	 */
	@Override
	public synchronized int unInit(long lReserved) {
		disConnected();
		socketFactory = null;
		sslSocket = null;
		return 0;
	}

	@Override
	public synchronized String getErrorMsg(int lErrorCode) {
		return SecErrorCode.getErrorMsg(lErrorCode);
	}

	/**
	 * Sends the client hello frame: type 0x80, a length field, the suite byte and the random. It
	 * then reads the server's reply. Unless that reply is an error frame, it reads a second frame
	 * and chains it to the first with setNext, and the returned result holds the first frame. The
	 * result code stays 0 only when both frames arrive with data.
	 */
	@Override
	public synchronized NormalResult sendClientHello(HelloMessage clientHello) {
		NormalResult result = new NormalResult(0);

		if (clientHello == null || clientHello.getSzRandomNum() == null) {
			Log.e(TAG, "sendClientHello...", "参数错误");
			result.setLogMessage("参数错误");
			result.setResultCode(SecErrorCode.SEC_PARAM_ERROR);
		} else if (out == null || in == null || sslSocket.isClosed()) {
			Log.e(TAG, "sendClientHello socket closed...", "null");
			result.setLogMessage("ssl channel closed");
			result.setResultCode(SecErrorCode.SEC_NOT_CONNECTED);
		} else {
			try {
				out.write((byte) 0x80);
				// The length field counts the suite byte plus the random, for example 33 for the
				// 32-byte random that nfcConnect sends.
				out.write(ByteUtil.intToByteArray((short) (clientHello.getSzRandomNum().length + 1)));
				out.write(clientHello.getcAlgSuite());
				out.write(clientHello.getSzRandomNum());
				out.flush();
			} catch (IOException e) {
				Log.e(TAG, "send client hello error", e.getMessage());
				e.printStackTrace();
				result.setLogMessage("send client hello error");
				result.setResultCode(SecErrorCode.SEC_DATA_SEND_CLIENT_HELLO_ERROR);
				return result;
			}
			try {
				NormalMessage serverHelloMessage = recvNormalMessage();

				if (serverHelloMessage == null) {
					result.setLogMessage("recv serverHello failed!");
					result.setResultCode(SecErrorCode.SEC_DATA_HANDSHAKE_RECV_ERROR);
				} else if (serverHelloMessage.getpData() == null) {
					result.setLogMessage("recv serverHello data failed!");
					result.setResultCode(SecErrorCode.SEC_DATA_HANDSHAKE_RECV_ERROR);
				} else {
					// A reply of type 0x88 is an error frame: its first data byte is added to
					// SEC_HANDSHAKE_ERROR_BASE to form the result code, and no further frame is
					// read. Any other type is taken as the server hello and must be followed by
					// one more frame.
					if (serverHelloMessage.getcType() != (byte) 0x88) {
						NormalMessage serverCertificateMessage = recvNormalMessage();
						if (serverCertificateMessage == null) {
							result.setLogMessage("recv serverCertificate failed!");
							result.setResultCode(SecErrorCode.SEC_DATA_HANDSHAKE_RECV_ERROR);
						} else {
							if (serverCertificateMessage.getpData() == null) {
								result.setLogMessage("recv serverCertificate data failed!");
								result.setResultCode(SecErrorCode.SEC_DATA_HANDSHAKE_RECV_ERROR);
							}
							// The second frame is attached even when its data is missing;
							// nfcConnect later retrieves it with serverHello.next() to get the
							// server certificate.
							serverHelloMessage.setNext(serverCertificateMessage);
						}
					} else {
						result.setResultCode(SecErrorCode.SEC_HANDSHAKE_ERROR_BASE + serverHelloMessage.getpData()[0]);
					}
					result.setResult(serverHelloMessage);
				}
			} catch (IOException e) {
				Log.e(TAG, "recv sendClientHello", e.getMessage());
				e.printStackTrace();
				result.setLogMessage("recv sendClientHello result exception!");
				result.setResultCode(SecErrorCode.SEC_DATA_HANDSHAKE_RECV_ERROR);
			}
		}
		return result;
	}

	/**
	 * Validates the three messages, then sends them in a fixed order: key exchange, certificate,
	 * certificate verify. A send failure returns at once with a code specific to that message.
	 * Afterwards one reply frame is read, and any exception while reading it becomes
	 * SEC_DATA_HANDSHAKE_RECV_ERROR.
	 */
	@Override
	public synchronized NormalResult sendCertificateVerify(NormalMessage clientKeyExchange,
			NormalMessage clientCertificate, NormalMessage certificateVerify) {
		NormalResult result = new NormalResult(0);
		if (!isNormalMessageDataInLegal(certificateVerify) || !isNormalMessageDataInLegal(clientCertificate)
				|| !isNormalMessageDataInLegal(clientKeyExchange)) {
			Log.e(TAG, "sendCertificateVerify", "输入不合法");
			result.setResultCode(SecErrorCode.SEC_PARAM_ERROR);
		} else if (out == null || in == null) {
			Log.e(TAG, "sendCertificateVerify socket closed", "");
			result.setResultCode(SecErrorCode.SEC_NOT_CONNECTED);
		} else {
			try {
				sendNormalMessage(clientKeyExchange);
			} catch (IOException e) {
				Log.e(TAG, "send clientKeyExchange error", e.getMessage());
				e.printStackTrace();
				result.setLogMessage("send clientKeyExchange error");
				result.setResultCode(SecErrorCode.SEC_DATA_SEND_CLIENT_KEY_EXCHANGE_ERROR);
				return result;
			}
			try {
				sendNormalMessage(clientCertificate);
			} catch (IOException e) {
				Log.e(TAG, "send clientCertificate error", e.getMessage());
				e.printStackTrace();
				result.setLogMessage("send clientCertificate error");
				result.setResultCode(SecErrorCode.SEC_DATA_SEND_CLIENT_CERTIFICATE_ERROR);
				return result;
			}
			try {
				sendNormalMessage(certificateVerify);
			} catch (IOException e) {
				Log.e(TAG, "send certificateVerify error", e.getMessage());
				e.printStackTrace();
				result.setLogMessage("send certificateVerify error");
				result.setResultCode(SecErrorCode.SEC_DATA_SEND_CERTIFICATE_VERIFY_ERROR);
				return result;
			}
			try {
				NormalMessage resMessage = recvNormalMessage();
				if (resMessage == null) {
					result.setLogMessage("recv sendCertificateVerify result failed!");
					result.setResultCode(SecErrorCode.SEC_DATA_HANDSHAKE_RECV_ERROR);
				} else if (resMessage.getpData() == null) {
					result.setLogMessage("recv sendCertificateVerify result data failed!");
					result.setResultCode(SecErrorCode.SEC_DATA_HANDSHAKE_RECV_ERROR);
					result.setResult(resMessage);
				} else {
					result.setResult(resMessage);
					// On a non-error reply the code stays 0 and the result holds the server's
					// frame, whose data nfcConnect compares with its own computed server MAC.
					if (resMessage.getcType() == (byte) 0x88) {
						result.setResultCode(SecErrorCode.SEC_HANDSHAKE_ERROR_BASE + resMessage.getpData()[0]);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "sendCertificateVerify send", e.getMessage());
				e.printStackTrace();
				result.setLogMessage("recv sendCertificateVerify result exception!");
				result.setResultCode(SecErrorCode.SEC_DATA_HANDSHAKE_RECV_ERROR);
			}
		}
		return result;
	}

	/**
	 * Sends the finished frame and does not wait for a reply. It returns 0, SEC_PARAM_ERROR for a
	 * message that fails validation, SEC_NOT_CONNECTED, or a send error code.
	 */
	@Override
	public synchronized int sendClientFinished(NormalMessage clientFinished) {
		int ret;

		if (!isNormalMessageDataInLegal(clientFinished)) {
			Log.e(TAG, "sendClientFinished", "输入不合法");
			ret = SecErrorCode.SEC_PARAM_ERROR;
		} else if (out == null || in == null) {
			Log.e(TAG, "sendClientFinished socket closed", "");
			ret = SecErrorCode.SEC_NOT_CONNECTED;
		} else {
			try {
				sendNormalMessage(clientFinished);
				ret = 0;
			} catch (Exception e) {
				Log.e(TAG, "sendClientFinished send", e.getMessage());
				e.printStackTrace();
				ret = SecErrorCode.SEC_DATA_SEND_CLIENT_FINISHED_ERROR;
			}
		}
		return ret;
	}

	/**
	 * Sends inData unencrypted, using the frame type chosen by lFlag: 0 gives 0x89, 1 gives 0xA0
	 * and 2 gives 0xB0. It then reads one reply frame into the result. Any other flag returns
	 * SEC_PARAM_ERROR before anything is written, and only the first inLen bytes of inData go on
	 * the wire.
	 */
	@Override
	public synchronized NormalResult sendData(long lFlag, byte[] inData, int inLen) {
		NormalResult result = new NormalResult(0);
		if (inData == null || inData.length <= 0 || inLen <= 0) {
			Log.e(TAG, "sendData param error!", "Invalid inData");
			result.setLogMessage("sendData param error!");
			result.setResultCode(SecErrorCode.SEC_PARAM_ERROR);
		} else if (out == null || in == null) {
			Log.e(TAG, "sendData socket closed!", "socket closed");
			result.setLogMessage("sendData socket closed!");
			result.setResultCode(SecErrorCode.SEC_NOT_CONNECTED);
		} else {
			try {
				NormalMessage send = new NormalMessage();
				if (lFlag == 0) {
					send.setcType((byte) 0x89);
				} else if (lFlag == 1) {
					send.setcType((byte) 0xA0);
				} else if (lFlag == 2) {
					send.setcType((byte) 0xB0);
				} else {
					Log.e(TAG, "sendData param error!", "Invalid lFlag");
					result.setLogMessage("sendData param error!");
					result.setResultCode(SecErrorCode.SEC_PARAM_ERROR);
					return result;
				}
				send.setnLen(inLen);
				send.setpData(inData);
				sendNormalMessage(send);
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.e(TAG, "send data error", e1.getMessage());
				result.setLogMessage("send data error");
				result.setResultCode(SecErrorCode.SEC_DATA_SEND_ERROR_BASE);
				return result;
			}
			try {
				NormalMessage resMessage = recvNormalMessage();
				if (resMessage == null) {
					result.setLogMessage("recv sendData result failed!");
					result.setResultCode(SecErrorCode.SEC_DATA_HANDSHAKE_RECV_ERROR);
				} else if (resMessage.getpData() == null) {
					result.setLogMessage("recv sendData result data failed!");
					result.setResultCode(SecErrorCode.SEC_DATA_HANDSHAKE_RECV_ERROR);
					result.setResult(resMessage);
				} else {
					// Error frames of type 0x88 set the code to SEC_HANDSHAKE_ERROR_BASE plus
					// their first data byte but are still returned as the result.
					if (resMessage.getcType() == (byte) 0x88) {
						result.setResultCode(SecErrorCode.SEC_HANDSHAKE_ERROR_BASE + resMessage.getpData()[0]);
					}
					result.setResult(resMessage);
				}
			} catch (Exception e) {
				Log.e(TAG, "sendData", e.getMessage());
				e.printStackTrace();
				result.setLogMessage("send data exception!");
				result.setResultCode(SecErrorCode.SEC_DATA_HANDSHAKE_RECV_ERROR);
			}
		}
		return result;
	}

	/**
	 * A message passes only if it is non-null, nLen is positive, its data is non-empty, and nLen
	 * equals the data length. For example, nLen 128 with 128 data bytes passes, while nLen 0, or
	 * nLen 128 with 127 bytes, fails.
	 */
	private boolean isNormalMessageDataInLegal(NormalMessage msg) {
		boolean isLegal = false;
		if (msg != null && msg.getnLen() > 0 && msg.getpData().length > 0) {
			if (msg.getnLen() != msg.getpData().length) {
				Log.e(TAG, "param error",
						"NormalMessage.getnLen() = " + msg.getnLen() + "; NormalMessage.getpData().length = "
								+ msg.getpData().length);
			} else {
				// 对于client_hello类型的消息，如果数据不为32字节，仅打印提示
				if (msg.getcType() == (byte) 0x80 && (msg.getnLen() != 32 || msg.getpData().length != 32)) {
					Log.i(TAG, "param", "NormalMessage.getnLen() = " + msg.getnLen()
							+ "; NormalMessage.getpData().length = " + msg.getpData().length);
				}
				isLegal = true;
			}
		}
		return isLegal;
	}

	/**
	 * Writes the type byte, then nLen cast to short and encoded by ByteUtil, then exactly nLen
	 * body bytes, and flushes so each frame leaves at once. Lengths above 32767 change sign in the
	 * cast, for example 40000 becomes -25536, while the body still carries all 40000 bytes.
	 */
	private void sendNormalMessage(NormalMessage msg) throws IOException {
		Log.i(TAG, "sendNormalMessage", "msg type:" + msg.getcType());
		Log.i(TAG, "sendNormalMessage", "msg len:" + msg.getnLen());
		out.write(msg.getcType());
		out.write(ByteUtil.intToByteArray((short) msg.getnLen()));
		if (msg.getnLen() != 0) {
			out.write(msg.getpData(), 0, msg.getnLen());
		}
		out.flush();
	}

	/**
	 * Reads one frame. It returns null when the stream ends before the type byte or before the
	 * full body arrives. The two length bytes are parsed by ByteUtil, and the body is then read in
	 * a loop because a single read may return fewer bytes than requested.
	 */
	private NormalMessage recvNormalMessage() throws IOException {
		int len;
		byte[] data;
		byte[] typeb = new byte[1];
		byte[] lenb = new byte[2];
		NormalMessage temp;
		int status = 0x00;
		NormalMessage result = null;

		status = in.read(typeb);
		if (status != -1) {
			temp = new NormalMessage();
			temp.setcType(typeb[0]);
			Log.i(TAG, "recvNormalMessage", "msg type:" + typeb[0]);

			status = in.read(lenb);
			len = ByteUtil.parseFromByteArray(lenb);
			temp.setnLen(len);
			Log.i(TAG, "recvNormalMessage", "msg len:" + len);

			data = new byte[len];
			int offset = 0;
			int buflen = 0;
			// len holds the bytes still missing. For example, a 100-byte body read as 60 and then
			// 40 moves offset to 60 and len to 40, and the loop ends when len reaches 0.
			if (len != 0) {
				do {
					buflen = in.read(data, offset, len);
					if (buflen == -1)
						break;
					offset = offset + buflen;
					len = len - buflen;
				} while (len != 0);
			}
			// status is reset after the reads and set to 1 only for a short body, so only a
			// complete frame is returned.
			status = 0x00;
			if (len != 0) {
				status = 0x01;
				Log.e(TAG, "recvNormalMessage", "数据长度读区异常");
			} else {
				temp.setpData(data);
			}
			if (status == 0x00) {
				result = temp;
			}
		}
		return result;
	}

	/**
	 * Sends one frame of type 0x94 with an empty body and reads no reply. It requires connect to
	 * have succeeded, since out is written directly.
	 */
	@Override
	public synchronized NormalResult startPay() {
		NormalResult result = new NormalResult(0);

		NormalMessage send = new NormalMessage();
		byte[] data = new byte[0];
		send.setcType((byte) 0x94);
		send.setnLen(0);
		send.setpData(data);
		try {
			sendNormalMessage(send);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "send data error", e.getMessage());
			result.setLogMessage("send data error");
			result.setResultCode(SecErrorCode.SEC_DATA_SEND_ERROR_BASE);
		}
		return result;
	}

	/**
	 * Same as startPay but with frame type 0x95: one empty frame is sent and no reply is read.
	 */
	@Override
	public synchronized NormalResult endPay() {
		NormalResult result = new NormalResult(0);

		NormalMessage send = new NormalMessage();
		byte[] data = new byte[0];
		send.setcType((byte) 0x95);
		send.setnLen(0);
		send.setpData(data);
		try {
			sendNormalMessage(send);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "send data error", e.getMessage());
			result.setLogMessage("send data error");
			result.setResultCode(SecErrorCode.SEC_DATA_SEND_ERROR_BASE);
		}
		return result;
	}

	/**
	 * On first use, creates an empty BKS store, generates a 2048-bit RSA key pair and builds a
	 * client certificate from the Resources template. The generated public key overwrites the
	 * template's to-be-signed bytes from offset 395. Those bytes are signed with SHA1withRSA and
	 * written back into the template at offset 4, and the signature replaces the template's last
	 * bytes. The certificate is reparsed and stored with the private key. Any failure clears the
	 * store and returns SEC_FAILED; otherwise the result of init is returned.
	 */
	@Override
	public synchronized int nfcInit(long lReserved) {
		if (clientKeyStore == null) {
			try {
				clientKeyStore = KeyStore.getInstance("BKS");
				clientKeyStore.load(null, null);
				KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");
				keyPairGen.initialize(2048, new SecureRandom());
				KeyPair keyPair = keyPairGen.generateKeyPair();
				PublicKey pubKey = keyPair.getPublic();
				PrivateKey priKey = keyPair.getPrivate();

				byte[] certBuffer = Resources.getCertTemplate();
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				X509Certificate x509 = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBuffer));
				byte[] certByte = x509.getTBSCertificate();
				byte[] keyByte = pubKey.getEncoded();
				System.arraycopy(keyByte, 0, certByte, 395, keyByte.length);
				Signature cs = Signature.getInstance("SHA1withRSA");
				cs.initSign(priKey);
				cs.update(certByte);
				byte[] signByte = cs.sign();

				// The template is patched in place rather than rebuilt, so its total length never
				// changes; the final parse fails if the patched bytes do not form a valid
				// certificate.
				System.arraycopy(certByte, 0, certBuffer, 4, certByte.length);
				System.arraycopy(signByte, 0, certBuffer, certBuffer.length - signByte.length, signByte.length);
				x509 = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certBuffer));
				Certificate[] chain = new Certificate[] { x509 };
				clientKeyStore.setKeyEntry("PBOC_KEY", priKey, "111111".toCharArray(), chain);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "nfc init error", e.getMessage());
				clientKeyStore = null;
				return SecErrorCode.SEC_FAILED;
			}
		}
		return this.init(lReserved);
	}

	/**
	 * Disconnects and clears the socket factory and the key store, so the next nfcInit generates a
	 * new key pair and certificate, and init runs again through it.
	 */
	@Override
	public synchronized int nfcUnInit(long lReserved) {
		nfcDisConnect();
		socketFactory = null;
		sslSocket = null;
		clientKeyStore = null;
		return 0;
	}

	/**
	 * Runs the whole custom handshake over a new connection. The steps are: hello with suite 0x51
	 * and a 32-byte random; a chain check on the server certificate; client certificate,
	 * RSA-encrypted master secret and certificate verify; comparison of the server finished MAC;
	 * client finished; and finally derivation of SKey, MKey, Seq and tKey. Each failing step
	 * returns its own error code, and the session keys change only after the client finished frame
	 * has been sent.
	 */
	@Override
	public synchronized int nfcConnect(String gateAddr, int gatePort) {
		byte cipherSuit = (byte) 0x51;
		byte[] certSZ = null;
		byte[] clientRandom = null;
		NormalMessage clientCertificate = null;
		NormalMessage clientKeyExchange = null;
		NormalMessage certificateVerify = null;
		NormalMessage clientFinished = null;

		int ret = connect(gateAddr, gatePort);
		if (ret == 0) {
			SecureRandom random = new SecureRandom();
			clientRandom = new byte[32];
			random.nextBytes(clientRandom);
			HelloMessage clientHello = new HelloMessage(cipherSuit, clientRandom);

			NormalResult result = this.sendClientHello(clientHello);
			ret = result.getResultCode();

			if (ret != 0) {
				return ret;
			}
			NormalMessage serverHello = result.getResult();

			// randomBytes is the 32-byte client random followed by server hello data bytes 1 to
			// 32, 64 bytes in all. helloBytes is the suite byte, the client random and server
			// hello data bytes 0 to 32, so 1 + 32 + 33 = 66 bytes. The server hello data must
			// therefore be at least 33 bytes, or System.arraycopy throws.
			byte[] randomBytes = new byte[64];
			System.arraycopy(clientRandom, 0, randomBytes, 0, 32);
			System.arraycopy(serverHello.getpData(), 1, randomBytes, 32, 32);
			byte[] helloBytes = new byte[66];
			helloBytes[0] = clientHello.getcAlgSuite();
			System.arraycopy(clientRandom, 0, helloBytes, 1, 32);
			System.arraycopy(serverHello.getpData(), 0, helloBytes, 33, 33);

			NormalMessage serverCertificate = serverHello.next();
			Certificate serverX509Certificate = null;

			try {
				certSZ = serverCertificate.getpData();
				CertificateFactory cf = CertificateFactory.getInstance("X509");
				ByteArrayInputStream bin = new ByteArrayInputStream(certSZ);
				serverX509Certificate = cf.generateCertificate(bin);
				// A TrustManagerFactory initialised with a null KeyStore uses the platform's
				// default CA certificates. checkServerTrusted throws when the single-certificate
				// chain does not validate for RSA, and that throw becomes
				// SEC_SERVER_CERTIFICATE_ERROR.
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(
						new X509Certificate[] { (X509Certificate) serverX509Certificate }, "RSA");
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "nfc connect error", "parse or check server cert error");
				return SecErrorCode.SEC_SERVER_CERTIFICATE_ERROR;
			}

			clientCertificate = new NormalMessage();
			clientCertificate.setcType((byte) 0x83);
			byte[] cert = null;
			try {
				// The first alias that has a certificate is used; nfcInit stores a single entry,
				// so this is the certificate it generated.
				Enumeration<String> aliases = clientKeyStore.aliases();
				Certificate clientX509Certificate;
				String alias;
				while (aliases.hasMoreElements()) {
					alias = aliases.nextElement();
					clientX509Certificate = clientKeyStore.getCertificate(alias);

					if (clientX509Certificate != null) {
						cert = clientX509Certificate.getEncoded();
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "nfc connect error", "get client cert error");
				return SecErrorCode.SEC_DATA_SEND_CLIENT_CERTIFICATE_ERROR;
			}
			clientCertificate.setpData(cert);
			clientCertificate.setnLen(cert.length);

			clientKeyExchange = new NormalMessage();
			clientKeyExchange.setcType((byte) 0x85);

			// The 48-byte master secret is new for each connection and reaches the server only
			// inside the RSA PKCS#1 block encrypted with the server certificate's public key.
			random.nextBytes(masterSecret);
			byte[] encryptedData = null;
			try {
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.ENCRYPT_MODE, serverX509Certificate.getPublicKey());
				encryptedData = cipher.doFinal(masterSecret);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "nfc connect error", "rsa encrypt error");
				return SecErrorCode.SEC_DATA_SEND_CLIENT_KEY_EXCHANGE_ERROR;
			}
			clientKeyExchange.setpData(encryptedData);
			clientKeyExchange.setnLen(encryptedData.length);

			certificateVerify = new NormalMessage();
			certificateVerify.setcType((byte) 0x84);

			byte[] encryptData = null;
			// The certificate verify data is the SHA-1 digest of helloBytes, processed by
			// RSA/ECB/PKCS1Padding in encrypt mode with the client private key. The key password
			// must match the one nfcInit stored the entry with.
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
				messageDigest.update(helloBytes);
				byte[] sha1Bytes = messageDigest.digest();

				Enumeration<String> aliases = clientKeyStore.aliases();
				PrivateKey clientKey;
				String alias;
				while (aliases.hasMoreElements()) {
					alias = aliases.nextElement();
					clientKey = (PrivateKey) clientKeyStore.getKey(alias, "111111".toCharArray());

					if (clientKey != null) {
						Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
						cipher.init(Cipher.ENCRYPT_MODE, clientKey);
						encryptData = cipher.doFinal(sha1Bytes);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "nfc connect error", "calc certVerify error");
				return SecErrorCode.SEC_DATA_SEND_CERTIFICATE_VERIFY_ERROR;
			}
			certificateVerify.setpData(encryptData);
			certificateVerify.setnLen(encryptData.length);

			// The server's reply to these three frames carries the server finished MAC that is
			// checked below.
			result = this.sendCertificateVerify(clientKeyExchange, clientCertificate, certificateVerify);
			ret = result.getResultCode();

			if (ret != 0) {
				return ret;
			}

			// 校验服务器finished
			byte[] serverMAC = result.getResult().getpData();
			// Each certificate's hashed span is read from its DER bytes: a two-byte length at
			// offset 6 and then that many bytes plus 4, taken from offset 4. For example, if bytes
			// 6 and 7 parse to 600, the 604 bytes at offsets 4 to 607 are hashed with SHA-1.
			byte[] scLenByte = new byte[2];
			System.arraycopy(serverCertificate.getpData(), 6, scLenByte, 0, 2);

			short scLen = (short) ByteUtil.parseFromByteArray(scLenByte);
			byte[] scByte = new byte[scLen + 4];
			System.arraycopy(serverCertificate.getpData(), 4, scByte, 0, scLen + 4);

			byte[] ccLenByte = new byte[2];
			System.arraycopy(clientCertificate.getpData(), 6, ccLenByte, 0, 2);
			short ccLen = (short) ByteUtil.parseFromByteArray(ccLenByte);
			byte[] ccByte = new byte[ccLen + 4];
			System.arraycopy(clientCertificate.getpData(), 4, ccByte, 0, ccLen + 4);

			MessageDigest sha1;
			byte[] scHashByte = null;
			byte[] ccHashByte = null;
			try {
				sha1 = MessageDigest.getInstance("SHA1");
				sha1.update(scByte);
				scHashByte = sha1.digest();
				sha1.reset();

				sha1.update(ccByte);
				ccHashByte = sha1.digest();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				Log.e(TAG, "nfc connect error", "verify serverFinished:calc SHA1 error");
				return SecErrorCode.SEC_HANDSHAKE_ERROR_BASE;
			}

			byte[] clientAlgSuite = new byte[1];
			clientAlgSuite[0] = clientHello.getcAlgSuite();
			// The order of the pieces (hello bytes, server certificate hash, client certificate
			// hash, verify data, key exchange data) fixes the handshake digest, so it must match
			// the order the server hashes them in.
			byte[] handshakeMessages = ByteUtil.addBytes(helloBytes, scHashByte, ccHashByte,
					certificateVerify.getpData(), clientKeyExchange.getpData());
			byte[] calcMAC;
			byte[] clientMAC;
			// Both finished values are HMAC-SHA1 values keyed by the master secret over the same
			// handshake digest. The only difference is the label in front of it, SERVER or CLIENT,
			// so each side's value differs while being derivable by both.
			try {
				sha1 = MessageDigest.getInstance("SHA1");
				sha1.update(handshakeMessages);
				byte[] handshakeHashByte = sha1.digest();
				Mac mac = Mac.getInstance("HmacSHA1");
				SecretKeySpec sks = new SecretKeySpec(masterSecret, "HmacSHA1");
				mac.init(sks);
				calcMAC = mac.doFinal(ByteUtil.addBytes("SERVER".getBytes(), handshakeHashByte));

				mac.reset();
				mac.init(sks);
				clientMAC = mac.doFinal(ByteUtil.addBytes("CLIENT".getBytes(), handshakeHashByte));
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "nfc connect error", "verify serverFinished:calc HMAC error");
				return SecErrorCode.SEC_HANDSHAKE_ERROR_BASE;
			}

			// A mismatch returns before the client finished frame is sent, so no session keys are
			// derived for this connection.
			if (!Arrays.equals(calcMAC, serverMAC)) {
				Log.e(TAG, "nfc connect error", "verify serverFinished:bad HMAC value");
				return SecErrorCode.SEC_HANDSHAKE_ERROR_BASE;
			}

			clientFinished = new NormalMessage();
			clientFinished.setcType((byte) 0x87);
			clientFinished.setpData(clientMAC);
			clientFinished.setnLen(clientMAC.length);
			ret = this.sendClientFinished(clientFinished);

			if (ret != 0) {
				return ret;
			}

			// The session keys come from a single 20-byte HMAC-SHA1 over "KEY" followed by
			// randomBytes. SKey takes output bytes 0 to 15 and MKey takes bytes 4 to 19. Seq takes
			// client random bytes 0 to 7 and server hello data bytes 1 to 8, and tKey is SKey
			// followed by SKey bytes 0 to 7.
			byte[] keyBuffer = null;
			try {
				Mac mac = Mac.getInstance("HmacSHA1");
				SecretKeySpec sks = new SecretKeySpec(masterSecret, "HmacSHA1");
				mac.init(sks);
				keyBuffer = mac.doFinal(ByteUtil.addBytes("KEY".getBytes(), randomBytes));
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "nfc connect error", "derive session keys:calc HMAC error");
				return SecErrorCode.SEC_HANDSHAKE_ERROR_BASE;
			}
			System.arraycopy(keyBuffer, 0, SKey, 0, 16);
			System.arraycopy(keyBuffer, 4, MKey, 0, 16);
			System.arraycopy(randomBytes, 0, Seq, 0, 8);
			System.arraycopy(randomBytes, 32, Seq, 8, 8);

			System.arraycopy(SKey, 0, tKey, 0, 16);
			System.arraycopy(SKey, 0, tKey, 16, 8);
		}
		return ret;
	}

	/**
	 * Only closes the connection; SKey, MKey, Seq and tKey keep their values until the next
	 * nfcConnect overwrites them.
	 */
	@Override
	public synchronized int nfcDisConnect() {
		return disConnected();
	}

	/**
	 * Sends a protected payload and returns the decrypted reply. The first inLen bytes are
	 * encrypted and MACed by dataEnc and framed as type 0x90, 0xA1 or 0xB1 for lFlag 0, 1 or 2.
	 * One reply frame is read, and its data is verified and decrypted by dataDec. Every failure is
	 * thrown as TrustMoreException; the local result only carries codes and messages internally
	 * and is never returned.
	 */
	@Override
	public synchronized byte[] nfcSendData(long lFlag, byte[] inData, int inLen) throws Exception {
		byte[] resultData = null;
		NormalResult result = new NormalResult(0);

		// the inData、inLen validation
		if (inData == null || inData.length <= 0 || inLen <= 0) {
			Log.e(TAG, "sendData param error!", "Invalid inData");
			result.setLogMessage("sendData param error!");
			result.setResultCode(SecErrorCode.SEC_PARAM_ERROR);

			throw new TrustMoreException("Param invalid! Invalid inData");
		}
		if (inLen > inData.length) {
			Log.e(TAG, "sendData param error!", "inLen is too big");
			result.setLogMessage("sendData param error!");
			result.setResultCode(SecErrorCode.SEC_PARAM_ERROR);

			throw new TrustMoreException("Param invalid! inLen is too big");
		}

		// get the original data
		byte[] orgData = new byte[inLen];
		System.arraycopy(inData, 0, orgData, 0, inLen);

		// encrypt the original data
		byte[] encryptedData = null;
		// Encryption happens before the socket check and advances Seq, so Seq moves on even when
		// the method then throws because the socket is closed.
		if (lFlag == 0 || lFlag == 1) {
			encryptedData = dataEnc(orgData);
		} else if (lFlag == 2) {
			encryptedData = dataEnc(orgData);
		} else {
			Log.e(TAG, "sendData param error!", "Invalid lFlag");
			result.setLogMessage("sendData param error!");
			result.setResultCode(SecErrorCode.SEC_PARAM_ERROR);
			
			throw new TrustMoreException("Param invalid! Invalid lFlag");
		}

		// check the socket
		if (out == null || in == null) {
			Log.e(TAG, "sendData socket closed!", "Socket closed!");
			result.setLogMessage("sendData socket closed!");
			result.setResultCode(SecErrorCode.SEC_NOT_CONNECTED);
			
			throw new TrustMoreException("Socket closed!");
		} else {
			try {
				NormalMessage send = new NormalMessage();

				if (lFlag == 0) {
					send.setcType((byte) 0x90);
					send.setnLen(encryptedData.length);
					send.setpData(encryptedData);
				} else if (lFlag == 1) {
					send.setcType((byte) 0xA1);
					send.setnLen(encryptedData.length);
					send.setpData(encryptedData);
				} else if (lFlag == 2) {
					send.setcType((byte) 0xB1);
					send.setnLen(encryptedData.length);
					send.setpData(encryptedData);
				} else {
					Log.e(TAG, "sendData param error!", "Invalid lFlag");
					result.setLogMessage("sendData param error!");
					result.setResultCode(SecErrorCode.SEC_PARAM_ERROR);
					
					throw new TrustMoreException("Param invalid! Invalid lFlag");
				}

				// send the NormalMessage
				sendNormalMessage(send);
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.e(TAG, "send data error", e1.getMessage());
				result.setLogMessage("send data error");
				result.setResultCode(SecErrorCode.SEC_DATA_SEND_ERROR_BASE);
				
				throw new TrustMoreException(e1.getMessage());
			}

			// recv the response from server
			try {
				NormalMessage resMessage = recvNormalMessage();
				if (resMessage == null) {
					Log.e(TAG, "recvMessage error!", "Recv result failed!");
					result.setLogMessage("recv sendData result failed!");
					result.setResultCode(SecErrorCode.SEC_DATA_HANDSHAKE_RECV_ERROR);
					
					throw new TrustMoreException("Recv result failed!");
				} else if (resMessage.getpData() == null) {
					Log.e(TAG, "recvMessage error!", "Recv result data failed!");
					result.setLogMessage("recv sendData result data failed!");
					result.setResultCode(SecErrorCode.SEC_DATA_HANDSHAKE_RECV_ERROR);
					result.setResult(resMessage);
					
					throw new TrustMoreException("Recv result data failed!");
				} else {
					if (resMessage.getcType() == (byte) 0x88) {
						Log.e(TAG, "recvMessage error!", "Error message received!");
						result.setResultCode(SecErrorCode.SEC_HANDSHAKE_ERROR_BASE + resMessage.getpData()[0]);
						
						throw new TrustMoreException("Error message received! error code = " 
								+ (SecErrorCode.SEC_HANDSHAKE_ERROR_BASE + resMessage.getpData()[0]) + ".");
					}
					result.setResult(resMessage);
				}
			} catch (Exception e) {
				Log.e(TAG, "sendData", e.getMessage());
				e.printStackTrace();
				result.setLogMessage("send data exception!");
				result.setResultCode(SecErrorCode.SEC_DATA_HANDSHAKE_RECV_ERROR);
				
				throw new TrustMoreException(e.getMessage());
			}
		}

		// decrypt the response data
		if (lFlag == 0 || lFlag == 1) {
			byte[] msg = result.getResult().getpData();
			resultData = dataDec(msg);
		} else if (lFlag == 2) {
			byte[] msg = result.getResult().getpData();
			resultData = dataDec(msg);
		} else {
			Log.e(TAG, "sendData param error!", "Invalid lFlag");
			result.setLogMessage("sendData param error!");
			result.setResultCode(SecErrorCode.SEC_PARAM_ERROR);
			
			throw new TrustMoreException("Param invalid! Invalid lFlag");
		}
		
		return resultData;
	}

	/**
	 * Acquire the MAC value
	 * 
	 * @param data
	 *            the data to be MACed, a multiple of 8 bytes length. All
	 *            blocks but the last are chained with single DES in CBC mode,
	 *            the last block is encrypted with triple DES.
	 * @return the MAC value, or null on failure
	 */
	private byte[] getMac(byte[] data) {
		// make the desKey[] which will be used in the following calculation
		byte[] desKey1 = new byte[8];
		// The triple-DES key is MKey bytes 0 to 7, then bytes 8 to 15, then bytes 0 to 7 again;
		// the single-DES steps use only the first 8 bytes, and the IV starts at all zeros.
		byte[] desKey2 = new byte[8];
		byte[] desKey3 = new byte[8];
		System.arraycopy(MKey, 0, desKey1, 0, 8);
		System.arraycopy(MKey, 8, desKey2, 0, 8);
		System.arraycopy(MKey, 0, desKey3, 0, 8);
		byte[] desKey = ByteUtil.addBytes(desKey1, desKey2, desKey3);

		// declare the IV which will be used in the following calculation
		// and we must initialize the IV to 0 at first
		byte[] iv = new byte[8];

		// get the MAC value
		byte[] mac = null;
		// All blocks except the last go through the loop, so the data must be a multiple of 8
		// bytes and at least 8 long. For example, 32 bytes give macLen 3: blocks 0 to 2 are
		// chained with DES and block 3 goes to triple DES. Any exception leaves mac null, which
		// dataDec's comparison then rejects.
		try {
			// Obtain the mac
			int macLen = data.length / 8 - 1;
			byte[] beforeMac2 = new byte[8];
			for (int i = 0; i < macLen; i++) {
				byte[] beforeMac1 = new byte[8];
				System.arraycopy(data, i * 8, beforeMac1, 0, 8);

				// Each block after the first uses the previous DES output as its IV, which chains
				// the blocks as CBC would.
				if (i != 0) {
					iv = beforeMac2;
				}

				Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
				SecretKey key = new SecretKeySpec(desKey1, "DES");
				IvParameterSpec desiv = new IvParameterSpec(iv);
				cipher.init(Cipher.ENCRYPT_MODE, key, desiv);
				beforeMac2 = cipher.doFinal(beforeMac1);
			}

			// get the last part
			byte[] beforeMac3 = new byte[8];
			System.arraycopy(data, macLen * 8, beforeMac3, 0, 8);

			// The last block is encrypted with triple DES using the last DES output as IV, or the
			// zero IV when the data is exactly 8 bytes; the 8-byte result is the MAC.
			Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
			SecretKey key = new SecretKeySpec(desKey, "DESede");
			IvParameterSpec desiv = new IvParameterSpec(beforeMac2);
			cipher.init(Cipher.ENCRYPT_MODE, key, desiv);
			mac = cipher.doFinal(beforeMac3);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mac;
	}

	/**
	 * encrypt the original data. The inData the original data.
	 * 
	 * @param inData
	 * @throws Exception
	 */
	private byte[] dataEnc(byte[] inData) throws Exception {
		// The plaintext gets a length prefix, which dataDec reads back from its first two bytes,
		// and is then padded with 0x80 and zeros to a multiple of 8. At least one padding byte is
		// always added. For example, 10 input bytes make 12, padded to 16; 14 input bytes make 16,
		// which becomes 24 because a full extra block is added.
		byte[] plain = ByteUtil.addBytes(ByteUtil.intToByteArray((short) inData.length), inData);
		int rem = plain.length % 8;
		int paddedLen = plain.length;
		if (rem == 0) {
			paddedLen = paddedLen + 8;
		} else {
			paddedLen = paddedLen + 8 - rem;
		}

		byte[] padded = null; // the padded data
		for (int n = 0; n < (paddedLen - plain.length); n++) {
			if (n == 0) {
				padded = ByteUtil.addBytes(plain, new byte[] { (byte) 0x80 });
			} else {
				padded = ByteUtil.addBytes(padded, new byte[1]);
			}
		}

		// ECB mode with NoPadding relies on the manual padding above to make the length a multiple
		// of 8.
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		SecretKey desKey = new SecretKeySpec(tKey, "DESede");
		cipher.init(Cipher.ENCRYPT_MODE, desKey);
		byte[] encryptedData = cipher.doFinal(padded);

		// The MAC input is Seq, then the ciphertext, then one padding block starting with 0x80, so
		// its length is always a multiple of 8. The 8-byte MAC is appended after the ciphertext.
		byte[] dataMac = getMac(ByteUtil.addBytes(Seq, encryptedData, new byte[] { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0 }));
		byte[] msg = ByteUtil.addBytes(encryptedData, dataMac);
		// Seq is replaced only after the MAC is computed, so each message is MACed with the value
		// both sides held before it.
		Seq = ByteUtil.arrayPlus(Seq);

		return msg;
	}

	/**
	 * decrypt the data.
	 * 
	 * @param inData
	 * @throws Exception
	 */
	private byte[] dataDec(byte[] inData) throws Exception {
		// The last 8 bytes are the MAC and the rest is ciphertext, so the input must be at least 8
		// bytes. The MAC is recomputed with the current Seq, exactly as dataEnc does, and compared
		// before any decryption.
		byte[] msgEncData = new byte[inData.length - 8];
		byte[] msgMac = new byte[8];
		System.arraycopy(inData, 0, msgEncData, 0, inData.length - 8);
		System.arraycopy(inData, inData.length - 8, msgMac, 0, 8);

		// verify the mac
		byte[] calcMac = getMac(ByteUtil.addBytes(Seq, msgEncData, new byte[] { (byte) 0x80, 0, 0, 0, 0, 0, 0, 0 }));
		if (Arrays.equals(calcMac, msgMac)) {
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			SecretKey desKey = new SecretKeySpec(tKey, "DESede");
			cipher.init(Cipher.DECRYPT_MODE, desKey);
			byte[] plainData = cipher.doFinal(msgEncData);

			// The first two bytes give the payload length, and the padding after it is dropped.
			// For example, a 16-byte block with prefix 10 yields bytes 2 to 11. Seq advances only
			// on success; a bad MAC throws and leaves it unchanged.
			int plainLen = ByteUtil.parseFromByteArray(plainData);
			byte[] resultData = new byte[plainLen];
			System.arraycopy(plainData, 2, resultData, 0, plainLen);
			Seq = ByteUtil.arrayPlus(Seq);

			return resultData;
		} else {
			Log.e(TAG, "send data error", "Bad data MAC!");
			throw new TrustMoreException("Bad data MAC!");
		}
	}
	
	/**
	 * encrypt data handler. The orgData: TLV format.
	 * 
	 * @param orgData
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	private byte[] dataEncHandler(byte[] orgData) throws Exception {
		// Rewrites a tag-length-value buffer. An optional tag 1 field, which then requires a tag 2
		// field after it, is copied unchanged. A tag 3 field must follow, and its value is
		// replaced by the dataEnc output with a new length field. Every length must be nonzero,
		// and a missing tag, length or value throws TrustMoreException.
		ByteArrayInputStream is = new ByteArrayInputStream(orgData);
		ByteArrayOutputStream os = new ByteArrayOutputStream(4);
		
		byte bTag, bLen[] = new byte[2], bValue[];
		int nLen;
		byte[] encData;
		
		bTag = (byte) is.read();
		if (bTag == -1) {
			Log.e(TAG, "sendData error!", "Invalid inData format");
			throw new TrustMoreException("Invalid inData format");
		}
		// The tag 1 and tag 2 fields are copied with their original length bytes, so only the tag
		// 3 field changes size in the output.
		if (bTag == 1) {
			os.write(bTag);
			if (is.read(bLen) == -1) {
				Log.e(TAG, "sendData error!", "Invalid inData format");
				throw new TrustMoreException("Invalid inData format");
			}
			os.write(bLen);
			nLen = ByteUtil.parseFromByteArray(bLen);
			if (nLen == 0) {
				Log.e(TAG, "sendData error!", "Invalid inData format");
				throw new TrustMoreException("Invalid inData format");
			}
			bValue = new byte[nLen];
			if (is.read(bValue) == -1) {
				Log.e(TAG, "sendData error!", "Invalid inData format");
				throw new TrustMoreException("Invalid inData format");
			}
			os.write(bValue);

			bTag = (byte) is.read();
			if (bTag != 2) {
				Log.e(TAG, "sendData error!", "Invalid inData format");
				throw new TrustMoreException("Invalid inData format");
			}
			os.write(bTag);
			if (is.read(bLen) == -1) {
				Log.e(TAG, "sendData error!", "Invalid inData format");
				throw new TrustMoreException("Invalid inData format");
			}
			os.write(bLen);
			nLen = ByteUtil.parseFromByteArray(bLen);
			if (nLen == 0) {
				Log.e(TAG, "sendData error!", "Invalid inData format");
				throw new TrustMoreException("Invalid inData format");
			}
			bValue = new byte[nLen];
			if (is.read(bValue) == -1) {
				Log.e(TAG, "sendData error!", "Invalid inData format");
				throw new TrustMoreException("Invalid inData format");
			}
			os.write(bValue);

			bTag = (byte) is.read();
		}

		// Tag 3 is required whether or not the tag 1 and tag 2 fields were present; its original
		// length is not copied because it is replaced below.
		if (bTag != 3) {
			Log.e(TAG, "sendData error!", "Invalid inData format");
			throw new TrustMoreException("Invalid inData format");
		}
		os.write(bTag);
		if (is.read(bLen) == -1) {
			Log.e(TAG, "sendData error!", "Invalid inData format");
			throw new TrustMoreException("Invalid inData format");
		}
		nLen = ByteUtil.parseFromByteArray(bLen);
		if (nLen == 0) {
			Log.e(TAG, "sendData error!", "Invalid inData format");
			throw new TrustMoreException("Invalid inData format");
		}
		bValue = new byte[nLen];
		if (is.read(bValue) == -1) {
			Log.e(TAG, "sendData error!", "Invalid inData format");
			throw new TrustMoreException("Invalid inData format");
		}

		// Encrypting the value advances Seq, like any other dataEnc call.
		encData = dataEnc(bValue);
		bLen = ByteUtil.intToByteArray((short)encData.length);
		os.write(bLen);
		os.write(encData);

		return os.toByteArray();
	}
}
