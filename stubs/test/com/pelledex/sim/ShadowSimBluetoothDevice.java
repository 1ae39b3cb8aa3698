package com.pelledex.sim;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in (host side): a connection to a BluetoothDevice reaches the simulated reader at its address,
 * or fails when no reader is there.
 */
@Implements(BluetoothDevice.class)
public class ShadowSimBluetoothDevice extends ShadowBluetoothDevice {
    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
        ((ShadowSimBluetoothGatt) Shadow.extract(gatt)).opened();
        return gatt;
    }
}
