package com.cylalix.tyblelib.utils;

import android.bluetooth.BluetoothDevice;

import java.util.HashSet;
import java.util.Set;

/**
 * Filters scan results: a device is kept once per scan, and only with a name and an address.
 * Each scan result runs on its own thread, so the kept device is held per thread.
 */
public class DeviceFilter {
    private static final Set<String> seen = new HashSet<>();
    private static final ThreadLocal<DeviceInfo> filtered = new ThreadLocal<>();

    public static synchronized void reset() {
        seen.clear();
    }

    public static void filter(BluetoothDevice device) {
        DeviceInfo info = null;
        if (device != null && device.getName() != null && device.getAddress() != null) {
            synchronized (DeviceFilter.class) {
                if (seen.add(device.getAddress())) {
                    info = new DeviceInfo(device.getName(), device.getAddress(), device);
                }
            }
        }
        filtered.set(info);
    }

    public static DeviceInfo getFilteredDevice() {
        return filtered.get();
    }
}
