package com.tencent.map.geolocation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import com.syvonix.stubs.map.ChinaCoords;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Tencent location SDK's manager, handing on to Android's location manager: a
 * request listens to the GPS provider (network for mode 11) at the request's interval, and each
 * position reaches the listener in the manager's coordinate type (GCJ-02 converted from Android's
 * WGS-84). Without the user's agreement to the privacy terms a request is refused (code 4), and
 * without location permission it fails (code 1).
 */
public class TencentLocationManager {
    public static final int COORDINATE_TYPE_WGS84 = 0;
    public static final int COORDINATE_TYPE_GCJ02 = 1;

    private static boolean privacyAgreed;

    private final LocationManager system;
    private int coordinateType = COORDINATE_TYPE_GCJ02;
    private boolean mockEnable, systemCacheEnable;
    private final Map<TencentLocationListener, LocationListener> listeners = new HashMap<>();

    /**
     * This stub builds a manager with a public constructor, while Tencent's SDK hands out its
     * manager through getInstance.
     */
    public TencentLocationManager(Context context) {
        system = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void setUserAgreePrivacy(boolean agree) {
        privacyAgreed = agree;
    }

    public int getCoordinateType() {
        return coordinateType;
    }

    public void setCoordinateType(int t) {
        coordinateType = t;
    }

    public boolean isMockEnable() {
        return mockEnable;
    }

    public void setMockEnable(boolean m) {
        mockEnable = m;
    }

    public void setSystemCacheEnable(boolean e) {
        systemCacheEnable = e;
    }

    @SuppressLint("MissingPermission")
    public int requestLocationUpdates(TencentLocationRequest request, TencentLocationListener listener) {
        if (!privacyAgreed) {
            return 4;
        }
        removeUpdates(listener);
        // This stub listens to a single Android provider, unlike Tencent's SDK, which runs its own
        // positioning over network and GPS.
        String provider = request.getLocMode() == 11 ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        int type = coordinateType;
        LocationListener l = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(new Position(location, type), TencentLocation.ERROR_OK, "OK");
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {
                listener.onStatusUpdate(p, status, null);
            }

            @Override
            public void onProviderEnabled(String p) {
            }

            @Override
            public void onProviderDisabled(String p) {
            }
        };
        try {
            system.requestLocationUpdates(provider, request.getInterval(), 0f, l, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            return 1;
        }
        listeners.put(listener, l);
        return 0;
    }

    public void removeUpdates(TencentLocationListener listener) {
        LocationListener l = listeners.remove(listener);
        if (l != null) {
            system.removeUpdates(l);
        }
    }

    /** A position of Android's location manager, in a coordinate type. */
    private static final class Position implements TencentLocation {
        private final Location location;
        private final int type;
        private final double lat, lng;

        Position(Location location, int type) {
            this.location = location;
            this.type = type;
            if (type == COORDINATE_TYPE_GCJ02) {
                double[] c = ChinaCoords.wgsToGcj(location.getLatitude(), location.getLongitude());
                lat = c[0];
                lng = c[1];
            } else {
                lat = location.getLatitude();
                lng = location.getLongitude();
            }
        }

        @Override
        public String getProvider() {
            return location.getProvider();
        }

        @Override
        public double getLatitude() {
            return lat;
        }

        @Override
        public double getLongitude() {
            return lng;
        }

        @Override
        public float getAccuracy() {
            return location.getAccuracy();
        }

        @Override
        public double getAltitude() {
            return location.getAltitude();
        }

        @Override
        public float getSpeed() {
            return location.getSpeed();
        }

        @Override
        public double getDirection() {
            return location.hasBearing() ? location.getBearing() : Double.NaN;
        }

        @Override
        public int getCoordinateType() {
            return type;
        }
    }
}
