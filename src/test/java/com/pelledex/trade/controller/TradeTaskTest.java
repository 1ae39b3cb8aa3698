/*
 * Drives TradeTask end to end under Robolectric against a local TradeServer and a simulated
 * TransitCard, recording every tip the task sends and checking the last one. A test taps a card
 * through NFCCardManager and calls wholeProcess with a 1000-fen order. It then waits for the
 * UnionPay screen the task starts for a result, hands an answer back through setActivityPayResult,
 * and polls until a tip's status is no longer PAY_CONTINUE.
 */
package com.pelledex.trade.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.pelledex.sim.NfcHost;
import com.pelledex.sim.ShadowSimIsoDep;
import com.pelledex.sim.TradeServer;
import com.pelledex.sim.TransitCard;
import com.pelledex.trade.merchant.Merchant;
import com.unionpay.uppay.PayActivity;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimIsoDep.class)
public class TradeTaskTest {
    private TradeServer server;
    private Activity activity;
    private TransitCard card;
    /**
     * Copy-on-write because the recorder adds tips on the sending thread while the test thread
     * polls last() and ended().
     */
    private final List<Map<String, Object>> tips = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The provider list is JVM-wide and outlives a test, so BouncyCastle is added only when no
        // "BC" provider is present yet.
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        server = new TradeServer();
        System.setProperty("hft.trade", server.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stopping the server and clearing hft.trade keep a later test from reaching this test's
        // server; each setUp sets both afresh.
        server.stop();
        System.clearProperty("hft.trade");
    }

    /**
     * Keeps the tapped card so tests can read its balance. The NFC environment is set from the
     * card's tag intent before the task is made.
     */
    private TradeTask start(TransitCard tapped) throws Exception {
        card = tapped;
        NFCCardManager.initNfcEnvironment(NfcHost.tagIntent(card));
        TradeTask task = TradeTask.getInstance(activity, recorder(tips), TradeTaskDef.MODE_PRO);
        task.wholeProcess(order("1000"));
        return task;
    }

