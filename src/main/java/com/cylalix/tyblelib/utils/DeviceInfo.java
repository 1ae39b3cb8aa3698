/*
 * Pairs a scanned device's name and address with its BluetoothDevice. Name and address are fixed
 * after construction and only the device can be replaced. toString returns the name.
 */
package com.cylalix.tyblelib.utils;

import android.bluetooth.BluetoothDevice;

public class DeviceInfo {
    private String name = "";
    private String address = "";
    private BluetoothDevice device = null;

    public DeviceInfo(String name, String address, BluetoothDevice device) {
        this.name = name;
        this.address = address;
        this.device = device;
    }

    @Override
    public String toString() {
        return name;
    }

    public String getName() {
        return name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public String getAddress() {
        return address;
    }

}
