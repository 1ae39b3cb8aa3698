package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

/**
 * Replacement of the location SDK's location (outside code that cannot be had): a Location that may carry
 * the error that kept it from being found.
 */
public class AMapLocation extends Location {
    private AMapLocException exception;

    public AMapLocation(String provider) {
        super(provider);
    }

    public AMapLocation(Location location) {
        super(location);
    }

    public void setAMapException(AMapLocException exception) {
        this.exception = exception;
    }

    public AMapLocException getAMapException() {
        return exception;
    }
}
