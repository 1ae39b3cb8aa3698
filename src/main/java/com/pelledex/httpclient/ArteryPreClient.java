/*
 * Sends trade back-end requests and returns the reply as a map. The four public operations only
 * choose a message type and delegate to request, which builds the envelope, posts it, reads the
 * body and checks that result is numeric. The one process-wide instance holds the SSL context that
 * setClientCert installs; until that succeeds, HTTPS connections use the platform's default trust.
 * Missing address, network, HTTP-status and reply-format failures all return a map built by error
 * instead of throwing.
 */
package com.pelledex.httpclient;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * 交易后台客户端。每个请求以 JSON 报文（msgType、msgVersion、pre、parames）POST 到后台，
 * 后台地址由系统属性 hft.trade 设置；应答为 JSON，result 为 Integer，失败时带 resultDesc。
 */
public class ArteryPreClient implements ArteryPreDef {
	private static final String MSG_VERSION = "1.0";
	private static final int TIMEOUT = 30000;
	private static ArteryPreClient mInstance;
	/**
	 * Null until setClientCert succeeds; request applies it only to HTTPS connections, so a plain
	 * HTTP address ignores it.
	 */
	private SSLContext mSslContext;
	private final Gson mGson = new Gson();

	public static synchronized ArteryPreClient getInstance() {
		if (mInstance == null)
			mInstance = new ArteryPreClient();
		return mInstance;
	}

	/**
	 * 载入后台证书（BKS 信任库），HTTPS 只信任其中的证书
	 */
	public int setClientCert(InputStream ins, int nMode) {
		// Returns 0 on success; any failure while loading the store or building the context leaves
		// the previous context in place and returns ERROR_HTTP_INIT.
		try {
			KeyStore trustStore = KeyStore.getInstance("BKS");
			trustStore.load(ins, "111111".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trustStore);
			SSLContext context = SSLContext.getInstance("TLS");
			// No key managers are given, so the client presents no certificate of its own; only
			// the trust side is configured.
			context.init(null, tmf.getTrustManagers(), null);
			mSslContext = context;
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			return ERROR_HTTP_INIT;
		}
	}

	public Map<String, Object> applyOrder(Map<String, Object> parames, Map<String, Object> preField) {
		return request("applyOrder", parames, preField);
	}

	public Map<String, Object> payInit(Map<String, Object> parames, Map<String, Object> preField) {
		return request("payInit", parames, preField);
	}

	public Map<String, Object> queryPayStatus(Map<String, Object> parames, Map<String, Object> preField) {
		return request("queryPayStatus", parames, preField);
	}

	public Map<String, Object> merchantDo(Map<String, Object> parames, Map<String, Object> preField) {
		return request("merchantDo", parames, preField);
	}

	/**
	 * Gives local failures the same result and resultDesc shape that a back-end failure reply has,
	 * so callers read both the same way.
	 */
	private static Map<String, Object> error(int nCode, String szDesc) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put(FIELD_result, nCode);
		map.put(FIELD_resultDesc, szDesc);
		return map;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> request(String szMsgType, Map<String, Object> parames, Map<String, Object> preField) {
		// Read on every call, so the address can change at runtime; a missing or empty value fails
		// before any network access.
		String szAddress = System.getProperty("hft.trade");
		if (szAddress == null || szAddress.isEmpty())
			return error(ERROR_HTTP_INIT, "http服务初始化失败");
		// e.g. applyOrder sends msgType "applyOrder" and msgVersion "1.0", with the caller's two
		// maps placed under pre and parames unchanged.
		Map<String, Object> msg = new HashMap<String, Object>();
		msg.put(FIELD_msgType, szMsgType);
		msg.put(FIELD_msgVersion, MSG_VERSION);
		msg.put("pre", preField);
		msg.put("parames", parames);
		String szBody;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(szAddress).openConnection();
			if (conn instanceof HttpsURLConnection && mSslContext != null)
				((HttpsURLConnection) conn).setSSLSocketFactory(mSslContext.getSocketFactory());
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(mGson.toJson(msg).getBytes("UTF-8"));
			out.close();
			// Any status other than 200 is reported as ERROR_HTTP_ERROR without reading the body,
			// e.g. a 500 gives "http服务错误:500".
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return error(ERROR_HTTP_ERROR, "http服务错误:" + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			// Collects the whole body in 1 KB chunks and decodes it once at the end, so a
			// multi-byte UTF-8 character split across two chunks still decodes correctly.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0)
				bos.write(buf, 0, n);
			in.close();
			conn.disconnect();
			szBody = bos.toString("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return error(ERROR_HTTP_ERROR, "网络连接失败，请检查网络");
		}
		try {
			// Gson reads JSON numbers in an untyped map as Double, and an empty body gives null,
			// which the next line treats as a missing result.
			Map<String, Object> map = mGson.fromJson(szBody, HashMap.class);
			Object result = map == null ? null : map.get(FIELD_result);
			if (!(result instanceof Number))
				return error(ERROR_HTTP_FORMAT_ERROR, "Http返回值格式错误");
			// Replaces the Double with an Integer so callers can compare result as an int, e.g.
			// 0.0 becomes 0; all other fields stay as Gson parsed them.
			map.put(FIELD_result, ((Number) result).intValue());
			return map;
		} catch (JsonSyntaxException e) {
			return error(ERROR_HTTP_FORMAT_ERROR, "Http返回值格式错误");
		}
	}
}
