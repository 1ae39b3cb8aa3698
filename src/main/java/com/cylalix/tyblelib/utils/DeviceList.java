/*
 * Keeps one static list of DeviceInfo entries, one per address, filled from address-keyed maps or
 * from single entries. Every instance shares that list. Each constructor call replaces it with an
 * empty one.
 */
package com.cylalix.tyblelib.utils;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Map;

public class DeviceList {
    public static ArrayList<DeviceInfo> devices;

    public DeviceList() {
        devices = new ArrayList<>();
    }

    public synchronized void updateDevices(Map<String, BluetoothDevice> lastDevices) {
        addDevices(lastDevices);
    }

    /**
     * Entries with a null name or address are skipped. A known address only gets its
     * BluetoothDevice replaced, so it keeps the name first seen. Unlike updateDevices, this method
     * is not synchronized.
     */
    public void addDevices(Map<String, BluetoothDevice> lastDevices) {
        String[] keys = lastDevices.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length; i++) {
            BluetoothDevice info = lastDevices.get(keys[i]);

            if (info != null) {
                String name = info.getName();
                String address = info.getAddress();
                DeviceInfo device = new DeviceInfo(name, address, info);
                if (null != name && null != address && null != info) {
                    int index = findIndexByAddress(address, devices);
                    if (index >= 0) {
                        devices.get(index).setDevice(info);
                    } else {
                        devices.add(device);
                    }
                }
            }
        }

    }

    /**
     * Adds one filtered scan result; null and known addresses are skipped.
     */
    public synchronized void add(DeviceInfo device) {
        if (device != null && findIndexByAddress(device.getAddress(), devices) < 0) {
            devices.add(device);
        }
    }

    /**
     * Linear search on the exact address string; returns -1 when no entry matches.
     */
    private int findIndexByAddress(String address, ArrayList<DeviceInfo> devices) {
        int size = devices.size();
        for (int i = 0; i < size; i++) {
            if (devices.get(i).getAddress().equals(address)) {
                return i;
            }
        }
        return -1;
    }


}
