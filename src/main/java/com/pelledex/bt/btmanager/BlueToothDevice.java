/*
 * Holds the app's single AndroidDeviceApi and exchanges raw byte commands over it.
 * getBtDeviceInstance creates the one object lazily. Callers connect by MAC address, then send
 * frames through cardTransmitByte (wait argument 3) or cardTransmitWaitTime (caller's wait). A
 * null reply is replaced by the bytes 6F FF, so callers never get null, and cardTransmit returns
 * the same reply as hex text.
 */
package com.pelledex.bt.btmanager;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.pelledex.util.jwbaseutil.JWBaseUtil;
import com.cylalix.tyblelib.AndroidDeviceApi;

public class BlueToothDevice {
	private static BlueToothDevice mBlueDevice = null;
	private AndroidDeviceApi<Boolean, Context, Object> mDeviceApi;

	/**
	 * Created on the first call; every later call returns that same object.
	 */
	public static BlueToothDevice getBtDeviceInstance() {
		if (mBlueDevice == null)
			mBlueDevice = new BlueToothDevice();
		return mBlueDevice;
	}

	private BlueToothDevice() {
		mDeviceApi = new AndroidDeviceApi<Boolean, Context, Object>();
	}

	public BluetoothDevice[] scan(int timeout) {
		return mDeviceApi.scan(timeout);
	}

	public boolean isOpened() {
		return mDeviceApi.isOpened();
	}

	public boolean reOpen() {
		return mDeviceApi.reopen();
	}

	public String cardTransmit(byte[] data, int length) {
		return JWBaseUtil.byte2hex(cardTransmitByte(data, length));
	}

	public byte[] cardTransmitByte(byte[] data, int length) {
		// Only the first length bytes are sent, so data may be longer than the command. A length
		// above data.length makes arraycopy throw IndexOutOfBoundsException.
		byte[] cmd = new byte[length];
		System.arraycopy(data, 0, cmd, 0, length);

		Log.i("btdevice cmd:", JWBaseUtil.byte2hex(cmd));
		byte[] resp = mDeviceApi.exchangeWithData(cmd, 3);
		if (resp != null)
			Log.i("btdevice resp:", JWBaseUtil.byte2hex(resp));
		else {
			Log.i("btdevice resp:", "null");
			resp = new byte[] { (byte) 0x6F, (byte) 0xFF };
		}
		return resp;
	}

	/**
	 * Same as cardTransmitByte, except the wait comes from the caller and a null reply is not
	 * logged.
	 */
	public byte[] cardTransmitWaitTime(byte[] data, int length, int waitTime) {
		byte[] cmd = new byte[length];
		System.arraycopy(data, 0, cmd, 0, length);

		Log.i("btdevice cmd:", JWBaseUtil.byte2hex(cmd));
		byte[] resp = mDeviceApi.exchangeWithData(cmd, waitTime);
		if (resp != null)
			Log.i("btdevice resp:", JWBaseUtil.byte2hex(resp));
		else {
			resp = new byte[] { (byte) 0x6F, (byte) 0xFF };
		}
		return resp;
	}

	public boolean connect(String mac) {
		return mDeviceApi.openWithAddress(mac, 5);
	}
	
	public void disconnect() {
		mDeviceApi.close();
	}

	/**
	 * Sends the same 5-byte frame that BTCardManager.getTerminalId builds, and returns the reply
	 * unparsed.
	 */
	public byte[] getTerminalInfo() {
		byte[] byCmd = new byte[5];
		byCmd[0] = 0x7E;
		byCmd[1] = 0x10;
		byCmd[2] = 0x00;
		byCmd[3] = 0x01;
		byCmd[4] = 0x00;
		return cardTransmitByte(byCmd, byCmd.length);
	}

	/**
	 * Exposes the shared API so an Iso7816_ble.Tag can talk over the same connection.
	 */
	public AndroidDeviceApi<Boolean, Context, Object> getDevice() {
		return mDeviceApi;
	}
}
