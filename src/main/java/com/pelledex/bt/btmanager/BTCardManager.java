/*
 * Wraps one Bluetooth card reader behind the CardManager interface. Connection calls (scan,
 * connect, isOpened, reOpen, disconnect) pass straight to a BlueToothDevice. Card-data calls go to
 * a BtCardApplet picked by type, which talks through an Iso7816_ble.Tag built over the device's
 * AndroidDeviceApi. Because the tag is created in the constructor, the device must exist before
 * construction. Reader commands (atr, battery, terminal id) are raw byte frames, and a 6F FF reply
 * means the device returned nothing.
 */
package com.pelledex.bt.btmanager;

import android.bluetooth.BluetoothDevice;

import com.pelledex.bt.applet.factory.BtCardApplet;
import com.pelledex.bt.applet.factory.BtCardAppletFactory;
import com.pelledex.bt.btdrive.Iso7816_ble;
import com.pelledex.util.cardmanager.CardManager;
import com.pelledex.util.def.CardDef;
import com.pelledex.util.def.CardManagerUtil;
import com.pelledex.util.jwbaseutil.JWBaseUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BTCardManager implements CardManager {
	private BlueToothDevice mBlueDevice;
	private BtCardApplet mBtCardApplet;

	/**
	 * Built over the same AndroidDeviceApi as mBlueDevice, so applet traffic and raw commands
	 * share one link.
	 */
	Iso7816_ble.Tag mIso7816_bleTag;

	/**
	 * 获得本系统版本号
	 */
	public static String getVersion() {
		return "1.1.1116";
	}

	/**
	 * Uses the process-wide singleton, so every manager built this way shares one connection.
	 */
	public BTCardManager(int nType) {
		mBlueDevice = BlueToothDevice.getBtDeviceInstance();
		mBtCardApplet = BtCardAppletFactory.getCardApplet(nType);
		mIso7816_bleTag = new Iso7816_ble.Tag(mBlueDevice.getDevice());
	}

	/**
	 * The given device must be non-null, since getDevice is called on it right away.
	 */
	public BTCardManager(int nType, BlueToothDevice blueDevice) {
		mBlueDevice = blueDevice;
		mIso7816_bleTag = new Iso7816_ble.Tag(mBlueDevice.getDevice());
		mBtCardApplet = BtCardAppletFactory.getCardApplet(nType);
	}

	public BluetoothDevice[] scan(int timeout) {
		return mBlueDevice.scan(timeout);
	}

	public boolean isOpened() {
		return mBlueDevice.isOpened();
	}

	public boolean reOpen() {
		return mBlueDevice.reOpen();
	}

	public boolean atr() {
		byte[] cmd = { (byte) 0xff, (byte) 0x70, 2, 0, 2, 0, 2 };
		byte[] resp = mBlueDevice.cardTransmitByte(cmd, cmd.length);
		// Any reply other than 66 00, or the 6F FF that stands for no reply, counts as success.
		return !Arrays.equals(resp, new byte[] { (byte) 0x66, (byte) 0x00 })
				&& !Arrays.equals(resp, new byte[] { (byte) 0x6F, (byte) 0xFF });
	}

	public boolean connect(String mac) {
		return mBlueDevice.connect(mac);
	}

	public void disconnect() {
		mBlueDevice.disconnect();
	}

	/**
	 * Returns the applet's raw string with no error mapping, unlike getCardOffLineInfo; applet
	 * IOExceptions reach the caller.
	 */
	public String getCardOffLineInfoSimple(int nType) throws IOException {
		if (mBlueDevice == null) {
			throw new IOException();
		}
		return mBtCardApplet.getCardOffLineInfo(mIso7816_bleTag, nType);
	}

	@Override
	public Map<String, Object> getCardOffLineInfo(int nType) {
		String szdata;
		Map<String, Object> map;
		if (mIso7816_bleTag != null)
			try {
				szdata = this.mBtCardApplet.getCardOffLineInfo(this.mIso7816_bleTag, nType);
				// A string listed in ERR_STRARRAY is an error text, not card data, but it is still
				// passed along as the payload.
				if (CardDef.ERR_STRARRAY.contains(szdata)) {
					map = CardManagerUtil.packCardOut(0x53000004, szdata);
				} else {
					map = CardManagerUtil.packCardOut(0x0, szdata);
				}
			} catch (IOException e) {
				e.printStackTrace();
				map = CardManagerUtil.packCardOut(0x53000002, "设备异常");
			}
		else {
			map = CardManagerUtil.packCardOut(0x53000001, "NFC环境初始化错误");
		} 
		return map;
	}

	@Override
	public HashMap<String, String> getMapForHostTradeResponse(String szResponse) throws IOException {
		return mBtCardApplet.getMapForHostTradeResponse(this.mIso7816_bleTag, szResponse);
	}

	@Override
	public HashMap<String, String> getMapForOnlineStartTrade(String szParames) throws IOException {
		return mBtCardApplet.getMapForOnlineStartTrade(this.mIso7816_bleTag, szParames);
	}

	/**
	 * Returns -1 when the device is not open and -2 when the reply is 6FFF. Otherwise it parses
	 * the first 8 hex chars (4 bytes) as base 16, so a reply starting "00000064" gives 100.
	 */
	public int getElectricity() {
		int i = -1;
		if (mBlueDevice.isOpened())
		{
			byte[] bs = new byte[5];
			bs[0] = 0x7E;
			bs[1] = 24;
			bs[4] = 1;
			String s = mBlueDevice.cardTransmit(bs, bs.length);
			// Compared ignoring case, so both "6fff" and "6FFF" count as no reply.
			if (!s.equalsIgnoreCase("6FFF"))
			{ i = Integer.valueOf(s.substring(0, 8), 16); }
			else {
				i = -2;
			}
		}

		return i;
	}

	/**
	 * Returns null when the device is not open or the reply is 6FFF.
	 */
	public String getTerminalId() {
		String s = null;
		if (mBlueDevice.isOpened())
		{
			byte[] bs = new byte[5];
			bs[0] = 0x7E;
			bs[1] = 16;
			bs[3] = 1;
			String s1 = mBlueDevice.cardTransmit(bs, bs.length);
			// Compared with case, unlike getElectricity.
			if (!s1.equals("6FFF"))
			{
				// Hex chars 2-3 hold a byte count, doubled to get a char count: a count of 05
				// gives i = 10, so chars 4 to 14 are taken.
				int i = 2 * Integer.valueOf(s1.substring(2, 4), 16);
				// new String(byte[]) uses the platform default charset.
				s = new String(JWBaseUtil.hex2byte(s1.substring(4, 4 + i)));
			}
		}

		return s;
	}

	/**
	 * Always returns null.
	 */
	@Override
	public HashMap<String, String> getTransProv(Object[] objList) {
		return null;
	}
}
