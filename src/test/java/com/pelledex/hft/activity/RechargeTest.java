/*
 * Drives MainActivity's recharge screen under Robolectric against a local backend, a local trade
 * server, an NFC host and the IsoDep card shadow. It checks amount validation, the UnionPay
 * hand-off, loading a tapped card, the timeout and cancel records, the stored trade list and the
 * exception screen. setUp must run before every test: it registers BouncyCastle, starts both
 * servers, saves the login preferences, enables NFC, builds MainActivity and opens its recharge
 * tab. The tests share the pay and unionPay helpers, which pass one trade from the amount field to
 * the UnionPay screen and back. tearDown waits for running trade threads to settle before it stops
 * the trade server.
 */
package com.pelledex.hft.activity;

import static com.pelledex.hft.activity.QueryTabTest.await;
import static com.pelledex.hft.activity.QueryTabTest.prompt;
import static com.pelledex.hft.activity.QueryTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.pelledex.hft.R;
import com.pelledex.hft.entity.CustomProgress;
import com.pelledex.hft.entity.TradeData;
import com.pelledex.hft.utils.SharedPreferencesUtils;
import com.pelledex.nfc.nfccardmanager.NFCCardManager;
import com.pelledex.sim.BackendServer;
import com.pelledex.sim.NfcHost;
import com.pelledex.sim.ShadowSimIsoDep;
import com.pelledex.sim.TradeServer;
import com.pelledex.sim.TransitCard;
import com.pelledex.trade.controller.TradeTask;
import com.unionpay.uppay.PayActivity;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.security.Security;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimIsoDep.class)
public class RechargeTest {
    /**
     * Records what the app posts, keyed by request path, with a list of form maps per path; the
     * paid test reads the whitelist post from it.
     */
    private BackendServer backend;
    private TradeServer trade;
    /**
     * The controller is kept so a test can pause and resume MainActivity and so NfcHost.tap can
     * deliver a card to it.
     */
    private ActivityController<MainActivity> c;
    private Activity main;

    @Before
    public void setUp() throws Exception {
        // Adds the provider only when it is absent, so running setUp again in the same JVM does
        // not install it twice.
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        backend = BackendServer.start();
        trade = new TradeServer();
        // Set before MainActivity is built, so anything that reads the property during startup
        // sees this test's trade server.
        System.setProperty("hft.trade", trade.url());
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Both preferences are written before the activity is built, so MainActivity starts in the
        // state they describe.
        SharedPreferencesUtils.saveString(app, "login", "yes");
        SharedPreferencesUtils.saveString(app, "meng", "yes");
        NfcHost.enableNfc();
        c = Robolectric.buildActivity(MainActivity.class).setup();
        main = c.get();
        // Opens the recharge tab; idling the main looper runs the work the click posted before any
        // test reads the views.
        main.findViewById(R.id.ac_main_chong_tex).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // Only threads in the RUNNABLE state are awaited, so a trade thread blocked waiting for a
        // pay result does not hold up teardown.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t instanceof TradeTask.TradeThread && t.getState() == Thread.State.RUNNABLE));
        trade.stop();
    }

    private String message() {
        return ((TextView) prompt().findViewById(R.id.message)).getText().toString();
    }

