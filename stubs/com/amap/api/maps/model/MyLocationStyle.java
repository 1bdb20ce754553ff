package com.amap.api.maps.model;

/** Stand-in for the AMap 3D map SDK's style of the own-position dot, kept as set. */
public class MyLocationStyle {
    private long interval = 1000;
    private int myLocationType = 4, strokeColor, radiusFillColor;
    private float strokeWidth;
    private BitmapDescriptor myLocationIcon;
    private boolean showMyLocation = true;

    public MyLocationStyle interval(long i) {
        interval = i;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public MyLocationStyle myLocationType(int t) {
        myLocationType = t;
        return this;
    }

    public int getMyLocationType() {
        return myLocationType;
    }

    public MyLocationStyle strokeWidth(float w) {
        strokeWidth = w;
        return this;
    }

    public MyLocationStyle strokeColor(int c) {
        strokeColor = c;
        return this;
    }

    public MyLocationStyle radiusFillColor(int c) {
        radiusFillColor = c;
        return this;
    }

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        myLocationIcon = icon;
        return this;
    }

    public BitmapDescriptor getMyLocationIcon() {
        return myLocationIcon;
    }

    public MyLocationStyle showMyLocation(boolean s) {
        showMyLocation = s;
        return this;
    }

    public boolean isMyLocationShowing() {
        return showMyLocation;
    }
}
