package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.syvonix.stubs.map.ChinaCoords;
import com.syvonix.stubs.map.DeviceLocation;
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

    private final DeviceLocation device;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();

    public LocationClient(Context context) throws Exception {
        if (!privacyAgreed) {
            throw new Exception("not agree privacy");
        }
        device = new DeviceLocation(context);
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
        return device.isStarted();
    }

    public void start() {
        if (device.isStarted()) {
            return;
        }
        // The provider is chosen from openGps alone and the option's location mode is never read,
        // unlike the Baidu SDK, where Battery_Saving locates by network only and Device_Sensors by
        // the device's GPS only.
        String provider = option.isOpenGps() ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        boolean taken = device.start(provider, option.scanSpan, option.scanSpan < 1000, location -> {
            BDLocation b = convert(location, LocationManager.GPS_PROVIDER.equals(location.getProvider())
                    ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation);
            tell(b);
        });
        if (!taken) {
            BDLocation failed = new BDLocation();
            failed.setLocType(BDLocation.TypeCriteriaException);
            tell(failed);
        }
    }

    private void tell(BDLocation b) {
        for (BDAbstractLocationListener l : new ArrayList<>(listeners)) {
            l.onReceiveLocation(b);
        }
    }

    public void stop() {
        device.stop();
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
        b.setAltitude(location.getAltitude());
        b.setRadius(location.getAccuracy());
        b.setSpeed(location.getSpeed());
        b.setDirection(location.hasBearing() ? location.getBearing() : 0f);
        b.setLocType(type);
        b.setCoorType(coor);
        return b;
    }
}
