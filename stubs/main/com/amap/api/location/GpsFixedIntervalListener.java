package com.amap.api.location;

/**
 * Replacement of the location SDK's second GPS update listener (outside code that cannot be had): the same
 * as {@link GpsUpdateListener}, registered at the fixed 5 s interval.
 */
public class GpsFixedIntervalListener extends GpsUpdateListener {
    public GpsFixedIntervalListener(GpsManager owner) {
        super(owner);
    }
}
