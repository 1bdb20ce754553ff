package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK's start options of a map view, kept as set. */
public final class BaiduMapOptions {
    MapStatus mapStatus;
    /**
     * compass starts true and has no setter here, where the SDK's options offer compassEnabled.
     */
    boolean overlooking = true, zoom = true, zoomControls = true, scroll = true, rotate = true, compass = true, scale = true;
    int mapType = BaiduMap.MAP_TYPE_NORMAL;

    public BaiduMapOptions mapStatus(MapStatus s) {
        mapStatus = s;
        return this;
    }

    public BaiduMapOptions overlookingGesturesEnabled(boolean v) {
        overlooking = v;
        return this;
    }

    public BaiduMapOptions zoomGesturesEnabled(boolean v) {
        zoom = v;
        return this;
    }

    public BaiduMapOptions zoomControlsEnabled(boolean v) {
        zoomControls = v;
        return this;
    }

    public BaiduMapOptions scrollGesturesEnabled(boolean v) {
        scroll = v;
        return this;
    }

    public BaiduMapOptions rotateGesturesEnabled(boolean v) {
        rotate = v;
        return this;
    }

    public BaiduMapOptions scaleControlEnabled(boolean v) {
        scale = v;
        return this;
    }

    public BaiduMapOptions mapType(int t) {
        mapType = t;
        return this;
    }
}
