/*
 * Robolectric test of the card library against a simulated bank card reached through a shadow
 * IsoDep. Before each test a new BankCard is tapped and its IsoDep is placed in NfcEnv.media,
 * which the static Card and Authenticator calls use. The tests cover PAN, balances and logs, a
 * two-step electronic cash load with a good and a bad ARPC, stamps and a dynamic password, the
 * status returned for a removed card, and Beam together with the crash handler.
 */
package com.jaldelix.sebc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jaldelix.sebc.bridge.MaliciousException;
import com.jaldelix.sebc.media.Media;
import com.pelledex.sim.BankCard;
import com.pelledex.sim.NfcHost;
import com.pelledex.sim.ShadowSimIsoDep;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimIsoDep.class)
public class CardTest {
    private BankCard card;

    @Before
    public void tap() {
        card = new BankCard();
        Tag tag = NfcHost.tagIntent(card).getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // Static, so each test replaces the card that the library talks to.
        NfcEnv.media = new Media(IsoDep.get(tag));
    }

    @Test
    public void panBalancesAndLogs() {
        // Results carry the 9000 status in front of the value, e.g. "9000" followed by "50.00".
        assertEquals("90006259 9600 0000 0000 017", Card.getPan());
        assertEquals("900050.00", Card.getEccBalance());
        assertEquals("90001000.00", Card.getEccBalanceLimit());
        CardLogObject log = Card.getTransactionDetails();
        assertEquals("9000", log.getStatus());
        CardLogEntry first = (CardLogEntry) log.getDetails().get(0);
        assertEquals("20150810", first.getDate());
        assertEquals("10.00", first.getAmount());
        assertEquals("合肥百货", first.getMerchant());
        EccLoadLogObject loads = Card.getEccLoadTransactionDetails();
        assertEquals("9000", loads.getStatus());
        EccLoadLogEntry load = (EccLoadLogEntry) loads.getDetails().get(0);
        assertEquals("40.00", load.getAmount());
        assertEquals("20151201", load.getDate());
    }

    /**
     * Minimal TLV parser: a tag is two hex characters, or four when the low five bits of its first
     * byte are all set; the length is a single byte. e.g. "9F3602000A" gives 9F36 → "000A". A
     * repeated tag overwrites the earlier value.
     */
    private static Map<String, String> tlv(String hex) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < hex.length(); ) {
            int t = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            String tag = hex.substring(i, i + t);
            int len = Integer.parseInt(hex.substring(i + t, i + t + 2), 16) * 2;
            m.put(tag, hex.substring(i + t + 2, i + t + 2 + len));
            i += t + 2 + len;
        }
        return m;
    }

    private EccLoadUpObject initLoad() throws Exception {
        EccLoadInitObject init = new EccLoadInitObject();
        // 000000002000 is 20.00 with two decimals, matching the 2000 added to the balance and the
        // "20.00" log entry checked later.
        init.setAmount("000000002000");
        init.setDate("261217");
        init.setTime("120000");
        init.setCurrencyCode("0156");
        init.setCountryCode("0156");
        init.setTransType("60");
        init.setMerchant("BACFB7CAB0D9BBF5");
        return Card.initEccLoad(init);
    }

    @Test
    public void twoStepLoadGrowsTheBalanceAndABadArpcIsRefused() throws Exception {
        EccLoadUpObject up = initLoad();
        assertEquals("9000", up.getStatus());
        assertEquals("6259960000000000017", up.getPan());
        Map<String, String> info = tlv(up.getLoadInfo());
        // 9F36 is the card's transaction counter, which the credit script needs; 9F26 is the
        // cryptogram the ARPC is computed from.
        int atc = Integer.parseInt(info.get("9F36"), 16);
        EccLoadDownObject down = new EccLoadDownObject();
        down.setAuthCode("3030");
        down.setArpc(BankCard.arpc(card.issuerKey, info.get("9F26"), "3030"));
        // The script carries the new balance itself: the card's 5000 plus 2000 gives the 7000
        // checked below.
        down.setScript(BankCard.creditScript(card.issuerKey, atc, card.ecBalance + 2000));
        assertTrue(Card.doEccLoad(down).startsWith("9000"));
        assertEquals(7000, card.ecBalance);
        assertEquals("20.00", ((EccLoadLogEntry) Card.getEccLoadTransactionDetails().getDetails().get(0)).getAmount());

        // A new load init comes before the second attempt; the wrong ARPC must be refused with
        // FC62 and leave the balance at 7000.
        initLoad();
        down.setArpc("0000000000000000");
        try {
            Card.doEccLoad(down);
            fail("a bad ARPC was taken");
        } catch (MaliciousException e) {
            assertEquals("FC62", e.getMessageCode());
        }
        assertEquals(7000, card.ecBalance);
    }

    @Test
    public void stampsAndDynamicPassword() {
        // The first argument is TLV data, tag 9F02 with the six-byte amount 000000001000; the
        // stamp comes back as 16 hex characters.
        DigitalStampObject stamp = Authenticator.generateDigitalStamp("9F0206000000001000", "12345678");
        assertEquals("9000", stamp.getStatus());
        assertEquals(16, stamp.getStamp().length());
        assertEquals("6259960000000000017", stamp.getPan());
        DynamicPasswordObject pwd = Authenticator.generateDynamicPassword();
        assertTrue(pwd.getDynamicPwd().matches("\\d{8}"));
        EnhancedDigitalStampObject eds = Authenticator.generateEnhancedDigitalStamp("9F0206000000001000", "12345678", "op1");
        assertEquals("9000", eds.getStatus());
        assertTrue(eds.getEds().matches("([0-9A-F]{16})+"));
    }

    @Test
    public void aCardTakenAwayEndsInTheLibrarysCode() throws Exception {
        // With the card marked as removed, calls return the library's status code in place of
        // data.
        card.removed = true;
        assertEquals("F809", Card.getEccBalance());
        assertEquals("F809", Authenticator.generateDynamicPassword().getStatus());
    }

    @Test
    public void beamOffersATokenAndReportsThePushAndTheCrashHandlerInstallsItself() throws Exception {
        NfcHost.enableNfc();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Message[] sent = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the message once handleMessage returns.
                sent[0] = Message.obtain(msg);
            }
        };
        Nfcbeam beam = NFCrashHandler.getInstance().init(activity, handler);
        assertSame(NFCrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // Calls the push callback the activity registered on the adapter; the first record's
        // payload must be the token in ASCII.
        NdefMessage offered = shadowOf(adapter).getNdefPushMessageCallback().createNdefMessage(null);
        assertEquals(beam.getToken(), new String(offered.getRecords()[0].getPayload(), "US-ASCII"));
        shadowOf(adapter).getOnNdefPushCompleteCallback().onNdefPushComplete(null);
        // The sent notice reaches the handler through the main looper, so the looper must run
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Nfcbeam.MESSAGE_SENT, sent[0].what);
    }
}
