/*
 * Runs a legacy BLE scan on the default adapter and records each sighting in a static map keyed by
 * address. A device seen more than once keeps one entry, in the order first found. Results stay
 * until the next startScan or clearDevices.
 */
package com.cylalix.tyblelib.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.LinkedHashMap;
import java.util.Map;

public class BleScanner {

    /**
     * Null when the platform has no Bluetooth adapter; startScan and stopScan then return false.
     */
    public static BluetoothAdapter adapter;
    private static Map<String, BluetoothDevice> devices = new LinkedHashMap<>();

    private static final BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            addDevice(device);
        }
    };

    static {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public static boolean stopScan() {
        if (null == adapter) {
            return false;
        } else {
            adapter.stopLeScan(callback);
            return true;
        }
    }

    public static boolean startScan() {
        // Cleared before the adapter checks, so old results are gone even when the scan cannot
        // start.
        devices.clear();
        if (null == adapter) {
            return false;
        } else {
            if (adapter.isEnabled()) {
                return adapter.startLeScan(callback);
            } else {
                return false;
            }
        }
    }

    public static boolean clearDevices() {
        devices.clear();
        return true;
    }

    public static synchronized void addDevice(BluetoothDevice device) {
        devices.put(device.getAddress(), device);
    }

    public static Map<String, BluetoothDevice> getDevices() {
        // Returns the live map rather than a copy, so results from a running scan keep appearing
        // in it.
        return devices;
    }
}
