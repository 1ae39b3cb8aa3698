/*
 * Checks NFCCardManager reading cards through the IsoDep shadow, with cards made by NfcHost tag
 * intents. The static initNfcEnvironment must take the tag intent before a manager is made. A
 * manager built with 4 reads the transit card and one built with 1 reads the bank card.
 * getCardOffLineInfo and getMapForOnlineStartTrade return maps whose ResultCode and ResultData the
 * tests compare. Each test registers its own card, so no test depends on another.
 */
package com.pelledex.nfc.nfccardmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelledex.sim.BankCard;
import com.pelledex.sim.NfcHost;
import com.pelledex.sim.ShadowSimIsoDep;
import com.pelledex.sim.TransitCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimIsoDep.class)
public class NFCCardManagerTest {

    /**
     * Fails with the whole map as the message unless ResultCode is 0, then returns ResultData.
     */
    private static Object data(Map<String, Object> m) {
        assertEquals(m.toString(), 0, m.get("ResultCode"));
        return m.get("ResultData");
    }

    @Test
    public void readsTransitCard() {
        // A tag intent returns 0 from initNfcEnvironment.
        assertEquals(0, NFCCardManager.initNfcEnvironment(NfcHost.tagIntent(new TransitCard())));
        NFCCardManager m = new NFCCardManager(4);
        assertEquals("12345678", data(m.getCardOffLineInfo(2)));
        assertEquals("1000", data(m.getCardOffLineInfo(1)));
        assertEquals("2015010120301231", data(m.getCardOffLineInfo(3)));
        assertEquals("0100", data(m.getCardOffLineInfo(7)));
        assertEquals("000000000000000001010000000000001234567820150101203012310100", data(m.getCardOffLineInfo(12)));
        assertEquals("00002000", data(m.getCardOffLineInfo(14)));
        // The transaction log is one string of "label:value" fields split by "|", with "&" between
        // entries. The newest, sequence 2, comes first, and a 50.00 load appears after it.
        String log = (String) data(m.getCardOffLineInfo(10));
        assertTrue(log, log.startsWith("交易序号:2|透支限额:0.00元|交易金额:20.00元|交易类型:电子钱包消费|终端机编号:313131313131|交易日期:20150810|交易时间:120000|&"));
        assertTrue(log, log.contains("交易金额:50.00元|交易类型:电子钱包圈存"));
        // checkFunction gives one code per requested function, 0 for each here.
        assertEquals(Arrays.asList(0, 0), m.checkFunction(Arrays.asList(1, 2)));
    }

    @Test
    public void readsBankCardAndRefusesItAsTransit() {
        NFCCardManager.initNfcEnvironment(NfcHost.tagIntent(new BankCard()));
        // Reading a bank card with the transit manager fails with a code and the "select
        // application failed, check your card" message.
        Map<String, Object> probe = new NFCCardManager(4).getCardOffLineInfo(2);
        assertEquals(0x53000004, probe.get("ResultCode"));
        assertEquals("选择应用失败，请确认您的卡片", probe.get("ResultData"));
        NFCCardManager m = new NFCCardManager(1);
        assertEquals("6259960000000000017", data(m.getCardOffLineInfo(2)));
        assertEquals("借记卡", data(m.getCardOffLineInfo(7)));
        assertEquals("5000", data(m.getCardOffLineInfo(1)));
        assertEquals("2015010120301231", data(m.getCardOffLineInfo(3)));
        String log = (String) data(m.getCardOffLineInfo(10));
        assertTrue(log, log.startsWith("交易日期:20150810|交易时间:120000|交易金额:10.00元"));
        assertTrue(log, log.contains("商户名称:合肥百货") && log.contains("交易类型:圈存"));
    }

    @Test
    public void noTagAndRemovedCardGiveErrorCodes() {
        // An intent with no tag gives an error code from initNfcEnvironment.
        assertEquals(0x53000001, NFCCardManager.initNfcEnvironment(new Intent()));
        TransitCard card = new TransitCard();
        NFCCardManager.initNfcEnvironment(NfcHost.tagIntent(card));
        // Marking the card removed after registration makes the reads fail with "NFC通讯异常".
        // checkFunction reports the same code for its one function.
        card.removed = true;
        Map<String, Object> m = new NFCCardManager(4).getCardOffLineInfo(2);
        assertEquals(0x53000002, m.get("ResultCode"));
        assertEquals("NFC通讯异常", m.get("ResultData"));
        assertEquals(Arrays.asList(0x53000002), new NFCCardManager(4).checkFunction(Arrays.asList(1)));
    }

    @Test
    public void bankCardTradesAgainWithAFreshNumberDefaultMerchantAndMissingData() throws Exception {
        String trade = "2&9F02060000000001009A031512019F2103120000";
        // Appends to the card's pdol property before its tag intent is built.
        BankCard card = new BankCard() {{
            data.setProperty("pdol", data.getProperty("pdol") + "9F4E14");
        }};
        NFCCardManager.initNfcEnvironment(NfcHost.tagIntent(card));
        NFCCardManager m = new NFCCardManager(1);
        // Each start of a trade returns a 9F37 value of eight uppercase hex digits, and two starts
        // give different values.
        String first = m.getMapForOnlineStartTrade(trade).get("9F37");
        assertTrue(first, first.matches("[0-9A-F]{8}"));
        assertNotEquals(first, m.getMapForOnlineStartTrade(trade).get("9F37"));
        // After those trades, function 6 gives the "NFC function error" text.
        assertEquals("NFC功能异常", m.getCardOffLineInfo(6).get("ResultData"));

        NFCCardManager.initNfcEnvironment(NfcHost.tagIntent(new BankCard() {
            @Override
            protected String record(int n) {
                String r = super.record(n);
                // Record 1 loses its first four characters, the outer wrapper, and the 8C element
                // built from cdol1; the rest is wrapped again under tag 70.
                return n == 1 ? tlv("70", r.substring(4).replace(tlv("8C", data.getProperty("cdol1")), "")) : r;
            }
        }));
        // Without that element the trade cannot start, and the failure text is returned under the
        // ResultCode key.
        assertEquals("CDOL获取失败，请确认银行卡", new NFCCardManager(1).getMapForOnlineStartTrade(trade).get("ResultCode"));
    }
}
