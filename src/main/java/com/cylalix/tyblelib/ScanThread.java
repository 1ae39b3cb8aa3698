/*
 * One thread runs per scan result. It passes the device to DeviceFilter, then adds the device
 * DeviceFilter reports as filtered to the client's static deviceScanner.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothDevice;

import com.cylalix.tyblelib.utils.DeviceFilter;

class ScanThread extends Thread
{
    final LeScanListener listener;
    private final BluetoothDevice device;
    
    ScanThread(LeScanListener leScanListener, BluetoothDevice bluetoothDevice)
    {
        
        listener = leScanListener;
        device = bluetoothDevice;
    }
    
    @Override
    public void run()
    {
        DeviceFilter.filter(device);
        BluetoothLeClient.deviceScanner.add(DeviceFilter.getFilteredDevice());
    }
}
