/*
 * Robolectric test of the secure channel client against a local SecGateway. It covers plain
 * connect with echoed data and pay signals, and the NFC handshake with encrypted data for each
 * flag. It also checks the error codes for an untrusted gateway, a failed handshake, a bad reply
 * MAC and no network. setUp and tearDown set and clear the trust properties and move the Conscrypt
 * provider, so each test starts from the same state.
 */
package com.elrelia.sec.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.elrelia.sec.channel.bean.SecErrorCode;
import com.elrelia.sec.channel.util.TrustMoreException;
import com.pelledex.sim.SecGateway;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.Provider;
import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class CTSGSecChannelImplTest {
    private SecGateway gateway;
    private CTSGSecChannelImpl channel;

    /**
     * Null when Conscrypt is not installed; then neither setUp nor tearDown moves providers.
     */
    private Provider conscrypt;

    /**
     * The host's part: the client checks the gateway against the platform's trust store, here the JVM's own
     * TLS (SunJSSE) with the gateway's certificate as javax.net.ssl.trustStore; Robolectric puts Conscrypt
     * first, so it goes last while these tests run. BKS is BouncyCastle's.
     */
    @Before
    public void setUp() throws Exception {
        trustGateway(true);
        // Registered only when absent, so repeated setUps do not add it twice.
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            Security.removeProvider("Conscrypt");
            Security.addProvider(conscrypt);
        }
        gateway = new SecGateway();
        channel = new CTSGSecChannelImpl(RuntimeEnvironment.getApplication()) {};
    }

    private static void trustGateway(boolean trust) {
        // true points the JVM trust store at the gateway's certificate file; false clears both
        // properties, so the gateway's certificate is not trusted.
        if (trust) {
            System.setProperty("javax.net.ssl.trustStore", "stubs/data/trade/server.p12");
            System.setProperty("javax.net.ssl.trustStorePassword", "111111");
        } else {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @After
    public void tearDown() throws Exception {
        trustGateway(false);
        // Releases the channel before stopping the gateway, then returns Conscrypt to first place.
        channel.unInit(0);
        gateway.stop();
        if (conscrypt != null) {
            Security.removeProvider("Conscrypt");
            Security.insertProviderAt(conscrypt, 1);
        }
    }

    private static String text(byte[] b) {
        // Uses the platform default charset; the echoed texts are ASCII.
        return new String(b);
    }

    @Test
    public void connectPlainDataAndPaySignals() throws Exception {
        assertEquals(0, channel.init(0));
        assertEquals(0, channel.connect("127.0.0.1", gateway.port()));
        // The gateway echoes each data packet with an ACK: prefix, e.g. hello comes back as
        // ACK:hello.
        assertEquals("ACK:hello", text(channel.sendData(0, "hello".getBytes(), 5).getResult().getpData()));
        assertEquals(0, channel.startPay().getResultCode());
        assertEquals(0, channel.endPay().getResultCode());
        // The signals arrive asynchronously, so this polls up to 100 times at 20 ms, about 2 s,
        // until both are there; the next line fixes their order.
        for (int i = 0; i < 100 && gateway.signals.size() < 2; i++) Thread.sleep(20);
        assertEquals(java.util.Arrays.asList(0x94, 0x95), gateway.signals);
        assertEquals(0, channel.disConnected());
    }

    @Test
    public void handshakeThenEncryptedDataForEachFlag() throws Exception {
        assertEquals(0, channel.nfcInit(0));
        assertEquals(0, channel.nfcConnect("127.0.0.1", gateway.port()));
        // Each of flags 0, 1 and 2 must round-trip through the encrypted path with the same echo.
        for (int flag = 0; flag <= 2; flag++) {
            byte[] apdu = ("00A40400 flag " + flag).getBytes();
            assertArrayEquals(("ACK:00A40400 flag " + flag).getBytes(), channel.nfcSendData(flag, apdu, apdu.length));
        }
        assertEquals(0, channel.nfcDisConnect());
    }

    @Test
    public void untrustedGatewayErrorsBadMacAndNoNetworkGiveTheClientsCodes() throws Exception {
        trustGateway(false);
        channel.init(0);
        // Without trust properties the certificate check fails, and connect returns the handshake
        // base code.
        assertEquals(SecErrorCode.SEC_HANDSHAKE_ERROR_BASE, channel.connect("127.0.0.1", gateway.port()));
        channel.unInit(0);
        trustGateway(true);
        channel.nfcInit(0);
        // With failNext set, this handshake fails with the client handshake code; the next
        // nfcConnect succeeds, so the failure does not persist.
        gateway.failNext = 5;
        assertEquals(SecErrorCode.SEC_CLIENT_HANDSHAKE_ERROR, channel.nfcConnect("127.0.0.1", gateway.port()));
        assertEquals(0, channel.nfcConnect("127.0.0.1", gateway.port()));
        // A reply with a wrong MAC must raise TrustMoreException instead of being returned as
        // data.
        gateway.badMacNext = true;
        try {
            channel.nfcSendData(0, "x".getBytes(), 1);
            fail("a reply with a bad MAC was taken");
        } catch (TrustMoreException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Bad data MAC"));
        }
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals(SecErrorCode.SEC_NET_CONNECT_FAILED, channel.connect("127.0.0.1", gateway.port()));
    }
}
