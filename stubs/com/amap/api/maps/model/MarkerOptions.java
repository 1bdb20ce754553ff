package com.amap.api.maps.model;

import com.syvonix.stubs.map.BaseMarkerOptions;

/** Stand-in for the AMap 3D map SDK's marker options, kept as set. */
public final class MarkerOptions extends BaseMarkerOptions<MarkerOptions, LatLng, BitmapDescriptor> {
    private int infoWindowOffsetX, infoWindowOffsetY;

    /** Where the info window sits from its default place over the icon, in pixels. */
    public MarkerOptions setInfoWindowOffset(int x, int y) {
        infoWindowOffsetX = x;
        infoWindowOffsetY = y;
        return this;
    }

    public int getInfoWindowOffsetX() {
        return infoWindowOffsetX;
    }

    public int getInfoWindowOffsetY() {
        return infoWindowOffsetY;
    }
}
