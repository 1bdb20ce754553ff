package com.baidu.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import com.syvonix.stubs.map.ChinaCoords;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK's client, handing on to Android's location manager: started,
 * it listens to the GPS provider (the network one without GPS) at the option's scan span (once
 * when 0) and hands each position to its listeners in the option's coordinate type (gcj02, bd09ll,
 * else WGS-84 as Android gives it). Without the user's agreement to the privacy terms it can't be made.
 */
public class LocationClient {
    private static boolean privacyAgreed;

    private final LocationManager system;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private LocationListener systemListener;

    public LocationClient(Context context) throws Exception {
        if (!privacyAgreed) {
            throw new Exception("not agree privacy");
        }
        system = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void setAgreePrivacy(boolean agree) {
        privacyAgreed = agree;
    }

    public void registerLocationListener(BDAbstractLocationListener l) {
        listeners.add(l);
    }

    public void setLocOption(LocationClientOption o) {
        option = o;
    }

    public boolean isStarted() {
        return systemListener != null;
    }

    @SuppressLint("MissingPermission")
    public void start() {
        if (systemListener != null) {
            return;
        }
        String provider = option.isOpenGps() ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        boolean once = option.scanSpan < 1000;
        systemListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                BDLocation b = convert(location, location.getProvider() != null
                        && location.getProvider().equals(LocationManager.GPS_PROVIDER)
                        ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
                if (once) {
                    stop();
                }
                for (BDAbstractLocationListener l : new ArrayList<>(listeners)) {
                    l.onReceiveLocation(b);
                }
            }

            @Override
            public void onStatusChanged(String p, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String p) {
            }

            @Override
            public void onProviderDisabled(String p) {
            }
        };
        try {
            system.requestLocationUpdates(provider, Math.max(0, option.scanSpan), 0f, systemListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            systemListener = null;
            BDLocation failed = new BDLocation();
            failed.setLocType(BDLocation.TypeCriteriaException);
            for (BDAbstractLocationListener l : new ArrayList<>(listeners)) {
                l.onReceiveLocation(failed);
            }
        }
    }

    public void stop() {
        if (systemListener != null) {
            system.removeUpdates(systemListener);
            systemListener = null;
        }
    }

    private BDLocation convert(Location location, int type) {
        double lat = location.getLatitude(), lng = location.getLongitude();
        String coor = option.coorType == null ? "" : option.coorType.toLowerCase();
        if (coor.equals("gcj02") || coor.startsWith("bd09")) {
            double[] g = ChinaCoords.wgsToGcj(lat, lng);
            if (coor.startsWith("bd09")) {
                g = ChinaCoords.gcjToBd(g[0], g[1]);
            }
            lat = g[0];
            lng = g[1];
        }
        BDLocation b = new BDLocation();
        b.setLatitude(lat);
        b.setLongitude(lng);
        b.setRadius(location.getAccuracy());
        b.setSpeed(location.getSpeed());
        b.setDirection(location.hasBearing() ? location.getBearing() : 0f);
        b.setLocType(type);
        b.setCoorType(coor);
        return b;
    }
}
