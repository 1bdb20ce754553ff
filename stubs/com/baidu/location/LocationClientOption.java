package com.baidu.location;

/** Stand-in for the Baidu location SDK's request settings, kept as set. */
public class LocationClientOption {
    /** Which positioning is used. */
    public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors, Fuzzy_Locating }

    private boolean openGps, needDeviceDirect;
    String coorType = "gcj02";
    int scanSpan;
    private LocationMode locationMode = LocationMode.Hight_Accuracy;

    public boolean isOpenGps() {
        return openGps;
    }

    public void setOpenGps(boolean g) {
        openGps = g;
    }

    public void setCoorType(String t) {
        coorType = t;
    }

    public void setScanSpan(int s) {
        scanSpan = s;
    }

    public LocationMode getLocationMode() {
        return locationMode;
    }

    public void setLocationMode(LocationMode m) {
        locationMode = m;
    }

    public void setNeedDeviceDirect(boolean d) {
        needDeviceDirect = d;
    }
}
