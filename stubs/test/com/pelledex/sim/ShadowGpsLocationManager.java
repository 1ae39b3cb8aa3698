package com.pelledex.sim;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in (host side): the phone's GPS for an app targeting SDK 27, for which Android still serves the
 * GpsStatus listener API (Robolectric refuses it by API level alone). The host reports GPS status events
 * with {@link #report}; getGpsStatus gives the status last reported.
 */
@Implements(LocationManager.class)
public class ShadowGpsLocationManager extends ShadowLocationManager {
    public final List<GpsStatus.Listener> gpsListeners = new CopyOnWriteArrayList<>();
    private GnssStatus status = new GnssStatus.Builder().build();

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        return gpsListeners.add(listener);
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsListeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus reuse) {
        return GpsStatus.create(status, 0);
    }

    /** The GPS reports an event (GpsStatus.GPS_EVENT_...) with its satellites. */
    public void report(int event, GnssStatus satellites) {
        status = satellites;
        for (GpsStatus.Listener l : gpsListeners) l.onGpsStatusChanged(event);
    }
}
