package com.pelledex.sim;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in (host side): a LE scan reports every simulated reader that is switched on, under its name.
 */
@Implements(BluetoothAdapter.class)
public class ShadowSimBluetoothAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        super.startLeScan(callback);
        for (BleReader reader : BleReader.inRange()) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(reader.address);
            ((ShadowBluetoothDevice) Shadow.extract(device)).setName(reader.name);
            // Each reader is reported once, with a fixed RSSI of -50 and an empty scan record,
            // whereas Android passes the received advertisement.
            BleReader.BINDER.execute(() -> callback.onLeScan(device, -50, new byte[0]));
        }
        return true;
    }
}
