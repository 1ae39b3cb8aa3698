package com.amap.api.location;

import android.os.Handler;
import android.os.Looper;

/**
 * Replacement of the location SDK's location handler (outside code that cannot be had): receives the
 * locations (message 100, an AMapLocation).
 */
public class LocationHandler extends Handler {
    public LocationHandler(Looper looper) {
        super(looper);
    }
}
