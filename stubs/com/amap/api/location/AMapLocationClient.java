// Stand-in for the AMap location SDK (see the README's stand-ins).
package com.amap.api.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import com.syvonix.stubs.map.ChinaCoords;

/**
 * Stand-in for the AMap location SDK's client, handing on to Android's location manager: started,
 * it listens to the GPS provider (the network one in battery-saving mode) at the option's interval
 * (once when asked) and hands each position to its listener in GCJ-02, converted from Android's
 * WGS-84. It can't be made until the user has been shown and has agreed to the privacy terms; without
 * location permission the listener gets error 12.
 */
public class AMapLocationClient {
    private static boolean privacyShown, privacyAgreed;

    private final LocationManager system;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private LocationListener systemListener;

    public AMapLocationClient(Context context) throws Exception {
        if (!privacyShown || !privacyAgreed) {
            throw new Exception("privacy not agreed");
        }
        system = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void updatePrivacyShow(Context context, boolean isShow, boolean isContains) {
        privacyShown = isShow && isContains;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public void setLocationOption(AMapLocationClientOption o) {
        option = o;
    }

    public void setLocationListener(AMapLocationListener l) {
        listener = l;
    }

    @SuppressLint("MissingPermission")
    public void startLocation() {
        if (systemListener != null) {
            return;
        }
        String provider = option.getLocationMode() == AMapLocationClientOption.AMapLocationMode.Battery_Saving
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        boolean once = option.isOnceLocation();
        systemListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (once) {
                    stopLocation();
                }
                AMapLocation a = new AMapLocation(location.getProvider());
                double[] g = ChinaCoords.wgsToGcj(location.getLatitude(), location.getLongitude());
                a.setLatitude(g[0]);
                a.setLongitude(g[1]);
                a.setAccuracy(location.getAccuracy());
                a.setAltitude(location.getAltitude());
                a.setSpeed(location.getSpeed());
                a.setTime(location.getTime());
                if (listener != null) {
                    listener.onLocationChanged(a);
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
            system.requestLocationUpdates(provider, once ? 0 : option.getInterval(), 0f, systemListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            systemListener = null;
            AMapLocation failed = new AMapLocation(provider);
            failed.setErrorCode(12);
            failed.setErrorInfo(e.getMessage());
            if (listener != null) {
                listener.onLocationChanged(failed);
            }
        }
    }

    public void stopLocation() {
        if (systemListener != null) {
            system.removeUpdates(systemListener);
            systemListener = null;
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