    /**
     * Fills the amount field and presses the pay button. Clearing ShadowDialog first means
     * message() reads only the dialog raised by this press.
     */
    private void pay(String amount) {
        ((EditText) main.findViewById(R.id.sum_edit)).setText(amount);
        ShadowDialog.reset();
        main.findViewById(R.id.ac_supp_jump_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void amountGridLimitAndChecks() throws Exception {
        // With no card read yet, the limit shown is the full 1000 yuan.
        assertEquals("本次最多可充值1000元", text(main, R.id.can_top_up_txt));
        GridView grid = main.findViewById(R.id.money_grid);
        // Grid position 1 puts "100" into the amount field.
        shadowOf(grid).performItemClick(1);
        assertEquals("100", text(main, R.id.sum_edit));
        pay("");
        assertEquals("充值金额不能为空", message());
        pay("0");
        assertEquals("充值金额不能为0元", message());
        // Each click on this layout toggles the payment method: after the first click, a valid
        // amount is refused for lack of one. The second click selects it again, so the next press
        // gets past that check.
        main.findViewById(R.id.up_ctp_layout).performClick();
        pay("50");
        assertEquals("请选择支付方式", message());
        main.findViewById(R.id.up_ctp_layout).performClick();
        // "12.5" gets past the empty, zero and payment-method checks and is refused with a message
        // starting "数据异常".
        pay("12.5");
        assertTrue(message(), message().startsWith("数据异常"));
        // With NFC off, the prompt offers to open the NFC settings. NFC is turned back on so the
        // next press reaches the network check.
        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(false);
        pay("50");
        assertEquals("手机没有开启NFC功能\n是否立即去开启?", message());
        shadowOf(NfcAdapter.getDefaultAdapter(main)).setEnabled(true);
        // Having no active network gives the "check the network" prompt.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        pay("50");
        assertEquals("请检查网络", message());

        // from a read card's "充值" button the limit is 1000 less its balance
        Intent card = new Intent().putExtra("1", "10.00元").putExtra("2", "12345678").putExtra("card_type", "a");
        // The extras give the card screen a balance of "10.00元" under key "1" and a card number
        // under key "2".
        Activity info = Robolectric.buildActivity(HFTongInfoActivity.class, card).setup().get();
        info.findViewById(R.id.ac_hftong_chongzhi_btn).performClick();
        // MainActivity shows the new limit only after it pauses and resumes here. The limit is
        // 1000 − 10 = 990.
        c.pause().resume();
        assertEquals("本次最多可充值990元", text(main, R.id.can_top_up_txt));
    }

    /**
     * True while a trade thread is blocked, which is where it waits for the pay result.
     */
    private static boolean tradeWaiting() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof TradeTask.TradeThread && t.getState() == Thread.State.WAITING) return true;
        return false;
    }

    /** Runs the UnionPay screen the trade opened; paid only when the test says so. */
    private void unionPay(boolean paid) throws Exception {
        // A one-slot array lets the lambda keep the intent. The short-circuit stops polling once
        // an intent is found, so no later launch is taken from the queue.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> started[0] != null || (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
        // The same launch also sits in the plain started-activity queue. Popping it here means the
        // later peek in the paid test sees the success screen, not the pay screen.
        shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(PayActivity.class, started[0].intent).setup().get();
        // The result is sent only once the trade thread is waiting for it, so the thread cannot
        // miss a result that came too early.
        await(RechargeTest::tradeWaiting);
        // When unpaid, the test sends back whatever result PayActivity set itself. When paid, it
        // marks every order on the trade server paid and answers with "pay_result" set to
        // "success".
        Intent answer = shadowOf(screen).getResultIntent();
        if (paid) {
            trade.orders.values().forEach(o -> o.paid = true);
            answer = new Intent().putExtra("pay_result", "success");
        }
        shadowOf(main).receiveResult(started[0].intent, Activity.RESULT_OK, answer);
    }

    /**
     * Reads every TradeData row from MainActivity's xUtils database. The tests take the last row
     * as the trade that just ended.
     */
    private List<TradeData> records() throws Exception {
        return DbUtils.create(main).findAll(TradeData.class);
    }

    @Test
    public void unpaidRechargeEndsWithItsMessage() throws Exception {
        pay("50");
        unionPay(false);
        await(() -> prompt() != null);
        // An unpaid trade ends with the "payment failed" prompt.
        assertEquals("支付失败", message());
    }

