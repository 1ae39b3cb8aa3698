/*
 * Registers and removes Android GPS listeners for one LocationManager, and turns GPS status events
 * into updates of a shared GpsState. start() adds a status listener and two location listeners,
 * with callbacks on the context's main looper, and stop() removes those same three instances.
 * onGpsStatusChanged records the elapsed-realtime time of fixes that use at least three
 * satellites, and clears the GPS-on flag when the engine stops. If registration throws a
 * SecurityException, an AMapLocation carrying an AMapLocException is sent to the handler with what
 * = 100 in place of a location.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.amap.api.location.core.AMapLocException;

import java.util.Iterator;

public class GpsManager {

    GpsState state;

    LocationHandler handler;

    public LocationManager locationManager = null;

    /**
     * Each listener is created once per manager, so the instance that stop() passes to
     * removeUpdates is the same one start() registered, which removal requires.
     */
    LocationListener fixedIntervalListener = new GpsFixedIntervalListener(this);

    LocationListener updateListener = new GpsUpdateListener(this);

    private final GpsStatus.Listener statusListener = new GpsStatusListener(this);

    Context context;

    GpsManager(Context context, LocationManager locationManager,
                LocationHandler handler, GpsState state) {
        this.context = context;
        this.locationManager = locationManager;
        this.state = state;
        this.handler = handler;
    }

    /**
     * Registers the GPS status listener and two GPS update listeners. updateListener uses the
     * caller's interval and distance. fixedIntervalListener fires every 5000 ms with no distance
     * threshold. All callbacks run on the main looper.
     */
    void start(long minTime, float minDistance) {
        try {
            Looper mainLooper = this.context.getMainLooper();
            // Gives the calling thread a looper if it has none; the listeners still get
            // mainLooper, so callbacks arrive on the main thread whichever thread calls start().
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            this.locationManager.addGpsStatusListener(this.statusListener);
            this.locationManager.requestLocationUpdates("gps", minTime, minDistance, this.updateListener, mainLooper);
            this.locationManager.requestLocationUpdates("gps", 5000L, 0.0F, this.fixedIntervalListener, mainLooper);
        } catch (SecurityException securityException) {
            Message message = new Message();
            AMapLocation location = new AMapLocation("");
            location.setAMapException(new AMapLocException("获取基站/WiFi信息为空或失败"));
            location.setProvider("gps");
            message.obj = location;
            message.what = 100;
            if (this.handler != null) {
                this.handler.sendMessage(message);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    void a() {}

    /**
     * Removes everything added in start(long, float).
     */
    void stop() {
        if (this.updateListener != null) {
            this.locationManager.removeUpdates(this.updateListener);
        }

        if (this.statusListener != null) {
            this.locationManager.removeGpsStatusListener(this.statusListener);
        }

        if (this.fixedIntervalListener != null) {
            this.locationManager.removeUpdates(this.fixedIntervalListener);
        }
    }

    void onGpsStatusChanged(int event, GpsStatus status) {
        if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
            int maxSatellites = status.getMaxSatellites();
            Iterator<GpsSatellite> iterator = status.getSatellites().iterator();

            int usedInFix;
            // The count is capped at maxSatellites + 1, so the loop also ends once that many used
            // satellites are seen; with 5 satellites reported and 4 of them used in the fix,
            // usedInFix ends at 4.
            for (usedInFix = 0; iterator.hasNext() && usedInFix <= maxSatellites; ) {
                if (iterator.next().usedInFix()) {
                    ++usedInFix;
                }
            }

            // lastFixTime is stamped only while at least three satellites are used in the fix.
            if (usedInFix >= 3) {
                this.state.lastFixTime = SystemClock.elapsedRealtime();
            }
        } else if (event == GpsStatus.GPS_EVENT_STOPPED) {
            // Other events, such as GPS started or first fix, change nothing here.
            this.state.setGpsOn(false);
        }
    }
}
