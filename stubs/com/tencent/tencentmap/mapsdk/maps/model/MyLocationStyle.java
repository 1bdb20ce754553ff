package com.tencent.tencentmap.mapsdk.maps.model;

/** Stand-in for the Tencent map SDK's style of the own-position dot, kept as set. */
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

    public MyLocationStyle icon(BitmapDescriptor i) {
        myLocationIcon = i;
        return this;
    }

    public BitmapDescriptor getIcon() {
        return myLocationIcon;
    }

    public MyLocationStyle fillColor(int c) {
        radiusFillColor = c;
        return this;
    }

    public MyLocationStyle strokeWidth(int w) {
        strokeWidth = w;
        return this;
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