    /** A handler that keeps every trade tip as it is sent (each tip is a map of its own). */
    static Handler recorder(List<Map<String, Object>> tips) {
        // sendMessage, sendMessageDelayed and sendEmptyMessage all end in sendMessageAtTime, so
        // overriding it records each tip at once on the sending thread, with nothing queued on the
        // main looper.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                tips.add((Map<String, Object>) msg.obj);
                return true;
            }
        };
    }

    /** A recharge order as the recharge tab places it: amount in fen, UnionPay, the transit-card merchant. */
    static Map<String, Object> order(String fen) {
        Map<String, Object> p = new HashMap<>();
        p.put("tradeAmount", fen);
        p.put("payId", "100002");
        p.put("merId", "200002");
        p.put("cid", "1");
        return p;
    }

    /**
     * Polls up to 300 times. Each round runs the main looper's pending tasks, then pauses 50 ms on
     * a latch that is never counted down, so a condition gets about 15 s before the final
     * assertion fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            new java.util.concurrent.CountDownLatch(1).await(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertEquals(true, done.getAsBoolean());
    }

    private static boolean tradeThreadWaiting() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof TradeTask.TradeThread && t.getState() == Thread.State.WAITING) return true;
        return false;
    }

    private Map<String, Object> last() {
        return tips.get(tips.size() - 1);
    }

    /**
     * A trade counts as ended at a tip whose status is anything but PAY_CONTINUE, including a tip
     * with no status, since null never equals the boxed constant.
     */
    private boolean ended() {
        if (tips.isEmpty()) return false;
        Object s = last().get(TradeTaskDef.PAY_RESULTSTATUS);
        return !Integer.valueOf(TradeTaskDef.PAY_CONTINUE).equals(s);
    }

    /** Waits for the UnionPay screen, runs it, and hands its answer back as the app does. */
    private Intent payScreen(TradeTask task) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult removes the entry it returns, so the array keeps the
        // first one found and later polls stop asking.
        await(() -> started[0] != null || (started[0] = shadow.getNextStartedActivityForResult()) != null);
        assertEquals(PayActivity.class.getName(), started[0].intent.getComponent().getClassName());
        // Building the screen runs its onCreate, which sets its answer and finishes. The wait that
        // follows ensures a TradeThread is in WAITING state before the caller hands the answer
        // back.
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, started[0].intent).setup().get();
        await(TradeTaskTest::tradeThreadWaiting);
        return shadowOf(pay).getResultIntent();
    }

    private TradeServer.Order paidOrder(TradeTask task) throws Exception {
        payScreen(task);
        // The server's order, found by the task's tradeId, is marked paid, and the task then hears
        // success instead of the screen's fail. The request code 10 equals
        // UPPayAssistEx.PAY_REQUEST_CODE.
        TradeServer.Order order = server.orders.get(task.getTradeData().get("tradeId"));
        order.paid = true;
        task.setActivityPayResult(10, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        return order;
    }

    @Test
    public void unpaidTradeEndsWithPayFail() throws Exception {
        TradeTask task = start(new TransitCard());
        Intent answer = payScreen(task);
        assertEquals("fail", answer.getStringExtra("pay_result"));
        task.setActivityPayResult(10, Activity.RESULT_OK, answer);
        await(this::ended);
        assertEquals(TradeTaskDef.PAY_FAIL, last().get(TradeTaskDef.PAY_RESULTSTATUS));
        assertEquals("支付失败", last().get(TradeTaskDef.PAY_MEMO));
        assertEquals(1000, card.balance);
    }

    @Test
    public void paidTradeLoadsTheCard() throws Exception {
        TradeTask task = start(new TransitCard());
        TradeServer.Order order = paidOrder(task);
        await(this::ended);
        assertEquals(TradeTaskDef.PAY_SUCCESS, last().get(TradeTaskDef.PAY_RESULTSTATUS));
        assertEquals(TradeTaskDef.PAY_EDEPLOAD_SUCCESS, last().get(TradeTaskDef.PAY_DETAILEDCODE));
        // The card starts at 1000, as the unpaid test shows, so loading the 1000-fen order gives
        // 2000.
        assertEquals(2000, card.balance);
        // The server's load result is polled rather than asserted at once, since nothing here
        // orders it before the final tip.
        await(() -> "9000".equals(order.loadResult));
        assertNotNull(order.tac);
    }

    /** A card that leaves the field during CREDIT FOR LOAD, after (or before) crediting. */
    private static class LeavingCard extends TransitCard {
        final boolean credit;

        LeavingCard(boolean credit) {
            this.credit = credit;
        }

        @Override
        protected String process(String apdu) {
            // Only the first command starting with 805200000B is intercepted, and it sets removed.
            // With credit the card still carries the command out and answers normally; without
            // credit it answers 6F00 untouched.
            if (!apdu.startsWith("805200000B") || removed) return super.process(apdu);
            removed = true;
            return credit ? super.process(apdu) : "6F00";
        }
    }

    @Test
    public void cardTakenAwayDuringCreditIsCheckedOnTheNextTap() throws Exception {
        // Both cases run on fresh cards, with tips cleared between them. Either way the result is
        // unknown at first, and the re-tap resolves it: 0 when the credit went through, LOAD_FAIL
        // when it did not.
        for (boolean credited : new boolean[] {true, false}) {
            tips.clear();
            TradeTask task = start(new LeavingCard(credited));
            paidOrder(task);
            await(this::ended);
            assertEquals(Merchant.MERCHANT_LOAD_RESULT_UNKNOW, last().get(TradeTaskDef.PAY_DETAILEDCODE));
            NFCCardManager.initNfcEnvironment(NfcHost.tagIntent(card));
            assertEquals(credited ? 0 : Merchant.MERCHANT_GET_RESULT_LOAD_FAIL, task.getMerchantResult());
        }
    }

    /** The trade thread still alive, or null. */
    private static Thread tradeThread() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof TradeTask.TradeThread && t.isAlive()) return t;
        return null;
    }

    @Test
    public void unsupportedChannelEndsAndCancelStopsTheWaitingTrade() throws Exception {
        NFCCardManager.initNfcEnvironment(NfcHost.tagIntent(new TransitCard()));
        TradeTask task = TradeTask.getInstance(activity, recorder(tips), TradeTaskDef.MODE_PRO);
        // payId 100099 ends with the unsupported-channel memo, and its thread must be gone before
        // the second trade starts.
        Map<String, Object> other = order("1000");
        other.put("payId", "100099");
        task.wholeProcess(other);
        await(this::ended);
        await(() -> tradeThread() == null);
        assertEquals("支付渠道不被支持", last().get(TradeTaskDef.PAY_MEMO));

        TransitCard away = new TransitCard();
        TradeTask waiting = start(away);
        // A card marked removed before payment leaves the paid trade at PAY_INTERRUPT with its
        // thread waiting; cancel must end that thread with the balance unchanged.
        away.removed = true;
        paidOrder(waiting);
        await(() -> TradeTaskDef.PAY_INTERRUPT == (Integer) last().get(TradeTaskDef.PAY_RESULTSTATUS) && tradeThreadWaiting());
        task.cancel();
        await(() -> tradeThread() == null);
        assertEquals(1000, away.balance);
    }

    @Test
    public void unreachableServerEndsWithItsText() throws Exception {
        // With the server stopped before the trade starts, the task cannot reach it and ends with
        // the network-failure memo.
        server.stop();
        start(new TransitCard());
        await(this::ended);
        assertEquals(TradeTaskDef.PAY_FAIL, last().get(TradeTaskDef.PAY_RESULTSTATUS));
        assertEquals("网络连接失败，请检查网络", last().get(TradeTaskDef.PAY_MEMO));
    }
}
