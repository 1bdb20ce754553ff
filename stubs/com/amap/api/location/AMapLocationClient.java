// Stand-in for the AMap location SDK (see the README's stand-ins).
package com.amap.api.location;

import android.content.Context;
import android.location.LocationManager;
import com.syvonix.stubs.map.ChinaCoords;
import com.syvonix.stubs.map.DeviceLocation;

/**
 * Stand-in for the AMap location SDK's client, handing on to Android's location manager
 * ({@link DeviceLocation}): started, it listens to the GPS provider (the network one in
 * battery-saving mode) at the option's interval (once when asked) and hands each position to its
 * listener in GCJ-02, converted from Android's WGS-84. It can't be made until the user has been
 * shown and has agreed to the privacy terms; without location permission the listener gets error 12.
 */
public class AMapLocationClient {
    private static boolean privacyShown, privacyAgreed;

    private final DeviceLocation device;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;

    public AMapLocationClient(Context context) throws Exception {
        if (!privacyShown || !privacyAgreed) {
            throw new Exception("privacy not agreed");
        }
        device = new DeviceLocation(context);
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

    public void startLocation() {
        // The High Accuracy mode listens to the GPS provider alone here, like Device Sensors; the
        // AMap SDK's High Accuracy mode also uses network positioning.
        String provider = option.getLocationMode() == AMapLocationClientOption.AMapLocationMode.Battery_Saving
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        boolean taken = device.start(provider, option.getInterval(), option.isOnceLocation(), location -> {
            AMapLocation a = new AMapLocation(location.getProvider());
            double[] g = ChinaCoords.wgsToGcj(location.getLatitude(), location.getLongitude());
            a.setLatitude(g[0]);
            a.setLongitude(g[1]);
            a.setAccuracy(location.getAccuracy());
            a.setAltitude(location.getAltitude());
            a.setSpeed(location.getSpeed());
            a.setTime(location.getTime());
            tell(a);
        });
        if (!taken) {
            AMapLocation failed = new AMapLocation(provider);
            failed.setErrorCode(12);
            failed.setErrorInfo("no location permission");
            tell(failed);
        }
    }

    private void tell(AMapLocation location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    public void stopLocation() {
        device.stop();
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
