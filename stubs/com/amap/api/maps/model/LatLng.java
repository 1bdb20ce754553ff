package com.amap.api.maps.model;

import com.syvonix.stubs.map.GeoPoint;

/** Stand-in for the AMap 3D map SDK's coordinate (latitude, longitude in degrees). */
public class LatLng extends GeoPoint {
    public LatLng(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
