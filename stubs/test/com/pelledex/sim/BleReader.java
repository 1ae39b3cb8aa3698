package com.pelledex.sim;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Stand-in: a BLE card reader (a device). It advertises under its name and address, exposes the GATT
 * service of the reader library (write and notify characteristics, with the notification descriptor,
 * and a battery characteristic 2A19), takes CCID-style frames (6F, 4-byte little-endian length, 10-byte
 * header) and answers in reader frames (80 ...) split into 20-byte notifications, as a reader does.
 * It answers power-on (FF70...) with the card's ATR, the terminal id request (7E10...) with its id, and
 * passes every other command to the simulated card it holds (66 00 when it holds none). Callbacks run
 * on one thread of their own, like the system's Bluetooth binder thread, and a connection takes
 * a moment to come up.
 */
public class BleReader {
    static final UUID SERVICE = UUID.fromString("b80ef097-5332-482a-a0bb-795402319a2f");
    static final UUID WRITE = UUID.fromString("1193439d-c7cf-4494-83ce-7dc7079c7b3f");
    static final UUID NOTIFY = UUID.fromString("5712bd0c-6ffd-4890-ad1e-90a4c0f9ceec");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    private static final Map<String, BleReader> IN_RANGE = new ConcurrentHashMap<>();
    static final ScheduledExecutorService BINDER = Executors.newSingleThreadScheduledExecutor();
    /** How long a connection takes to come up, as over the air. */
    static final long CONNECT_MILLIS = 100;

    public final String address, name, terminalId;
    public volatile SimCard card;
    public volatile int battery = 75;
    final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

    public BleReader(String address, String name, String terminalId, SimCard card) {
        this.address = address;
        this.name = name;
        this.terminalId = terminalId;
        this.card = card;
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(BATTERY,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
    }

    /** Switches the reader on near the phone. */
    public BleReader switchOn() {
        IN_RANGE.put(address, this);
        return this;
    }

    public void switchOff() {
        IN_RANGE.remove(address);
    }

    static BleReader at(String address) {
        return IN_RANGE.get(address);
    }

    static Iterable<BleReader> inRange() {
        return IN_RANGE.values();
    }

    /** The battery level as the reader's firmware reports it: four bytes, big-endian. */
    byte[] batteryValue() {
        return new byte[] {0, 0, 0, (byte) battery};
    }

    /** One chunk written by the phone; a whole frame is answered with notifications. */
    synchronized void onWrite(BluetoothGatt gatt, BluetoothGattCallback cb, byte[] chunk) {
        frame.write(chunk, 0, chunk.length);
        byte[] f = frame.toByteArray();
        if (f.length < 10) return;
        int len = (f[1] & 0xFF) | (f[2] & 0xFF) << 8 | (f[3] & 0xFF) << 16 | (f[4] & 0xFF) << 24;
        if (f.length < 10 + len) return;
        frame.reset();
        byte[] answer = answer(Arrays.copyOfRange(f, 10, 10 + len));
        byte[] out = new byte[10 + answer.length];
        out[0] = (byte) 0x80;
        out[1] = (byte) answer.length;
        out[2] = (byte) (answer.length >> 8);
        System.arraycopy(answer, 0, out, 10, answer.length);
        for (int off = 0; off < out.length; off += 20) {
            byte[] part = Arrays.copyOfRange(out, off, Math.min(out.length, off + 20));
            BINDER.execute(() -> {
                notify.setValue(part);
                cb.onCharacteristicChanged(gatt, notify);
            });
        }
    }

    private byte[] answer(byte[] cmd) {
        String hex = SimCard.hex(cmd);
        if (hex.startsWith("FF70")) return card == null || card.removed ? SimCard.hex("6600") : SimCard.hex("3B0214509000");
        if (hex.startsWith("7E10")) {
            byte[] id = terminalId.getBytes();
            byte[] r = new byte[2 + id.length];
            r[1] = (byte) id.length;
            System.arraycopy(id, 0, r, 2, id.length);
            return r;
        }
        return card == null || card.removed ? SimCard.hex("6600") : card.transmit(cmd);
    }
}
