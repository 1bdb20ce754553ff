package com.tencent.tencentmap.mapsdk.maps.model;

import com.syvonix.stubs.map.BaseMarkerOptions;

/** Stand-in for the Tencent map SDK's marker options, kept as set. */
public final class MarkerOptions extends BaseMarkerOptions<MarkerOptions, LatLng, BitmapDescriptor> {
    Object tag;

    public MarkerOptions() {
    }

    public MarkerOptions(LatLng p) {
        position(p);
    }

    public MarkerOptions rotation(float r) {
        return rotateAngle(r);
    }

    public float getRotation() {
        return getRotateAngle();
    }

    public MarkerOptions tag(Object t) {
        tag = t;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    /** Where the info window sits from its place over the icon, in pixels. */
    public MarkerOptions infoWindowOffset(int x, int y) {
        return offsetInfoWindow(x, y);
    }
}
