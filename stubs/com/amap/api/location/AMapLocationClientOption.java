// Stand-in for the AMap location SDK (see the README's stand-ins).
package com.amap.api.location;

/** Stand-in for the AMap location SDK's request: mode, once or repeated, interval. */
public class AMapLocationClientOption {
    /** Battery saving locates by network, the others by GPS. */
    public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private boolean onceLocation;
    private long interval = 2000;

    public AMapLocationMode getLocationMode() {
        return locationMode;
    }

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        locationMode = mode;
        return this;
    }

    public boolean isOnceLocation() {
        return onceLocation;
    }

    public AMapLocationClientOption setOnceLocation(boolean once) {
        onceLocation = once;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public AMapLocationClientOption setInterval(long ms) {
        interval = ms;
        return this;
    }
}