    /** Starts a paid trade with no card in the field, up to the prompt to tap one. */
    private TransitCard paidUpToCardPrompt() throws Exception {
        // The card is registered through a tag intent and then marked removed, so after payment
        // the trade finds no card and asks for one within 30 seconds.
        TransitCard card = new TransitCard();
        NFCCardManager.initNfcEnvironment(NfcHost.tagIntent(card));
        card.removed = true;
        pay("50");
        unionPay(true);
        // Waits until the newest dialog is the CustomProgress with the 30-second tap message.
        await(() -> ShadowDialog.getLatestDialog() instanceof CustomProgress
                && "请在30秒内贴需要充值的合肥通卡".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.message).isShown());
        return card;
    }

    @Test
    public void paidRechargeLoadsTheTappedCardAndReports() throws Exception {
        TransitCard card = paidUpToCardPrompt();
        NfcHost.tap(c, card);
        Intent[] done = new Intent[1];
        // Peek leaves the intent in the queue, and the test then builds the success screen from
        // it.
        await(() -> (done[0] = shadowOf(main).peekNextStartedActivity()) != null);
        assertEquals(SuppSuccessActivity.class.getName(), done[0].getComponent().getClassName());
        // The card starts at 1000, which the success screen shows as 10.00 yuan. 1000 + 50 yuan ×
        // 100 = 6000, shown as "60.00".
        assertEquals(6000, card.balance);
        Activity result = Robolectric.buildActivity(SuppSuccessActivity.class, done[0]).setup().get();
        // Two seconds of idling lets the success screen run its delayed work before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("50.0元", text(result, R.id.ac_chong_count_tex));
        assertEquals("60.00", text(result, R.id.ac_chong_all_count_tex));
        // After the load, the app posts the charge to the whitelist path with charge_amount "50".
        await(() -> backend.posts.containsKey("/hft/user/addWhiteList.do"));
        assertEquals("50", backend.posts.get("/hft/user/addWhiteList.do").get(0).get("charge_amount"));
        // The newest record has trade_result "0" and the card number read from the tapped card.
        TradeData last = records().get(records().size() - 1);
        assertEquals("0", last.trade_result);
        assertEquals("12345678", last.trad_hft_number);
    }

    @Test
    public void timeoutAndCancelEndTheTradeWithTheirRecords() throws Exception {
        paidUpToCardPrompt();
        // Idling 31 seconds passes the 30-second window, which gives the timeout and refund
        // message and a record whose failure cause is "交易超时".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("交易超时，您本次已支付金额将在30分钟内退款", message());
        assertEquals("交易超时", records().get(records().size() - 1).cause_of_failure);

        // A second paid trade in the same test: pressing back on the progress dialog raises a
        // prompt, and its cancel button ends the trade with the cause "用户取消交易".
        paidUpToCardPrompt();
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        prompt().findViewById(R.id.cancel_btn).performClick();
        assertEquals("用户取消交易", records().get(records().size() - 1).cause_of_failure);
    }

    @Test
    public void recordsNewestFirstAndTheUnfinishedTradePromptOnTheNextStart() throws Exception {
        // Saves two trades with the same time. 1001 is then given trade_result "0"; when it is
        // saved it is the only row, so get(0) is 1001.
        DbUtils db = DbUtils.create(main);
        for (String order : new String[] {"1001", "1002"}) {
            TradeData t = new TradeData();
            t.trad_order = order;
            t.trad_sum = "50";
            t.trad_type = "无卡支付";
            t.trad_time = "20260101120000";
            db.save(t); // 1002 is left unfinished
            if (order.equals("1001")) {
                t = records().get(0);
                t.trade_result = "0";
                db.update(t);
            }
        }
        // A fresh MainActivity start finds the row left without a result and prompts. Confirming
        // opens the record list.
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("你有异常交易未完成，马上去查看", message());
        prompt().findViewById(R.id.confirm_btn).performClick();
        Activity list = Robolectric.buildActivity(TradingRecordActivity.class, shadowOf(next.get()).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.tradList);
        assertEquals(2, rows.getAdapter().getCount());
        // Row 0 is 1002, the later-saved trade, because both rows share the same time.
        shadowOf(rows).performItemClick(0);
        Activity detail = Robolectric.buildActivity(MyOrderInfoActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("1002", text(detail, R.id.order_id_tex));
        assertEquals("交易失败", text(detail, R.id.order_result_tex));
        assertTrue(text(detail, R.id.order_fail_tex).startsWith("由于手机其他应用占用过多资源导致交易失败"));
        assertEquals("50 元", text(detail, R.id.order_money_tex));
        // The 14-digit stored time is shown as year-month-day hour:minute, and the amount as "50
        // 元".
        assertEquals("2026-01-01 12:00", text(detail, R.id.order_time_tex));
    }

    @Test
    public void exceptionScreenShowsTheStoredTradeOnce() throws Exception {
        // The stored event holds comma-separated fields: trade type, amount, time and handling
        // note. The screen shows the second and fourth fields.
        SharedPreferencesUtils.saveString(main, "anomalous_event", "在线充值,50元,2026-01-01 12:00,请到服务中心处理");
        Activity ex = Robolectric.buildActivity(ExceptionActivity.class).setup().get();
        assertEquals("50元", text(ex, R.id.ex_charge_sum_txt));
        assertEquals("请到服务中心处理", text(ex, R.id.ex_handling_txt));
        // Opening the screen removes the stored event, so it is shown once.
        assertEquals(null, SharedPreferencesUtils.getString(main, "anomalous_event", null));
        ex.findViewById(R.id.are_you_sure).performClick();
        assertTrue(ex.isFinishing());
    }
}
