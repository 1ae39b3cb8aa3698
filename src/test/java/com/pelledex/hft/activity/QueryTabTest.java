/*
 * Tests the Query tab of MainActivity: the ad banner and its retry, record-list adapters reusing
 * row views, and card reads from simulated NFC taps. The file also holds the await, text and
 * prompt helpers that the other tab tests import. await polls a condition while idling the main
 * looper. tap hands a card to NfcHost and waits until either an activity has been started or a
 * CustomDialog is on screen. setUp starts BackendServer and stores "login" as "yes".
 */
package com.pelledex.hft.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelledex.hft.R;
import com.pelledex.hft.adapter.KaInfoAdapter;
import com.pelledex.hft.adapter.MyBaseAdapter;
import com.pelledex.hft.entity.Beanlist;
import com.pelledex.hft.entity.CustomDialog;
import com.pelledex.hft.utils.SharedPreferencesUtils;
import com.pelledex.sim.BackendServer;
import com.pelledex.sim.BankCard;
import com.pelledex.sim.NfcHost;
import com.pelledex.sim.ShadowSimIsoDep;
import com.pelledex.sim.SimCard;
import com.pelledex.sim.TransitCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSimIsoDep.class)
public class QueryTabTest {
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        SharedPreferencesUtils.saveString(RuntimeEnvironment.getApplication(), "login", "yes");
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 200 polls of 50 ms real time each, about ten seconds. The latch is never counted
        // down, so its await only sleeps.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            new CountDownLatch(1).await(50, TimeUnit.MILLISECONDS);
        }
        // A last idle and then an assertion, so a condition that never becomes true fails the
        // test.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ViewPager bannerPager(Activity main) {
        // The banner's ViewPager is the first child of the imageCycleView1 group.
        return (ViewPager) ((ViewGroup) main.findViewById(R.id.imageCycleView1)).getChildAt(0);
    }

    @Test
    public void bannerLoadsAndAClickableAdOpensItsPage() throws Exception {
        Activity main = AppStartTest.launch();
        ViewPager pager = bannerPager(main);
        // Two ads are expected. Clicking page 0 starts PublicityActivity with the ad1 url, and
        // that page takes its title from the backend.
        await(() -> pager.getAdapter() != null && pager.getChildCount() > 0);
        assertEquals(2, pager.getAdapter().getCount());
        pager.getChildAt(0).performClick();
        Intent ad = shadowOf(main).getNextStartedActivity();
        assertEquals(PublicityActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(backend.base() + "/hft/page/ad1.html", ad.getStringExtra("url"));
        Activity page = AppStartTest.next(ad);
        assertEquals("刷卡乘车享优惠", text(page, R.id.title_middle_text));
        // a phone without NFC sees the NFC picture, which leads to the other ways
        main.findViewById(R.id.iamgeView_tunction_nfc).performClick();
        assertEquals(SchemeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerWithoutBackendSaysSoAndATapRetries() throws Exception {
        backend.offline = true;
        // The stored "image" entry is overwritten before launch, and the banner is then expected
        // to show the connection-error text.
        SharedPreferencesUtils.saveString(RuntimeEnvironment.getApplication(), "image", "");
        Activity main = AppStartTest.launch();
        await(() -> text(main, R.id.banner_msg_txt).startsWith("网络连接异常"));
        backend.offline = false;
        // Tapping the retry layout reloads the banner. Once two ads are loaded, the layout is
        // gone.
        main.findViewById(R.id.pay_load_layout).performClick();
        ViewPager pager = bannerPager(main);
        await(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2);
        assertEquals(View.GONE, main.findViewById(R.id.pay_load_layout).getVisibility());
    }

    @Test
    public void recycledRecordRowsShowTheirOwnTypeAndAmount() {
        // A plain Activity, used only as the context for the adapters.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Beanlist spend = new Beanlist(), query = new Beanlist(), other = new Beanlist();
        spend.setType("电子钱包消费");
        spend.setMoney("12.50元");
        query.setMoney("0.00元");
        other.setType("");
        KaInfoAdapter ka = new KaInfoAdapter(Arrays.asList(spend, query), a);
        // Position 1 is drawn into the view made for position 0. Query has money "0.00元", and its
        // money text must read "0.00", not spend's amount.
        View row = ka.getView(1, ka.getView(0, null, null), null);
        assertEquals("0.00", ((TextView) row.findViewById(R.id.item_tradin_consumption_money_txt)).getText().toString());
        MyBaseAdapter records = new MyBaseAdapter(a, new ArrayList<>(Arrays.asList(spend, other)));
        // The row for other, with an empty type and no money set, must show empty texts rather
        // than spend's leftover values.
        row = records.getView(1, records.getView(0, null, null), null);
        assertEquals("", ((TextView) row.findViewById(R.id.item_tradin_consumption_type_txt)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.item_tradin_consumption_money_txt)).getText().toString());
    }

    /** Taps a card on the screen and waits for the screen it opens. */
    private static Intent tap(ActivityController<?> c, SimCard card) throws Exception {
        NfcHost.tap(c, card);
        Intent[] next = new Intent[1];
        // The lambda stores the peeked intent in the array. Peeking leaves it queued, so
        // getNextStartedActivity returns it afterwards, or null when only a prompt appeared.
        await(() -> (next[0] = shadowOf(c.get()).peekNextStartedActivity()) != null || prompt() != null);
        return shadowOf(c.get()).getNextStartedActivity();
    }

    /** The prompt dialog on screen, if any. */
    static CustomDialog prompt() {
        // Only a CustomDialog counts. Any other latest dialog, or none, gives null.
        return ShadowDialog.getLatestDialog() instanceof CustomDialog ? (CustomDialog) ShadowDialog.getLatestDialog() : null;
    }

    private static ActivityController<MainActivity> main() throws Exception {
        // NFC is enabled before MainActivity is built.
        NfcHost.enableNfc();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        FrameLayout frame = c.get().findViewById(R.id.main_frame_layout);
        frame.getChildAt(frame.getChildCount() - 1).performClick(); // the first-run guide layer
        return c;
    }

    @Test
    public void tappedCardsOpenTheirInformation() throws Exception {
        ActivityController<MainActivity> c = main();
        Intent transit = tap(c, new TransitCard());
        assertEquals(HFTongInfoActivity.class.getName(), transit.getComponent().getClassName());
        ActivityController<HFTongInfoActivity> info = Robolectric.buildActivity(HFTongInfoActivity.class, transit).setup();
        // Two seconds of looper time after setup let the card data reach the views.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        Activity a = info.get();
        // The default transit card shows a balance of 10.00, a masked card number and two records.
        // The record layout stays hidden until the trading-record text is clicked.
        assertEquals("10.00", text(a, R.id.txtBalance));
        assertEquals("卡      号  : 12****78", text(a, R.id.txtCardId));
        assertEquals("卡 类 型 : 普通卡", text(a, R.id.ac_hft_card_version_tex));
        assertEquals("有效日期:  2015.01.01-2030.12.31", text(a, R.id.ac_hft_card_date_tex));
        assertEquals("最近2笔交易记录", text(a, R.id.hft_count_record));
        assertEquals(View.GONE, a.findViewById(R.id.ac_hftong_record_layout).getVisibility());
        a.findViewById(R.id.ac_hftong_trading_record_txt).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.ac_hftong_record_layout).getVisibility());

        // a new tap on the result screen reads again: a bank card this time
        NfcHost.tap(info, new BankCard());
        // A tap on the info screen rereads into the same activity, switching it to the bank card's
        // balance label and card number.
        await(() -> text(a, R.id.money_type_tex).equals("电子现金余额(元)"));
        assertEquals("卡      号  : 6259**** **** ****017", text(a, R.id.txtCardId));

        c.pause().resume(); // back on the query tab
        Intent bank = tap(c, new BankCard());
        Activity b = Robolectric.buildActivity(HFTongInfoActivity.class, bank).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("50.00", text(b, R.id.txtBalance));
        assertTrue(text(b, R.id.ac_hft_type_tex), text(b, R.id.ac_hft_type_tex).startsWith("农业银行"));
        assertEquals("最近2笔交易记录", text(b, R.id.hft_count_record));

        // KaInforActivity built from the same bank intent shows the same balance and bank name.
        Activity ka = Robolectric.buildActivity(KaInforActivity.class, bank).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("50.00", text(ka, R.id.ac_ka_money_tex));
        assertTrue(text(ka, R.id.ac_ka_info_bankCardType_txt).startsWith("农业银行"));
    }

    @Test
    public void unknownCardTypeAndFailedReadShowThePrompt() throws Exception {
        ActivityController<MainActivity> c = main();
        // A card of unknown type starts no activity, so tap returns null, and the prompt is shown
        // instead.
        assertEquals(null, tap(c, new TransitCard("transit-unknown-type.properties")));
        assertEquals("请刷合肥通卡或银行卡\n查询时请勿拿开卡片", ((TextView) prompt().findViewById(R.id.message)).getText().toString());
        ShadowDialog.reset();
        TransitCard gone = new TransitCard();
        // The tag intent is built first and the card is marked removed afterwards. Delivering it
        // through newIntent then makes the read fail, which brings up a prompt.
        Intent tag = NfcHost.tagIntent(gone);
        gone.removed = true; // the card leaves the field before the app reads it
        c.newIntent(tag);
        await(() -> prompt() != null);
    }
}
