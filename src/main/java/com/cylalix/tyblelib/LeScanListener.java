/*
 * Receives BLE scan results and hands each device to a new ScanThread, so filtering runs off the
 * scan callback.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

class LeScanListener implements BluetoothAdapter.LeScanCallback {
	final BluetoothLeClient client;
	
	LeScanListener(BluetoothLeClient bluetoothleclient)
    {
		
        client = bluetoothleclient;
    
    }

	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		new ScanThread(this, device).start();
		
	}

}
