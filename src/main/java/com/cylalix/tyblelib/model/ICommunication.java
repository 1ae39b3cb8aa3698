/*
 * Contract for a device channel: open it with a context and parameters, connect, exchange byte
 * frames under a timeout, scan for devices, then disconnect or close. T, V and D are the open
 * result, context and parameter types that each implementer chooses.
 */
package com.cylalix.tyblelib.model;

import android.bluetooth.BluetoothDevice;

/**
 * Device communication contract, with the constant key shared by implementers.
 */
public interface ICommunication<T, V, D> {
    String BLUETOOTH_DEVICE = "BlueToothDevice";

    T open(V context, D... paras);

    boolean connect(D... args);

    boolean isOpened();

    boolean isConnected();

    boolean disconnect();

    int exchange(byte[] send, int sendLen, byte[] receive, long timeout);

    byte[] exchangeWithData(byte[] request, int timeoutInSeconds);

    boolean reopen();

    String softwareVersion();

    BluetoothDevice[] scan(int timeoutInSeconds);

    boolean openWithAddress(String address, int timeoutInSeconds);

    void close();
}
