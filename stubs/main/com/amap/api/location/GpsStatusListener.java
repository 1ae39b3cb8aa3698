package com.amap.api.location;

import android.location.GpsStatus;

/**
 * Replacement of the location SDK's GPS status listener (outside code that cannot be had): hands each GPS
 * status event, with the current status, to its owner.
 */
public class g implements GpsStatus.Listener {
    private final d owner;

    public g(d owner) {
        this.owner = owner;
    }

    @Override
    public void onGpsStatusChanged(int event) {
        owner.a(event, owner.a.getGpsStatus(null));
    }
}
