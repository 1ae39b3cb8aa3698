/*
 * Loads the certificate template from this class's package into one byte array.
 */
package com.elrelia.sec.channel.bean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 客户端证书模板（DER）：证书与 TBS 均为两字节长度，TBS 偏移 395 处为 RSA-2048 公钥，末尾 256 字节为签名
 */
public class Resources {
	public static byte[] getCertTemplate() {
		try (InputStream in = Resources.class.getResourceAsStream("cert_template.der")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			// Copies in 1 KB chunks until read reports the end of the stream.
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toByteArray();
		} catch (IOException e) {
			// I/O failure becomes an unchecked exception, so callers need no checked handling.
			throw new IllegalStateException(e);
		}
	}
}
