package com.baidu.location;

/** Stand-in for the Baidu location SDK's position: coordinate, accuracy radius, heading, height, speed and how it was found. */
public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;

    private double latitude, longitude;
    private float radius, direction, speed;
    private int locType;
    private String coorType;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double v) {
        latitude = v;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double v) {
        longitude = v;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float v) {
        radius = v;
    }

    public float getDirection() {
        return direction;
    }

    public void setDirection(float v) {
        direction = v;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float v) {
        speed = v;
    }

    public int getLocType() {
        return locType;
    }

    public void setLocType(int t) {
        locType = t;
    }

    public void setCoorType(String t) {
        coorType = t;
    }
}
