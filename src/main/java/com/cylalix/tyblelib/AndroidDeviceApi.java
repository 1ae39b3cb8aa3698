/*
 * Adapts a BluetoothLeClient to the ICommunication interface so a caller can open, connect,
 * exchange and close through one object. Each operation forwards to the held client and returns a
 * failure value (false, null or errorCode) when no client is held. open disconnects and drops any
 * current client, then builds a fresh one only when the first argument equals BLUETOOTH_DEVICE. A
 * rejected open therefore leaves no client until a later successful open.
 */
package com.cylalix.tyblelib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.cylalix.tyblelib.model.ICommunication;

public class AndroidDeviceApi<T, V, D> implements ICommunication<Boolean, Context, Object>
{
    /**
     * Returned by exchange when no client is held, which keeps it apart from the client's own
     * codes -1, -2 and -3.
     */
    private static int errorCode = -15;
    private BluetoothLeClient link = null;
    
    public AndroidDeviceApi()
    {
        link = new BluetoothLeClient();
    }
    
    @Override
    public Boolean open(Context context, Object... paras)
    {
        // The current connection is dropped before the arguments are checked; if they are then
        // rejected, link stays null and every later call returns its failure value.
        if (link != null)
        {
            link.disconnect();
            link = null;
        }
        if (paras == null || paras.length == 0)
        {
            return false;
        }
        Boolean isOpenSuccess = false;
        
        if (BLUETOOTH_DEVICE.equals(paras[0]))
        {
            link = new BluetoothLeClient();
            isOpenSuccess = link.reset();
            
        }
        else
        {
            isOpenSuccess = false;
        }
        
        return isOpenSuccess;
    }
    
    @Override
    public boolean connect(Object... args)
    {
        boolean isConnectSuccess = false;
        if (link != null)
        {
            if (args == null)
            {
                isConnectSuccess = false;
            }
            else
            {
                // Arguments are positional: args[0] is cast to String as the address and args[1]
                // to Integer as the timeout in seconds, and a wrong type throws
                // ClassCastException. With one argument the timeout stays 20; with none the
                // address stays null, which the client's connect rejects.
                String address = null;
                int timeout = 20;
                if (args.length >= 1)
                {
                    address = (String)args[0];
                }
                if (args.length >= 2)
                {
                    timeout = (Integer)args[1];
                }
                isConnectSuccess = link.connect(address, timeout);
            }
            
        }
        return isConnectSuccess;
    }
    
    @Override
    public boolean isOpened()
    {
        boolean ret = false;
        if (link != null)
        {
            ret = link.isOpened();
        }
        return ret;
    }
    
    @Override
    public boolean disconnect()
    {
        boolean isSuccess = false;
        if (link != null)
        {
            isSuccess = link.disconnect();
        }
        return isSuccess;
    }
    
    @Override
    public int exchange(byte[] send, int sendLen, byte[] receive, long timeout)
    {
        int length = errorCode;
        if (link != null)
        {
            length = link.exchange(send, sendLen, receive, timeout);
        }
        return length;
    }
    
    @Override
    public boolean reopen()
    {
        boolean isSuccess = false;
        if (link != null)
        {
            isSuccess = link.reopen();
        }
        return isSuccess;
    }
    
    @Override
    public String softwareVersion()
    {
        return ToolVersion.TOOL_VERSION;
    }
    
    @Override
    public BluetoothDevice[] scan(int timeoutInSeconds)
    {
        BluetoothDevice[] blueDevices = null;
        if (link != null)
        {
            blueDevices = link.scanDevices(timeoutInSeconds);
        }
        return blueDevices;
    }
    
    @Override
    public boolean openWithAddress(String address, int timeoutInSeconds)
    {
        boolean isOpenSuccess = false;
        if (link != null)
        {
            // Uses reconnect rather than connect, so the client stores the address for a later
            // reopen.
            isOpenSuccess = link.reconnect(address, timeoutInSeconds);
        }
        return isOpenSuccess;
    }
    
    @Override
    public void close()
    {
        if (link != null)
        {
            link.closeConnection();
        }
        
    }
    
    @Override
    public byte[] exchangeWithData(byte[] request, int timeoutInSeconds)
    {
        byte[] data = null;
        if (link != null)
        {
            data = link.exchangeData(request, timeoutInSeconds);
        }
        return data;
    }

    @Override
    public boolean isConnected()
    {
        return link != null && link.isConnected();
    }
    
}
