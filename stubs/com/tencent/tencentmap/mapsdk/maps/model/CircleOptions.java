package com.tencent.tencentmap.mapsdk.maps.model;

/** Stand-in for the Tencent map SDK's circle options, kept as set. */
public final class CircleOptions {
    private LatLng center;
    private double radius;
    private float strokeWidth = 10f, zIndex;
    private int strokeColor = 0xFF000000, fillColor;

    public CircleOptions center(LatLng c) {
        center = c;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public CircleOptions radius(double r) {
        radius = r;
        return this;
    }

    public double getRadius() {
        return radius;
    }

    public CircleOptions strokeWidth(float w) {
        strokeWidth = w;
        return this;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public CircleOptions strokeColor(int c) {
        strokeColor = c;
        return this;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public CircleOptions fillColor(int c) {
        fillColor = c;
        return this;
    }

    public int getFillColor() {
        return fillColor;
    }

    public CircleOptions zIndex(float z) {
        zIndex = z;
        return this;
    }

    public float getZIndex() {
        return zIndex;
    }
}
