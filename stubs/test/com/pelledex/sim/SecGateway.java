package com.pelledex.sim;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Stand-in: the secure-channel gateway, a small local TLS server speaking the channel's protocol:
 * the one-byte preamble, type(1) length(2) data framing, the handshake (ServerHello and certificate,
 * key exchange, client certificate and its verify, ServerFinished, ClientFinished), the session keys
 * and the record layer (3DES-ECB, ISO 9797-1 MAC with a 16-byte sequence number). It answers each
 * request with "ACK:" and the request; startPay and endPay are kept in {@link #signals}. For tests,
 * {@link #failNext} makes it answer the next message with error type 0x88, {@link #badMacNext} spoils
 * the MAC of the next encrypted reply. Its key and certificate are those of stubs/data/trade/server.p12.
 */
public class SecGateway {
    public final List<Integer> signals = new CopyOnWriteArrayList<>();
    public volatile Integer failNext;
    public volatile boolean badMacNext;
    private final SSLServerSocket server;
    private final PrivateKey key;
    private final X509Certificate cert;

    public SecGateway() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = SecGateway.class.getResourceAsStream("/trade/server.p12")) {
            ks.load(in, "111111".toCharArray());
        }
        key = (PrivateKey) ks.getKey("trade", "111111".toCharArray());
        cert = (X509Certificate) ks.getCertificate("trade");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "111111".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ssl.getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        server.setEnabledProtocols(new String[] {"TLSv1", "TLSv1.2"});
        Thread t = new Thread(this::accept, "sec-gateway");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                new Thread(() -> session(s), "sec-gateway-session").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    private static byte[] sha1(byte[] b) throws Exception {
        return MessageDigest.getInstance("SHA1").digest(b);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac m = Mac.getInstance("HmacSHA1");
        m.init(new SecretKeySpec(key, "HmacSHA1"));
        return m.doFinal(data);
    }

    /** The DER certificate's to-be-signed part, as the channel hashes it. */
    private static byte[] tbs(byte[] der) {
        int len = (der[6] & 0xFF) << 8 | (der[7] & 0xFF);
        return Arrays.copyOfRange(der, 4, 8 + len);
    }

    /** One message, written at once (one TLS record), as the gateway sends it. */
    private static void write(OutputStream out, int type, byte[] data) throws IOException {
        out.write(cat(new byte[] {(byte) type, (byte) (data.length >> 8), (byte) data.length}, data));
        out.flush();
    }

    /** Per-connection state: keys and sequence number of the record layer. */
    private class Session {
        byte[] helloBytes, serverRandom, clientRandom, master, keyExchange, verify, clientTbs, tKey, mKey, seq;
        PublicKey clientKey;

        byte[] mac(byte[] data) throws Exception {
            byte[] k1 = Arrays.copyOfRange(mKey, 0, 8);
            byte[] chain = new byte[8];
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k1, "DES"));
            int blocks = data.length / 8;
            for (int i = 0; i < blocks - 1; i++) {
                byte[] x = Arrays.copyOfRange(data, i * 8, i * 8 + 8);
                for (int j = 0; j < 8; j++) x[j] ^= chain[j];
                chain = des.doFinal(x);
            }
            Cipher tdes = Cipher.getInstance("DESede/CBC/NoPadding");
            tdes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cat(k1, Arrays.copyOfRange(mKey, 8, 16), k1), "DESede"),
                    new IvParameterSpec(chain));
            return tdes.doFinal(Arrays.copyOfRange(data, (blocks - 1) * 8, blocks * 8));
        }

        void next() {
            for (int i = seq.length - 1; i >= 0 && ++seq[i] == 0; i--) ;
        }

        byte[] open(byte[] body) throws Exception {
            byte[] c = Arrays.copyOf(body, body.length - 8);
            if (!Arrays.equals(mac(cat(seq, c, new byte[] {(byte) 0x80, 0, 0, 0, 0, 0, 0, 0})), Arrays.copyOfRange(body, body.length - 8, body.length)))
                throw new SecurityException("bad MAC");
            Cipher tdes = Cipher.getInstance("DESede/ECB/NoPadding");
            tdes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(tKey, "DESede"));
            byte[] p = tdes.doFinal(c);
            next();
            return Arrays.copyOfRange(p, 2, 2 + ((p[0] & 0xFF) << 8 | (p[1] & 0xFF)));
        }

        byte[] seal(byte[] data) throws Exception {
            byte[] plain = cat(new byte[] {(byte) (data.length >> 8), (byte) data.length}, data);
            byte[] padded = Arrays.copyOf(plain, (plain.length / 8 + 1) * 8);
            padded[plain.length] = (byte) 0x80;
            Cipher tdes = Cipher.getInstance("DESede/ECB/NoPadding");
            tdes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tKey, "DESede"));
            byte[] c = tdes.doFinal(padded);
            byte[] m = mac(cat(seq, c, new byte[] {(byte) 0x80, 0, 0, 0, 0, 0, 0, 0}));
            if (badMacNext) {
                badMacNext = false;
                m[0] ^= 1;
            }
            next();
            return cat(c, m);
        }
    }

    private void session(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            if (in.read() != 0x42) return;
            out.write(0x00);
            out.flush();
            Session st = new Session();
            while (true) {
                int type = in.read();
                if (type < 0) return;
                byte[] data = new byte[in.readUnsignedShort()];
                in.readFully(data);
                Integer fail = failNext;
                if (fail != null && type != 0x87 && type != 0x94 && type != 0x95 && type != 0x85 && type != 0x83) {
                    failNext = null;
                    write(out, 0x88, new byte[] {fail.byteValue()});
                    continue;
                }
                switch (type) {
                    case 0x80: // ClientHello: suite, client random
                        st.clientRandom = Arrays.copyOfRange(data, 1, 33);
                        st.serverRandom = new byte[32];
                        new SecureRandom().nextBytes(st.serverRandom);
                        byte[] serverHello = cat(new byte[] {data[0]}, st.serverRandom);
                        st.helloBytes = cat(new byte[] {data[0]}, st.clientRandom, serverHello);
                        write(out, 0x81, serverHello);
                        write(out, 0x82, cert.getEncoded());
                        break;
                    case 0x85: // ClientKeyExchange: the master secret under the gateway's key
                        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        rsa.init(Cipher.DECRYPT_MODE, key);
                        st.master = rsa.doFinal(data);
                        st.keyExchange = data;
                        break;
                    case 0x83: // ClientCertificate
                        st.clientKey = CertificateFactory.getInstance("X.509")
                                .generateCertificate(new java.io.ByteArrayInputStream(data)).getPublicKey();
                        st.clientTbs = tbs(data);
                        break;
                    case 0x84: { // CertificateVerify: SHA1 of the hellos under the client's private key
                        Cipher v = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                        v.init(Cipher.DECRYPT_MODE, st.clientKey);
                        if (!Arrays.equals(v.doFinal(data), sha1(st.helloBytes))) {
                            write(out, 0x88, new byte[] {4});
                            break;
                        }
                        st.verify = data;
                        byte[] hs = sha1(cat(st.helloBytes, sha1(tbs(cert.getEncoded())), sha1(st.clientTbs), st.verify, st.keyExchange));
                        write(out, 0x86, hmac(st.master, cat("SERVER".getBytes(), hs)));
                        byte[] k = hmac(st.master, cat("KEY".getBytes(), st.clientRandom, st.serverRandom));
                        byte[] sKey = Arrays.copyOfRange(k, 0, 16);
                        st.mKey = Arrays.copyOfRange(k, 4, 20);
                        st.tKey = cat(sKey, Arrays.copyOf(sKey, 8));
                        st.seq = cat(Arrays.copyOf(st.clientRandom, 8), Arrays.copyOf(st.serverRandom, 8));
                        break;
                    }
                    case 0x87: // ClientFinished: no answer
                        break;
                    case 0x90:
                    case 0xA1:
                    case 0xB1: {
                        byte[] request;
                        try {
                            request = st.open(data);
                        } catch (SecurityException e) {
                            write(out, 0x88, new byte[] {0x30});
                            break;
                        }
                        write(out, type + 1, st.seal(cat("ACK:".getBytes(), request)));
                        break;
                    }
                    case 0x89:
                    case 0xA0:
                    case 0xB0:
                        write(out, type + 1, cat("ACK:".getBytes(), data));
                        break;
                    case 0x94:
                    case 0x95:
                        signals.add(type);
                        break;
                    default:
                        write(out, 0x88, new byte[] {0x7F});
                }
            }
        } catch (Exception e) {
            // the connection ends with the client
        }
    }
}
