/*
 * Robolectric test that runs GpsManager against a shadow location manager and checks what it
 * records in a GpsState. It grants fine location and starts updates, expecting two GPS update
 * listeners and one status listener. It then feeds satellite reports to see when a fix is recorded
 * and when GPS counts as off, and finally checks that stop removes every listener.
 */
package com.amap.api.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.pelledex.sim.ShadowGpsLocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGpsLocationManager.class)
public class GpsManagerTest {

    /**
     * Five GPS satellites with ids 1 to 5; the first `used` of them are flagged as used in the
     * fix, and the other fields are fixed.
     */
    private static GnssStatus satellites(int used) {
        GnssStatus.Builder b = new GnssStatus.Builder();
        for (int i = 0; i < 5; i++)
            b.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 10f * i, 90f, false, false, i < used, false, 0f, false, 0f);
        return b.build();
    }

    @Test
    public void registersTracksTheFixAndTheStopAndRemoves() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowGpsLocationManager phone = Shadow.extract(lm);
        GpsState holder = new GpsState();
        GpsManager gps = new GpsManager(app, lm, new LocationHandler(Looper.getMainLooper()), holder);
        gps.start(1000L, 0f);
        assertEquals(2, phone.getLocationUpdateListeners("gps").size());
        assertEquals(1, phone.gpsListeners.size());

        // Runs queued main-looper work and moves Robolectric's clock forward one second, so the
        // fix time checked later is a real nonzero clock reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Two used satellites do not count as a fix, so lastFixTime stays 0; three do, and the
        // time equals the clock because the paused clock does not move between the report and the
        // check.
        phone.report(GpsStatus.GPS_EVENT_SATELLITE_STATUS, satellites(2));
        assertEquals(0, holder.lastFixTime);
        phone.report(GpsStatus.GPS_EVENT_SATELLITE_STATUS, satellites(3));
        assertEquals(SystemClock.elapsedRealtime(), holder.lastFixTime);
        assertTrue(holder.gpsOn);
        phone.report(GpsStatus.GPS_EVENT_STOPPED, satellites(0));
        assertFalse(holder.gpsOn);

        gps.stop();
        assertEquals(0, phone.getLocationUpdateListeners("gps").size());
        assertEquals(0, phone.gpsListeners.size());
    }
}
