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

public class d {

    a e;

    a.a_2 d;

    public LocationManager a = null;

    LocationListener b = new e(this);

    LocationListener c = new f(this);

    private final GpsStatus.Listener g = new g(this);

    Context f;

    d(Context context, LocationManager locationManager,
                a.a_2 handler, a stateHolder) {
        this.f = context;
        this.a = locationManager;
        this.e = stateHolder;
        this.d = handler;
    }

    /**
     * Registers the GPS status listener g and two GPS update listeners. Listener c uses the
     * caller's interval and distance. Listener b fires every 5000 ms with no distance threshold.
     * All callbacks run on the main looper.
     */
    void a(long minTime, float minDistance) {
        try {
            Looper mainLooper = this.f.getMainLooper();
            // A calling thread without a looper gets one prepared here, but updates still go to
            // the main looper passed below.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            this.a.addGpsStatusListener(this.g);
            this.a.requestLocationUpdates("gps", minTime, minDistance, this.c, mainLooper);
            this.a.requestLocationUpdates("gps", 5000L, 0.0F, this.b, mainLooper);
        } catch (SecurityException securityException) {
            Message message = new Message();
            AMapLocation location = new AMapLocation("");
            location.setAMapException(new AMapLocException("获取基站/WiFi信息为空或失败"));
            location.setProvider("gps");
            message.obj = location;
            message.what = 100;
            if (this.d != null) {
                this.d.sendMessage(message);
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    void a() {}

    /**
     * Removes everything added in a(long, float).
     */
    void b() {
        if (this.c != null) {
            this.a.removeUpdates(this.c);
        }

        if (this.g != null) {
            this.a.removeGpsStatusListener(this.g);
        }

        if (this.b != null) {
            this.a.removeUpdates(this.b);
        }
    }

    // event 4: satellite status, event 2: GPS stopped
    void a(int event, GpsStatus status) {
        if (event == 4) {
            int maxSatellites = status.getMaxSatellites();
            Iterator<GpsSatellite> iterator = status.getSatellites().iterator();

            int usedInFix;
            // Counting stops once the count passes maxSatellites, so it never exceeds
            // maxSatellites + 1.
            for (usedInFix = 0; iterator.hasNext() && usedInFix <= maxSatellites; ) {
                if (iterator.next().usedInFix()) {
                    ++usedInFix;
                }
            }

            // e.i is stamped only while at least three satellites are used in the fix.
            if (usedInFix >= 3) {
                this.e.i = SystemClock.elapsedRealtime();
            }
        } else if (event != 1 && event == 2) {
            this.e.b(false);
        }
    }
}
