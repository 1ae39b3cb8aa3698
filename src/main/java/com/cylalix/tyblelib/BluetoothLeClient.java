/*
 * Drives one BLE peripheral over GATT: it scans for devices, connects and waits until services are
 * ready, then exchanges framed requests and responses. Calls block the caller's thread and poll
 * volatile flags such as connected, servicesReady, connectFailed, writePending and responseReady.
 * These flags and the response buffers are shared with the BleGattCallback created from this
 * instance. connect must succeed first, because exchange needs isConnected and a non-null
 * writeCharacteristic. exchangeData builds on exchangeWithTimeout and loops over multi-packet
 * replies.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.tyblelib.utils.DeviceFilter;
import com.cylalix.tyblelib.utils.DeviceInfo;
import com.cylalix.tyblelib.utils.DeviceList;
import com.cylalix.tyblelib.utils.HexBytesUtils;
import com.cylalix.tyblelib.utils.PacketUtils;

import java.util.ArrayList;

public class BluetoothLeClient implements BluetoothLink {

	BluetoothGattCharacteristic readCharacteristic;

	BluetoothGattCharacteristic writeCharacteristic;
	boolean servicesReady = false;

	/**
	 * These UUID strings are static, so setUuids changes them for every client in the process.
	 */
	static String writeUuid = "1193439d-c7cf-4494-83ce-7dc7079c7b3f";
	static String serviceUuid = "b80ef097-5332-482a-a0bb-795402319a2f";
	static String readUuid = "25ccb710-151b-4d8e-b328-38f3fb42dc2e";
	static String notifyUuid = "5712bd0c-6ffd-4890-ad1e-90a4c0f9ceec";
	BluetoothGattCharacteristic notifyCharacteristic; // 设备往手机推送数据

	volatile boolean connecting = false;
	volatile boolean connected = false;
	volatile boolean connectFailed = false;
	byte[] readValue;
	private BluetoothAdapter bluetoothAdapter;
	private Context context;

	BluetoothGatt gatt;

	private String remoteAddress;
	private long currentTime;
	private String lastAddress = null;
	/**
	 * reopen reuses this value. It is 0 until a connect passes validation, and connect rejects 0,
	 * so an earlier address alone is not enough for reopen to succeed.
	 */
	private int connectTimeout = 0;// 记录上一次连接设置的超时时间

	/**
	 * Static and replaced on every reset; each ScanThread adds its filtered device here from its
	 * own thread.
	 */
	static DeviceList deviceScanner = null;

	String logTag = BluetoothLeClient.class.getSimpleName();

	private LeScanCallback scanListener = new LeScanListener(this);

	public BluetoothLeClient() {
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		reset();
	}

	volatile boolean writePending = false;
	volatile boolean responseReady = false;
	byte[] responseData;// 上次响应数据
	byte[] receivedPacket = null;
	int receivedLength = 0;
	int responseLength = 0;
	int timeoutSeconds;
	int requestTimeout;

	/**
	 * Set when a write starts; both exchange timeouts count from this moment, not from when their
	 * wait loop begins.
	 */
	long lastActivityTime;

	@Override
	public boolean connect(String address, int timeout) {

		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
			Log.e(logTag, "蓝牙未开启");
			return false;
		}

		// The timeout is in seconds and is multiplied by 1000 for the wait below, so 20 gives a
		// 20000 ms window.
		if (timeout <= 0) {
			Log.e(logTag, "蓝牙连接超时设置有误");
			return false;
		}
		if ((bluetoothAdapter == null) || (address == null)) {
			Log.e(logTag, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}

		// A connection that already exists counts as success, even if it is to a different
		// address.
		if (isConnected()) {
			Log.d(logTag, "当前有设备连接");
			return true;
		}
		try {
			writeCharacteristic = null;
			notifyCharacteristic = null;
			connectFailed = false;
			connectTimeout = timeout;

			final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
			if (device != null) {
				// 相关配置设置
				bluetoothAdapter.stopLeScan(scanListener);
				connecting = true;
				// A GATT object is reused only for the same address, compared without case; a new
				// address closes the old object and stores the new address.
				if ((remoteAddress == null)
						|| ((remoteAddress != null) && (!remoteAddress.equalsIgnoreCase(address)))) {
					if (gatt != null) {
						gatt.close();
					}
					gatt = null;
					remoteAddress = address;
				}
				if (gatt != null) {
					Log.d(logTag, "Trying to connect to an existing bluetoothGattServer");
					gatt.connect();
				}
				if (gatt == null) {
					gatt = device.connectGatt(context, false, gattCallback);
					Log.d(logTag, "Trying to create a new connection. Gatt: " + gatt);
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				long connectStartMillis = SystemClock.elapsedRealtime();
				// 等待连接
				while (SystemClock.elapsedRealtime() - connectStartMillis <= timeout * 1000) {
					if (connected && servicesReady) {
						return true;
					}
					else {
						if (!connecting) {
							return false;
						}
						else if (connectFailed) {
							System.out.println("连接失败");
							disconnect();
							return false;
						}
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// A final check after the window lets a connection that finished right at the
				// deadline still count.
				if (connected && servicesReady) {
					return true;
				}
				else {
					System.out.println("连接失败");
					disconnect();
					return false;
				}
			}
			else {
				Log.d(logTag, "Device not found.  Unable to connect.");
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	public boolean isConnected() {
		return connected && servicesReady;
	}

	@Override
	public boolean disconnect() {
		// Waits up to 8 s for connected to become false, and returns true at once if it already
		// is, for example when nothing was connected.
		if (gatt != null) {
			gatt.disconnect();
		}

		// 等待蓝牙断开
		long connectStartMillis = SystemClock.elapsedRealtime();
		while (SystemClock.elapsedRealtime() - connectStartMillis <= 8 * 1000) {
			if (!connected) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
		return !connected;

	}

	@Override
	public int exchange(byte[] sendBuffer, int sendLength, byte[] recvBuffer, long timeoutInMillis) {
		int result = 0;
		// Locks on this, so exchange, exchangeWithTimeout and the synchronized public methods
		// cannot overlap on the shared response fields.
		synchronized (this) {
			if (!isConnected()) {
				Log.d(logTag, "当前无设备连接");
				return -1;
			}
			else {
				boolean isWrite = writeData(sendBuffer, sendLength);
				if (isWrite) {
					// Returns -1 when not connected, -2 when the write fails, -3 when no complete
					// response arrives within timeoutInMillis of lastActivityTime, and otherwise
					// responseLength. recvBuffer must hold responseLength bytes, or arraycopy
					// throws.
					while (!responseReady || responseData == null) {
						currentTime = SystemClock.elapsedRealtime();
						if (currentTime - lastActivityTime >= timeoutInMillis) {
							// 超时
							return -3;
						}
						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				else {
					Log.e(logTag, "发送数据失败");
					return -2;
				}
				System.arraycopy(responseData, 0, recvBuffer, 0, responseLength);
				result = responseLength;
			}
			return result;
		}
	}

	public int exchangeWithTimeout(byte[] sendBuffer, int sendLength, byte[] recvBuffer, long timeoutInMillis) {
		int result = 0;
		synchronized (this) {
			if (!isConnected()) {
				Log.d(logTag, "当前无设备连接");
				return -1;
			}
			else {
				boolean isWrite = writeDataWithAck(sendBuffer, sendLength);
				if (isWrite) {
					while (!responseReady || responseData == null) {
						currentTime = SystemClock.elapsedRealtime();
						// This wait is bounded by the timeoutSeconds field that exchangeData sets,
						// not by the timeoutInMillis argument. While that field is still 0, the
						// first check already returns -3.
						if (currentTime - lastActivityTime >= timeoutSeconds * 1000) {
							// 超时
							return -3;
						}
						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				else {
					Log.e(logTag, "发送数据失败");
					return -2;
				}
				System.arraycopy(responseData, 0, recvBuffer, 0, responseLength);
				result = responseLength;
			}
			return result;

		}
	}

	/**
	 * @param timeoutInSeconds
	 *            超时,秒
	 */
	public synchronized BluetoothDevice[] scanDevices(int timeoutInSeconds) {
		BluetoothDevice[] bluetoothDevices = null;
		try {
			// Clears the shared filter and device list, scans for the whole timeout in 200 ms
			// sleeps, then stops. It returns null for a non-positive timeout, for an empty result
			// or after an exception.
			if (timeoutInSeconds > 0) {
				DeviceFilter.reset();
				DeviceList.devices.clear();
				Log.d(logTag, "scan started.");
				long scanStartMillis = SystemClock.elapsedRealtime();
				bluetoothAdapter.startLeScan(scanListener);
				while (SystemClock.elapsedRealtime() - scanStartMillis < timeoutInSeconds * 1000) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// 扫描完毕
				bluetoothAdapter.stopLeScan(scanListener);
				Log.d(logTag, "scan finished.");
				ArrayList<DeviceInfo> list = DeviceList.devices;
				if (list != null && list.size() != 0) {
					bluetoothDevices = new BluetoothDevice[list.size()];
					for (int i = 0; i < list.size(); i++) {
						bluetoothDevices[i] = list.get(i).getDevice();
					}
				}
			}
			else {
				Log.d(logTag, "扫描超时时间设置有误");
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			bluetoothDevices = null;
		}
		return bluetoothDevices;

	}

	/**
	 * @param address
	 *            蓝牙mac地址
	 * @param timeoutInSeconds
	 *            超时,秒
	 */
	public synchronized boolean reconnect(String address, int timeoutInSeconds) {
		lastAddress = address;
		return connect(address, timeoutInSeconds);
	}

	public void closeConnection() {
		disconnect();

	}

	/**
	 * @param request
	 *            请求数据
	 * @param timeoutInSeconds
	 *            设备未响应数据的超时时间
	 *
	 * @return 响应数据
	 **/
	public synchronized byte[] exchangeData(byte[] request, int timeoutInSeconds) {
		try {
			// timeoutSeconds bounds both the per-packet wait inside exchangeWithTimeout and the
			// overall loop below.
			requestTimeout = timeoutInSeconds;
			timeoutSeconds = timeoutInSeconds;
			byte[] responseBytes = null;
			byte[] recvBuffer = new byte[1024];
			StringBuffer sb = new StringBuffer();
			long exchangeStartMillis = SystemClock.elapsedRealtime();
			// This one request bypasses the write/response path. readValue is cleared, a read of
			// readCharacteristic is started, and readValue is polled every 3 ms until it is set or
			// the timeout passes.
			if (HexBytesUtils.bytesToHexString(request).equalsIgnoreCase("7E18000001")) {
				if (readCharacteristic != null) {
					readValue = null;
					gatt.readCharacteristic(readCharacteristic);
					while (readValue == null) {
						long currentMillis = SystemClock.elapsedRealtime();
						if (currentMillis - exchangeStartMillis >= timeoutInSeconds * 1000) {
							// 超时
							Log.d(logTag, "exchange data timeout");
							return null;
						}
						Thread.sleep(3);// 等待读取回调设置读取值
					}
					return readValue;
				}
				else {
					Log.d(logTag, "未找到电量对应的UUID");
					return null;
				}

			}
			else {
				byte[] sendBuffer = request;
				// After a first or middle packet, the loop calls exchangeWithTimeout again with a
				// null buffer of length 0 only to wait for the next packet. Payloads are joined as
				// hex text and converted back once at the end, so a 3-byte packet followed by a
				// 2-byte packet gives 5 bytes. The timeoutSeconds window, counted from the start
				// of exchangeData, caps the whole multi-packet read.
				while (true) {
					int sendLength = 0;
					if (sendBuffer != null)
						sendLength = sendBuffer.length;
					if (SystemClock.elapsedRealtime() - exchangeStartMillis >= timeoutSeconds * 1000) {
						// 超时
						Log.d(logTag, "exchange data timeout");
						return null;
					}
					int recResult = exchangeWithTimeout(sendBuffer, sendLength, recvBuffer, requestTimeout);

					if (recResult > 0) {
						responseBytes = new byte[recResult];
						System.arraycopy(recvBuffer, 0, responseBytes, 0, recResult);
						if (receivedPacket[9] == 0x00) {// 单包数据交互
							Log.d(logTag, "单包数据交互:接收完毕!");
							sb.append(HexBytesUtils.bytesToHexString(responseBytes));
						}
						else if (receivedPacket[9] == 0x01 || receivedPacket[9] == 0x03) {// 多包数据交互
							Log.d(logTag, "多包数据交互:首包/中间包接收完毕!");
							sb.append(HexBytesUtils.bytesToHexString(responseBytes));
							sendBuffer = null;
							continue;
						}
						else if (receivedPacket[9] == 0x02) {// 多包数据交互
							Log.d(logTag, "多包数据交互:最后一包接收完毕!");
							sb.append(HexBytesUtils.bytesToHexString(responseBytes));
						}
						else if (receivedPacket[9] == 0x10) {
							Log.d(logTag, "请求获取终端剩余数据");
							return null;
						}
						else {
							Log.d(logTag, "CCID头分包参数不对");
							return null;
						}
						return HexBytesUtils.str2bytes(sb.toString());
					}
					else {
						if (recResult == -3) {
							Log.d(logTag, "超时");
						}
						return null;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.d(logTag, "error occurred.");
		}
		return null;
	}

	public boolean isOpened() {
		return isConnected();
	}

	public boolean reopen() {
		// Needs lastAddress, which only reconnect stores; an address passed to plain connect is
		// not remembered here.
		if (lastAddress != null && lastAddress.length() > 0) {
			return reconnect(lastAddress, connectTimeout);
		}
		else {
			return false;
		}
	}

	public LeScanCallback getScanCallback() {
		return scanListener;
	}

	public void setScanCallback(LeScanCallback callback) {
		this.scanListener = callback;
	}

	/**
	 * Entries are positional: service, write, notify, read. Entries left out keep their current
	 * values, and the method always returns true.
	 */
	public boolean setUuids(String... uuids) {
		if (uuids != null && uuids.length > 0) {
			serviceUuid = uuids[0];
			if (uuids.length > 1) {
				writeUuid = uuids[1];
			}
			if (uuids.length > 2) {
				notifyUuid = uuids[2];
			}
			if (uuids.length > 3) {
				readUuid = uuids[3];
			}

		}
		return true;
	}

	/**
	 * 初始化蓝牙扫描、连接环境
	 */
	public boolean reset() {
		// Replaces the static deviceScanner and clears the static filter and device list, which
		// affects every client instance. It also stops any scan still running with this listener.
		deviceScanner = new DeviceList();
		DeviceFilter.reset();
		DeviceList.devices.clear();
		if (bluetoothAdapter != null) {
			bluetoothAdapter.stopLeScan(scanListener);
		}
		return true;
	}

	/**
	 * Write data to device
	 *
	 * @param data
	 * @return 是否写入成功
	 */
	private boolean writeData(byte[] data, int dataLength) {
		boolean isSuccess = false;
		if (writeCharacteristic != null) {
			lastActivityTime = SystemClock.elapsedRealtime();
			// Clearing the response state before sending keeps a reply to the previous request
			// from satisfying this one.
			receivedLength = 0;
			receivedPacket = null;
			responseLength = 0;
			responseReady = false;
			responseData = null;
			byte[] writeData = PacketUtils.pack(data, dataLength);// 添加了CCID头数据的最终文件
			int length = writeData.length;
			Log.d(logTag, "准备发送数据:" + HexBytesUtils.bytesToHexString(writeData) + "   长度:" + length);
			try {
				// 20 bytes fits the default BLE payload (ATT MTU 23 minus 3). A 45-byte packet
				// goes as 20, 20 and 5. Each chunk waits for the previous write to complete; a
				// refused write ends the send with false.
				int chunkSize = 20;// 每次发送的最大字节长度
				int off = 0;
				while (length >= chunkSize) {// 循环发送拆分数据包
					byte[] chunk = new byte[chunkSize];
					System.arraycopy(writeData, off, chunk, 0, chunkSize);
					writeCharacteristic.setValue(chunk);
					writePending = true;
					if (!gatt.writeCharacteristic(writeCharacteristic)) {
						return false;
					}
					// The wait also ends if the link drops, so a lost connection does not hang the
					// sender.
					while (writePending && connected) {
						Thread.sleep(5);
					}
					off += chunkSize;
					length -= chunkSize;
				}
				if (length > 0) {// 发送末包数据
					byte[] lastChunk = new byte[length];
					System.arraycopy(writeData, off, lastChunk, 0, length);
					writeCharacteristic.setValue(lastChunk);
					if (!gatt.writeCharacteristic(writeCharacteristic)) {
						return false;
					}
				}
				isSuccess = true;
				Log.d(logTag, "数据发送完成");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		else {
			Log.e(logTag, "未找到可以用来发送数据的characteristic");
		}
		return isSuccess;
	}

	/**
	 * Write data to device
	 *
	 * @param data
	 * @return 是否写入成功
	 */
	private boolean writeDataWithAck(byte[] data, int dataLength) {
		boolean isSuccess = true;
		if (writeCharacteristic != null) {
			lastActivityTime = SystemClock.elapsedRealtime();
			receivedLength = 0;
			receivedPacket = null;
			responseLength = 0;
			responseReady = false;
			responseData = null;
			byte[] writeData = PacketUtils.packWithAck(data, dataLength);// 添加了CCID头数据的最终文件
			int length = writeData.length;
			Log.d(logTag, "准备发送数据:" + HexBytesUtils.bytesToHexString(writeData) + "   长度:" + length);
			try {
				int chunkSize = 20;// 每次发送的最大字节长度
				int off = 0;
				// Uses the same 20-byte chunking as writeData, but the frame comes from
				// packWithAck, the wait checks only writePending, and the last chunk sets
				// writePending too.
				while (length >= chunkSize) {// 循环发送拆分数据包
					byte[] chunk = new byte[chunkSize];
					System.arraycopy(writeData, off, chunk, 0, chunkSize);
					writeCharacteristic.setValue(chunk);
					writePending = true;
					gatt.writeCharacteristic(writeCharacteristic);
					while (writePending) {
						Thread.sleep(5);
					}

					off += chunkSize;
					length -= chunkSize;
				}
				if (length > 0) {// 发送末包数据
					byte[] lastChunk = new byte[length];
					System.arraycopy(writeData, off, lastChunk, 0, length);
					writeCharacteristic.setValue(lastChunk);
					writePending = true;
					gatt.writeCharacteristic(writeCharacteristic);
				}
				Log.d(logTag, "数据发送完成");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		else {
			Log.e(logTag, "未找到可以用来发送数据的characteristic");
			return false;
		}
		return isSuccess;
	}

	/**
	 * Created once per client with a back-reference to it. connect passes it to connectGatt, so
	 * GATT events reach this object's fields.
	 */
	private final BluetoothGattCallback gattCallback = new BleGattCallback(this);

}
