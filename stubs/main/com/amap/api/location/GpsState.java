package com.amap.api.location;

import android.os.Handler;
import android.os.Looper;

/**
 * Replacement of the location SDK's GPS state holder (outside code that cannot be had): when the last
 * good satellite fix was seen, and whether GPS is on.
 */
public class a {
    /** elapsedRealtime of the last fix with three satellites or more. */
    long i;
    boolean gpsOn = true;

    void b(boolean on) {
        gpsOn = on;
    }

    /** The handler that receives the locations (message 100, an AMapLocation). */
    public static class a_2 extends Handler {
        public a_2(Looper looper) {
            super(looper);
        }
    }
}
