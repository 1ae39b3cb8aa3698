/*
 * Drives BTCardManager against a simulated BLE reader under Robolectric, with the simulated
 * Bluetooth adapter, device and GATT shadows installed. Each blocking manager call is handed to
 * one background thread through run, which keeps moving the main looper's clock forward so that
 * work posted to the looper can finish while the call waits for it. The tests cover a full scan,
 * connect, card-read and disconnect sequence. They also check the error results for a reader that
 * is switched off, a reader with no card, a card missing a data file and a malformed load request.
 */
package com.pelledex.bt.btmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.cylalix.tyblelib.utils.BleScanner;
import com.pelledex.sim.BleReader;
import com.pelledex.sim.ShadowSimBluetoothAdapter;
import com.pelledex.sim.ShadowSimBluetoothDevice;
import com.pelledex.sim.ShadowSimBluetoothGatt;
import com.pelledex.sim.TransitCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowSimBluetoothAdapter.class, ShadowSimBluetoothDevice.class, ShadowSimBluetoothGatt.class})
public class BTCardManagerTest {
    // Address the reader is registered under in readerOn. Scan results and every connect call are
    // checked against it.
    public static final String MAC = "C8:FD:19:00:00:01";
    // A single worker thread, so manager calls in a test run one after another and never on the
    // main looper's thread.
    private final ExecutorService caller = Executors.newSingleThreadExecutor();

    /** Turns Bluetooth on and the reader, holding a transit card, near the phone. */
    public static BleReader readerOn(TransitCard card) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The switched-on reader is returned so that tests can later switch it off and on again to
        // make it vanish and reappear.
        return new BleReader(MAC, "TY-BLE-0001", "TY0000000001", card).switchOn();
    }

    /** Runs a blocking reader call off the main thread while the phone's clock goes on. */
    public static <T> T run(ExecutorService caller, Callable<T> call) throws Exception {
        Future<T> f = caller.submit(call);
        // At most 600 rounds of 100 ms looper time, which is 60 seconds of simulated time. The 5
        // ms real sleep lets the worker thread progress between rounds.
        for (int i = 0; i < 600 && !f.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        // If the call is still running after the loop, get blocks until it ends. An exception
        // thrown by the call surfaces here wrapped in an ExecutionException.
        return f.get();
    }

    private BTCardManager manager;

    @Before
    public void setUp() {
        // A fresh manager for each test, so a connection left by one test does not carry into the
        // next.
        manager = new BTCardManager(4);
    }

    // Reads one offline card field by its code. It fails with the whole result map as the message
    // unless ResultCode is 0, and returns ResultData otherwise.
    private Object data(int code) throws Exception {
        Map<String, Object> m = run(caller, () -> manager.getCardOffLineInfo(code));
        assertEquals(m.toString(), 0, m.get("ResultCode"));
        return m.get("ResultData");
    }

    @Test
    public void scanConnectAndReadTheCardInTheReader() throws Exception {
        readerOn(new TransitCard());
        // Exactly one device, the simulated reader, must be found.
        BluetoothDevice[] found = run(caller, () -> manager.scan(2));
        assertEquals(1, found.length);
        assertEquals(MAC, found[0].getAddress());
        // BleScanner is driven on its own through its static adapter field. The loop waits up to
        // about one second of real time (100 × 10 ms) for its device map to fill.
        BleScanner.adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(BleScanner.startScan());
        for (int i = 0; i < 100 && BleScanner.getDevices().isEmpty(); i++) Thread.sleep(10);
        assertTrue(BleScanner.getDevices().containsKey(MAC));
        assertTrue(BleScanner.stopScan());
        // Both connect and atr must succeed before any card field can be read.
        assertTrue(run(caller, () -> manager.connect(MAC)));
        assertTrue(run(caller, manager::atr));
        assertEquals("12345678", data(2));
        assertEquals("1000", data(1));
        assertEquals("2015010120301231", data(3));
        assertEquals("0100", data(7));
        assertTrue(((String) data(10)).startsWith("交易序号:2|"));
        assertEquals("TY0000000001", run(caller, manager::getTerminalId));
        assertEquals(75, (int) run(caller, manager::getElectricity));
        // disconnect returns nothing, so it is wrapped in a Callable that returns null to go
        // through run.
        run(caller, () -> {
            manager.disconnect();
            return null;
        });
        assertFalse(manager.isOpened());
    }

    @Test
    public void noReaderAndNoCardGiveTheirErrors() throws Exception {
        // A reader holding no card. It starts switched off, so connect fails and getElectricity
        // reports -1.
        BleReader reader = readerOn(null);
        reader.switchOff();
        assertFalse(run(caller, () -> manager.connect(MAC)));
        assertEquals(-1, (int) run(caller, manager::getElectricity));
        reader.switchOn();
        // Once the reader is on, connect succeeds but atr fails because no card answers. A card
        // read then returns a nonzero ResultCode.
        assertTrue(run(caller, () -> manager.connect(MAC)));
        assertFalse(run(caller, manager::atr));
        assertEquals(0x53000004, run(caller, () -> manager.getCardOffLineInfo(2)).get("ResultCode"));
        run(caller, () -> {
            manager.disconnect();
            return null;
        });
    }

    @Test
    public void missingOwnerFileBadLoadRequestAndSilentReaderGiveErrors() throws Exception {
        // The instance initializer of this anonymous subclass removes the file16 entry from the
        // card's data before the reader is switched on.
        BleReader reader = readerOn(new TransitCard() {{
            data.remove("file16");
        }});
        assertTrue(run(caller, () -> manager.connect(MAC)));
        // Reads with code 6 and code 2 both report the same cardholder-information error in
        // ResultData.
        assertEquals("读持卡人信息有误，请确认卡片", run(caller, () -> manager.getCardOffLineInfo(6)).get("ResultData"));
        assertEquals("读持卡人信息有误，请确认卡片", run(caller, () -> manager.getCardOffLineInfo(2)).get("ResultData"));
        // For this rejected argument the error text comes back under ResultCode, not ResultData.
        assertEquals("错误的参数值", run(caller, () -> manager.getMapForOnlineStartTrade("11&313131313131")).get("ResultCode"));
        // With the reader off, atr over the existing connection fails.
        reader.switchOff();
        assertFalse(run(caller, manager::atr));
        run(caller, () -> {
            manager.disconnect();
            return null;
        });
    }
}
