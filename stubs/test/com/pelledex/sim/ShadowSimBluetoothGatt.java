package com.pelledex.sim;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in (host side): joins android.bluetooth.BluetoothGatt to the simulated BLE reader at the
 * device's address; every callback comes asynchronously, as from the system.
 */
@Implements(BluetoothGatt.class)
public class ShadowSimBluetoothGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    private BleReader reader() {
        return BleReader.at(gatt.getDevice().getAddress());
    }

    private void state(boolean up) {
        BleReader.BINDER.schedule(() -> getGattCallback().onConnectionStateChange(gatt,
                up ? BluetoothGatt.GATT_SUCCESS : 133, up ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED),
                BleReader.CONNECT_MILLIS, TimeUnit.MILLISECONDS);
    }

    /** Called when the phone opens the connection. */
    void opened() {
        state(reader() != null);
    }

    @Implementation
    @Override
    protected boolean connect() {
        opened();
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        BleReader.BINDER.execute(() -> getGattCallback().onConnectionStateChange(gatt,
                BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        BleReader.BINDER.execute(() -> getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        List<BluetoothGattService> list = new ArrayList<>();
        // The reader's service is listed even before discoverServices has run, whereas Android
        // lists only the services a completed discovery found.
        if (reader() != null) list.add(reader().service);
        return list;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor d) {
        BleReader.BINDER.execute(() -> getGattCallback().onDescriptorWrite(gatt, d, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    /** A write in flight: as the system's stack, another is refused until its callback. */
    private volatile boolean writing;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
        BleReader reader = reader();
        if (reader == null || writing) return false;
        writing = true;
        byte[] chunk = c.getValue().clone();
        BleReader.BINDER.execute(() -> {
            writing = false;
            getGattCallback().onCharacteristicWrite(gatt, c, BluetoothGatt.GATT_SUCCESS);
        });
        reader.onWrite(gatt, getGattCallback(), chunk);
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
        BleReader reader = reader();
        if (reader == null) return false;
        BleReader.BINDER.execute(() -> {
            // Whatever characteristic is asked for, it gets the reader's battery value, whereas
            // Android reads that characteristic from the remote device.
            c.setValue(reader.batteryValue());
            getGattCallback().onCharacteristicRead(gatt, c, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }
}
