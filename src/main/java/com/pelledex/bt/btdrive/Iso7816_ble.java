/*
 * Drives a card through a Bluetooth reader: each Tag command builds an APDU with Iso7816_nfc.apdu,
 * sends it through the device API with a three-second wait, keeps the answer's data without its
 * status word, and returns that status word as an int. getRes and getResponse then read the data
 * of the latest answer.
 */
package com.pelledex.bt.btdrive;

import android.content.Context;

import com.cylalix.tyblelib.AndroidDeviceApi;
import com.pelledex.nfc.nfcdrive.Iso7816_nfc;
import com.pelledex.util.jwbaseutil.JWBaseUtil;

import java.io.IOException;
import java.util.Arrays;

/**
 * ISO 7816-4 指令，经蓝牙读卡器发送
 */
public class Iso7816_ble {

	public static class Tag {
		private static final int WAIT_SECONDS = 3;
		private final AndroidDeviceApi<Boolean, Context, Object> mDeviceApi;
		/**
		 * Empty until the first answer, then replaced rather than appended by each one.
		 */
		private byte[] m_byResponse = new byte[0];

		public Tag(AndroidDeviceApi<Boolean, Context, Object> deviceApi) {
			mDeviceApi = deviceApi;
		}

		public boolean isOpen() {
			return mDeviceApi.isOpened();
		}

		/**
		 * 发送指令，保存响应数据（不含状态字），返回状态字；无应答时抛出 IOException
		 */
		public int transceive(byte[] apdu) throws IOException {
			byte[] res = mDeviceApi.exchangeWithData(apdu, WAIT_SECONDS);
			// A missing or one-byte answer throws before the stored response changes, so it still
			// holds the previous data.
			if (res == null || res.length < 2)
				throw new IOException("读卡器无应答");
			m_byResponse = Arrays.copyOf(res, res.length - 2);
			// An answer ending 90 00 returns 0x9000.
			return ((res[res.length - 2] & 0xFF) << 8) | (res[res.length - 1] & 0xFF);
		}

		public int sendAPDU(String szApdu) throws IOException {
			return transceive(JWBaseUtil.hex2byte(szApdu));
		}

		private int command(int cla, int ins, int p1, int p2, byte[] data, boolean le) throws IOException {
			return transceive(Iso7816_nfc.apdu(cla, ins, p1, p2, data, le));
		}

		public int selectByName(byte[] aid) throws IOException {
			return command(0x00, 0xA4, 0x04, 0x00, aid, true);
		}

		public int selectByID(byte[] fid) throws IOException {
			return command(0x00, 0xA4, 0x00, 0x00, fid, true);
		}

		public int readBinary(int sfi) throws IOException {
			// P1 with its high bit set carries the short file identifier in its low five bits.
			return command(0x00, 0xB0, 0x80 | sfi, 0x00, null, true);
		}

		public int readRecord(int sfi, int recNo) throws IOException {
			// P2 holds the SFI in its upper five bits and 4 marks P1 as a record number: SFI 1,
			// record 2 gives P1 02, P2 0C.
			return command(0x00, 0xB2, recNo, (sfi << 3) | 0x04, null, true);
		}

		public int verify(byte[] pin) throws IOException {
			// No Le, since VERIFY answers with a status word only.
			return command(0x00, 0x20, 0x00, 0x00, pin, false);
		}

		public int getData(byte p1, byte p2) throws IOException {
			return command(0x80, 0xCA, p1, p2, null, true);
		}

		public String getRes() {
			return JWBaseUtil.byte2hex(m_byResponse);
		}

		public byte[] getResponse() {
			return m_byResponse;
		}
	}
}
