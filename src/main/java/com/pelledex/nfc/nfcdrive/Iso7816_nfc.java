/*
 * Builds ISO 7816-4 command APDUs and sends them to a contactless card through Android's IsoDep.
 * apdu lays out the bytes; each Tag command method goes through transceive, which splits the
 * card's answer into data and the two-byte status word it returns. The data is kept on the Tag
 * until the next exchange, so callers check the status and then read it with getRes or
 * getResponse.
 */
package com.pelledex.nfc.nfcdrive;

import android.nfc.tech.IsoDep;

import com.pelledex.util.def.DeviceConnectException;
import com.pelledex.util.def.DeviceTransException;
import com.pelledex.util.jwbaseutil.JWBaseUtil;

import java.io.IOException;
import java.util.Arrays;

/**
 * ISO 7816-4 指令，经 NFC IsoDep 发送
 */
public class Iso7816_nfc {

	/** 组装指令：CLA INS P1 P2 [Lc 数据] [Le=00] */
	public static byte[] apdu(int cla, int ins, int p1, int p2, byte[] data, boolean le) {
		int n = data == null ? 0 : data.length;
		// Length is the header, plus Lc and the data when data is present, plus one Le byte; e.g.
		// a 7-byte AID with Le gives 4+1+7+1 = 13 bytes, and the Le byte stays 0.
		byte[] apdu = new byte[4 + (n > 0 ? 1 + n : 0) + (le ? 1 : 0)];
		apdu[0] = (byte) cla;
		apdu[1] = (byte) ins;
		apdu[2] = (byte) p1;
		apdu[3] = (byte) p2;
		if (n > 0) {
			apdu[4] = (byte) n;
			System.arraycopy(data, 0, apdu, 5, n);
		}
		return apdu;
	}

	public static class Tag {
		private final IsoDep mIsoDep;
		/**
		 * A failed exchange throws before this is assigned, so the data from the last successful
		 * command stays in place.
		 */
		private byte[] m_byResponse = new byte[0];

		public Tag(IsoDep isoDep) {
			mIsoDep = isoDep;
		}

		public void connect() throws DeviceConnectException {
			try {
				// Connecting is skipped when a connection already exists, so callers may call this
				// before every exchange.
				if (!mIsoDep.isConnected())
					mIsoDep.connect();
			} catch (Exception e) {
				throw new DeviceConnectException("NFC通讯异常", e);
			}
		}

		public void close() {
			try {
				mIsoDep.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 发送指令，保存响应数据（不含状态字），返回状态字
		 */
		public int transceive(byte[] apdu) throws DeviceTransException {
			byte[] res;
			try {
				res = mIsoDep.transceive(apdu);
			} catch (Exception e) {
				throw new DeviceTransException("指令发送失败", e);
			}
			if (res == null || res.length < 2)
				throw new DeviceTransException("指令发送失败", null);
			m_byResponse = Arrays.copyOf(res, res.length - 2);
			// e.g. a reply ending 90 00 returns 0x9000, and those two bytes are not part of the
			// stored data.
			return ((res[res.length - 2] & 0xFF) << 8) | (res[res.length - 1] & 0xFF);
		}

		public int sendAPDU(String szApdu) throws DeviceTransException {
			return transceive(JWBaseUtil.hex2byte(szApdu));
		}

		private int command(int cla, int ins, int p1, int p2, byte[] data, boolean le) throws DeviceTransException {
			return transceive(apdu(cla, ins, p1, p2, data, le));
		}

		public int selectByName(byte[] aid) throws DeviceTransException {
			return command(0x00, 0xA4, 0x04, 0x00, aid, true);
		}

		public int selectByID(byte[] fid) throws DeviceTransException {
			return command(0x00, 0xA4, 0x00, 0x00, fid, true);
		}

		public int readBinary(int sfi) throws DeviceTransException {
			// Bit 8 of P1 set means the low bits name the short file, e.g. SFI 0x15 gives P1 0x95,
			// read from offset 0.
			return command(0x00, 0xB0, 0x80 | sfi, 0x00, null, true);
		}

		public int readRecord(int sfi, int recNo) throws DeviceTransException {
			// The SFI goes in the top five bits and 0x04 selects by record number, e.g. SFI 1
			// gives P2 0x0C.
			return command(0x00, 0xB2, recNo, (sfi << 3) | 0x04, null, true);
		}

		public int verify(byte[] pin) throws DeviceTransException {
			return command(0x00, 0x20, 0x00, 0x00, pin, false);
		}

		public int getData(byte p1, byte p2) throws DeviceTransException {
			return command(0x80, 0xCA, p1, p2, null, true);
		}

		/** 上一条指令的响应数据（十六进制，不含状态字） */
		public String getRes() {
			return JWBaseUtil.byte2hex(m_byResponse);
		}

		public byte[] getResponse() {
			return m_byResponse;
		}
	}
}
