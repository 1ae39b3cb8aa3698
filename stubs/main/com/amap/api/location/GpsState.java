package com.amap.api.location;

/**
 * Replacement of the location SDK's GPS state holder (outside code that cannot be had): when the last
 * good satellite fix was seen, and whether GPS is on.
 */
public class GpsState {
    /** elapsedRealtime of the last fix with three satellites or more. */
    long lastFixTime;
    boolean gpsOn = true;

    void setGpsOn(boolean on) {
        gpsOn = on;
    }
}
