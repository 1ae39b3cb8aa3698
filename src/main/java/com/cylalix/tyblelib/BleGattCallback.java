/*
 * Handles Android GATT events for one BluetoothLeClient and keeps no state of its own: every
 * result goes into that client's fields. A successful connect starts service discovery. Discovery
 * picks the notify and write characteristics under the client's service UUID, plus a battery
 * characteristic, then enables notifications; servicesReady is set once the descriptor write
 * succeeds. Each incoming notification is either a wait frame that extends the timeout or a
 * fragment of a response. Fragments are joined until header plus payload is complete, and then
 * responseData and responseReady are set. A disconnect clears the state flags, then closes and
 * drops the gatt handle.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.SystemClock;
import android.util.Log;

import com.cylalix.tyblelib.utils.CcidFrame;
import com.cylalix.tyblelib.utils.HexBytesUtils;

import java.util.Arrays;
import java.util.UUID;

class BleGattCallback extends BluetoothGattCallback {

    /**
     * Owning client whose fields every callback below reads and writes.
     */
    final BluetoothLeClient connection;

    BleGattCallback(BluetoothLeClient parent) {
        super();
        connection = parent;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i(connection.logTag, "onConnectionStateChange : " + status + "  newState : " + newState);
        // A non-success status is only logged, unless it comes with a disconnect, which is handled
        // as any other.
        if (status != BluetoothGatt.GATT_SUCCESS && newState != BluetoothProfile.STATE_DISCONNECTED) {
            //连接失败
            Log.d(connection.logTag, "operation completed failed.");
        } else {
            Log.i(connection.logTag, "operation completed successfully.");
            // Discovery is only requested here; its result comes back later through
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(connection.logTag, "device connected.");
                connection.gatt.discoverServices();
                connection.connected = true;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(connection.logTag, "device disconnected.");
                connection.connecting = false;
                connection.connected = false;
                connection.servicesReady = false;
                // The handle is closed and set to null, so a later connection needs a new gatt
                // object, and code that uses connection.gatt after a disconnect sees null.
                connection.gatt.close();
                connection.gatt = null;
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        // Compares object identity, so only the exact characteristic picked during discovery
        // stores its value in readValue.
        if (characteristic == connection.readCharacteristic) {
            connection.readValue = characteristic.getValue();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {

        Log.d(connection.logTag, "onServicesDiscovered method involked.");
        for (BluetoothGattService service : gatt
                .getServices()) {
            for (BluetoothGattCharacteristic characteristic : service
                    .getCharacteristics()) {
                // Notify and write characteristics must match both their own UUID and the client's
                // service UUID. The battery match looks for 2A19 in either case and ignores the
                // service. If several characteristics match, the last one found wins.
                if (characteristic.getUuid().toString()
                        .equalsIgnoreCase(BluetoothLeClient.notifyUuid)
                        && characteristic.getService().getUuid().toString()
                        .equalsIgnoreCase(BluetoothLeClient.serviceUuid)) {
                    connection.notifyCharacteristic = characteristic;
                } else if (characteristic.getUuid().toString()
                        .equalsIgnoreCase(BluetoothLeClient.writeUuid)
                        && characteristic.getService().getUuid().toString()
                        .equalsIgnoreCase(BluetoothLeClient.serviceUuid)) {
                    connection.writeCharacteristic = characteristic;
                } else if (characteristic.getUuid().toString().contains("2A19")
                        || characteristic.getUuid().toString()
                        .contains("2a19")) {
                    connection.readCharacteristic = characteristic;
                    System.out.println("batteryCharacter:" + connection.readCharacteristic.getUuid().toString());
                }
            }
        }

        // Without both characteristics, connectFailed is set and servicesReady stays false,
        // because notifications are never enabled.
        if (connection.notifyCharacteristic == null || connection.writeCharacteristic == null) {
            Log.e(connection.logTag, "未找到符合要求的读写特征");
            connection.connectFailed = true;
        } else {
            System.out.println("找到的readCharacteristic:" + connection.notifyCharacteristic.getUuid().toString());
            System.out.println("找到的writeCharacteristic:" + connection.writeCharacteristic.getUuid().toString());
            // The local flag alone does not make the device send notifications. The descriptor
            // write below does that, and servicesReady waits for onDescriptorWrite.
            connection.gatt.setCharacteristicNotification(connection.notifyCharacteristic, true);
            try {
                BluetoothGattDescriptor descriptor;
                descriptor = connection.notifyCharacteristic.getDescriptor(UUID
                        .fromString("00002902-0000-1000-8000-00805f9b34fb"));//开启通知特征描述符的通知
                if (descriptor != null) {
                    descriptor
                            .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    connection.gatt.writeDescriptor(descriptor);
                } else {
                    Log.e(connection.logTag, "descriptor is null");
                    // With no descriptor there is no write to wait for, so services are marked
                    // ready at once.
                    connection.servicesReady = true;
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        //电量特征的通知只打印，其余通知按应答数据处理
        if (connection.readCharacteristic != null && characteristic.getUuid().toString()
                .equalsIgnoreCase(connection.readCharacteristic.getUuid().toString())) {
            System.out.println("获取到电量更新,data:" + HexBytesUtils.bytesToHexString(characteristic.getValue()));
        } else {
            //收到数据，读取包头，提取数据长度
            final byte[] receivedData = characteristic.getValue();
            parseResponse(receivedData, receivedData.length);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt,
                                  BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(connection.logTag, "descriptor write failed.");
        } else {
            // Only a successful write sets servicesReady; a failure leaves it false.
            connection.servicesReady = true;
            Log.i(connection.logTag, "DescriptorWrite successfully");
        }
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.d(connection.logTag, "数据发送失败");
        } else {
            // writePending is cleared only on success, so a failed write leaves it set.
            connection.writePending = false;
            Log.d(connection.logTag, "成功发送数据段:" + HexBytesUtils.bytesToHexString(characteristic.getValue()));
        }
    }

    /**
     * Joins notification fragments into receivedPacket, counting receivedLength against
     * responseLength (the payload size) plus the 10-byte header. A responseLength of 0 means the
     * next fragment is a new header. This method only advances responseLength and receivedLength,
     * so both must be 0 before a new response begins.
     */
    private void parseResponse(byte[] receivedData, int datalength) {

        Log.d(connection.logTag, "收到数据:" + HexBytesUtils.bytesToHexString(receivedData));
        // Ordinary response headers also start with 0x80, so a second 0x80 at byte 7 in a frame of
        // at least 10 bytes is what marks a wait frame.
        if (datalength >= 10 && receivedData[0] == (byte) 0x80
                && receivedData[7] == (byte) 0x80) {//等待帧，超时时间为返回值 * 默认超值参数
            byte waitTime = receivedData[8];//等待时间为应答时间的x倍

            // The timeout scales with the device's multiplier. For example, byte 8 = 3 gives 3 ×
            // requestTimeout.
            connection.timeoutSeconds = waitTime * connection.requestTimeout;
            Log.d(connection.logTag, "处理等待帧!超时时间设置为:" + connection.timeoutSeconds + "秒");
            // Restarting lastActivityTime makes the longer wait count from this frame.
            connection.lastActivityTime = SystemClock.elapsedRealtime();
        } else { //应答包，提取数据长度
            // Only the first fragment of a response carries the length header.
            if (connection.responseLength == 0) {
                if (datalength < 5) {
                    Log.d(connection.logTag, "返回数据头有误");
                    return;
                }
                // parseLength gives -1 when the first byte is not 0x80. A length so large that
                // adding the header would overflow is also turned into -1. Both cases are rejected
                // just below. For example, 80 14 00 00 00 gives 20, so 30 bytes are expected in
                // all.
                int length = CcidFrame.parseLength(receivedData);
                if (length > Integer.MAX_VALUE - CcidFrame.HEADER_LENGTH) {
                    length = -1;
                }
                connection.responseLength = length;
                if (connection.responseLength <= 0) {
                    Log.d(connection.logTag, "返回数据头有误");
                    return;
                } else {
                    // The buffer starts empty and grows to fit each fragment as it arrives.
                    connection.receivedPacket = new byte[0];
                    Log.d(connection.logTag, "收到的回复数据长度:"
                            + (connection.responseLength + CcidFrame.HEADER_LENGTH));
                }
            }
            // A fragment that would run past header plus payload is dropped and the state is left
            // unchanged. For example, with responseLength 20 (30 bytes) and 24 bytes already
            // received, a 7-byte fragment is ignored.
            if (connection.receivedPacket == null || connection.responseLength <= 0
                    || connection.receivedLength < 0
                    || receivedData.length > connection.responseLength + CcidFrame.HEADER_LENGTH - connection.receivedLength) {
                Log.d(connection.logTag, "返回数据长度有误");
                return;
            }
            if (connection.receivedPacket.length < connection.receivedLength + receivedData.length) {
                connection.receivedPacket = Arrays.copyOf(connection.receivedPacket,
                        connection.receivedLength + receivedData.length);
            }
            System.arraycopy(receivedData, 0, connection.receivedPacket,
                    connection.receivedLength, receivedData.length);
            connection.receivedLength += receivedData.length;
            //检查是否收完所有分包
            if (connection.receivedLength - CcidFrame.HEADER_LENGTH == connection.responseLength) {
                Log.d(connection.logTag,
                        "recevData:" + HexBytesUtils.bytesToHexString(connection.receivedPacket));
                if (connection.responseLength > 0) {
                    connection.responseData = new byte[connection.responseLength];
                    System.arraycopy(connection.receivedPacket, CcidFrame.HEADER_LENGTH, connection.responseData, 0,
                            connection.responseLength);
                    Log.d(connection.logTag,
                            "接收到设备返回:" + HexBytesUtils.bytesToHexString(connection.responseData));
                }
                Log.d(connection.logTag, "数据接收完成");
                // Set last, after responseData is already filled.
                connection.responseReady = true;
            }
        }
    }

}
