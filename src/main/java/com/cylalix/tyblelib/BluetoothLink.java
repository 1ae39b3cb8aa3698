/*
 * Smallest connect, disconnect and exchange contract, which BluetoothLeClient implements.
 */
package com.cylalix.tyblelib;

public interface BluetoothLink
{
    public boolean connect(String bluetoothMac, int timeoutInSeconds);

    public boolean disconnect();

    public int exchange(byte[] sendBuffer, int sendLength, byte[] recvBuffer, long timeoutInMillis);
}
