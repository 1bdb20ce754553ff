package com.syvonix.stubs.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Where the location SDK stand-ins get positions: Android's location manager, listened to on one
 * provider at an interval (or for one position), each position handed on on the main thread.
 * Android refusing the request (no permission, no such provider) makes {@link #start} false.
 */
public final class DeviceLocation {
    /** Takes the positions. */
    public interface Sink {
        void onLocation(Location location);
    }

    private final LocationManager system;
    private LocationListener listener;

    public DeviceLocation(Context context) {
        system = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Listens to provider every intervalMs (once: until the first position); true when Android took it. */
    @SuppressLint("MissingPermission")
    public boolean start(String provider, long intervalMs, boolean once, Sink sink) {
        if (listener != null) {
            return true;
        }
        listener = location -> {
            if (once) {
                stop();
            }
            sink.onLocation(location);
        };
        try {
            system.requestLocationUpdates(provider, Math.max(0, intervalMs), 0f, listener, Looper.getMainLooper());
            return true;
        } catch (SecurityException | IllegalArgumentException e) {
            listener = null;
            return false;
        }
    }

    public boolean isStarted() {
        return listener != null;
    }

    public void stop() {
        if (listener != null) {
            system.removeUpdates(listener);
            listener = null;
        }
    }
}
