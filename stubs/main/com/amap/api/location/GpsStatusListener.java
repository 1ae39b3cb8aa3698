package com.amap.api.location;

import android.location.GpsStatus;

/**
 * Replacement of the location SDK's GPS status listener (outside code that cannot be had): hands each GPS
 * status event, with the current status, to its owner.
 */
public class GpsStatusListener implements GpsStatus.Listener {
    private final GpsManager owner;

    public GpsStatusListener(GpsManager owner) {
        this.owner = owner;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        owner.onGpsStatusChanged(event, owner.locationManager.getGpsStatus(null));
    }
}
