/*
 * Runs BlueTradeTask recharges through a Bluetooth reader shadow holding a TransitCard, against a
 * local TradeServer. setUp must connect a BTCardManager to the reader at BTCardManagerTest.MAC
 * before a trade starts. trade() starts the whole process, waits for the UnionPay screen and for
 * the trade thread to block, answers it, then waits until the last tip no longer says to continue.
 * Each callback the trade reports is added to tips, and the tests check the last one.
 */
package com.pelledex.trade.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.pelledex.bt.btmanager.BTCardManager;
import com.pelledex.bt.btmanager.BTCardManagerTest;
import com.pelledex.sim.ShadowSimBluetoothAdapter;
import com.pelledex.sim.ShadowSimBluetoothDevice;
import com.pelledex.sim.ShadowSimBluetoothGatt;
import com.pelledex.sim.TradeServer;
import com.pelledex.sim.TransitCard;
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSimBluetoothAdapter.class, ShadowSimBluetoothDevice.class, ShadowSimBluetoothGatt.class})
public class BlueTradeTaskTest {
    private TradeServer server;
    private TransitCard card;
    private Activity activity;
    // Tips are appended by the trade while the test thread polls the list. A copy-on-write list
    // lets both go on without locking.
    private final List<Map<String, Object>> tips = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        if (Security.getProvider("BC") == null) Security.addProvider(new BouncyCastleProvider());
        server = new TradeServer();
        System.setProperty("hft.trade", server.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        card = new TransitCard();
        BTCardManagerTest.readerOn(card);
        BTCardManager reader = new BTCardManager(4);
        // Connects on its own thread and fails setUp unless the connect call returns true.
        assertTrue(BTCardManagerTest.run(Executors.newSingleThreadExecutor(), () -> reader.connect(BTCardManagerTest.MAC)));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private boolean ended() {
        // The trade is over once at least one tip exists and the newest one is not PAY_CONTINUE.
        return !tips.isEmpty() && !Integer.valueOf(TradeTaskDef.PAY_CONTINUE).equals(tips.get(tips.size() - 1).get(TradeTaskDef.PAY_RESULTSTATUS));
    }

    private void await(java.util.function.BooleanSupplier done) throws Exception {
        // Up to 400 rounds of 25 ms, about 10 seconds, idling the main looper each round so posted
        // callbacks run. The final assert fails the test if the condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    private static boolean waiting() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t instanceof BlueTradeTask.TradeThread && t.getState() == Thread.State.WAITING) return true;
        return false;
    }

    /** Starts a recharge through the reader and answers the UnionPay screen; paid only by the test. */
    private Map<String, Object> trade(boolean paid) throws Exception {
        // The order is for 2000 and MODE_TEST is used; the recorder appends each reported tip to
        // tips.
        BlueTradeTask task = BlueTradeTask.getInstance(activity, TradeTaskTest.recorder(tips), TradeTaskDef.MODE_TEST);
        task.wholeProcess(TradeTaskTest.order("2000"));
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> started[0] != null || (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, started[0].intent).setup().get();
        // The result is sent only once the trade thread is waiting for it.
        await(BlueTradeTaskTest::waiting);
        Intent answer = shadowOf(pay).getResultIntent();
        // Only a paid trade marks the server's orders paid and answers "pay_result" with
        // "success". Otherwise PayActivity's own result is passed on.
        if (paid) {
            server.orders.values().forEach(o -> o.paid = true);
            answer = new Intent().putExtra("pay_result", "success");
        }
        // The result is passed straight to the task with request code 10 and RESULT_OK.
        task.setActivityPayResult(10, Activity.RESULT_OK, answer);
        await(this::ended);
        return tips.get(tips.size() - 1);
    }

    @Test
    public void unpaidTradeThroughTheReaderFails() throws Exception {
        assertEquals(TradeTaskDef.PAY_FAIL, trade(false).get(TradeTaskDef.PAY_RESULTSTATUS));
        // A failed trade leaves the card at its starting 1000.
        assertEquals(1000, card.balance);
    }

    @Test
    public void paidTradeLoadsTheCardInTheReader() throws Exception {
        Map<String, Object> end = trade(true);
        assertEquals(end.toString(), TradeTaskDef.PAY_SUCCESS, end.get(TradeTaskDef.PAY_RESULTSTATUS));
        // 1000 + 2000 = 3000.
        assertEquals(3000, card.balance);
    }
}
