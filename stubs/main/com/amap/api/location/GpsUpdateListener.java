package com.amap.api.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Message;

/**
 * Replacement of the location SDK's GPS update listener (outside code that cannot be had): each fix goes to
 * the listener's handler as message 100 with an AMapLocation.
 */
public class GpsUpdateListener implements LocationListener {
    private final GpsManager owner;

    public GpsUpdateListener(GpsManager owner) {
        this.owner = owner;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (owner.handler != null) owner.handler.sendMessage(Message.obtain(owner.handler, 100, new AMapLocation(location)));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
