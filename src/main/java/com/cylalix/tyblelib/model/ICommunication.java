package com.cylalix.tyblelib.model;

/**
 * Constant key shared by implementers. The interface declares no methods.
 */
public interface ICommunication<T, V, D> {
    String BLUETOOTH_DEVICE = "BlueToothDevice";
}
