package com.tencent.tencentmap.mapsdk.maps.model;

import com.syvonix.stubs.map.LocationStyle;

/** Stand-in for the Tencent map SDK's style of the own-position dot, kept as set. */
public class MyLocationStyle extends LocationStyle<MyLocationStyle, BitmapDescriptor> {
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
}
