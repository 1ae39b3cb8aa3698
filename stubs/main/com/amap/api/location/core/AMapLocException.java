package com.amap.api.location.core;

/**
 * Replacement of the location SDK's error (outside code that cannot be had): a location failure with its text.
 */
public class AMapLocException extends Exception {
    public AMapLocException(String message) {
        super(message);
    }
}
