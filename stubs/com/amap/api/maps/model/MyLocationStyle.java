package com.amap.api.maps.model;

import com.syvonix.stubs.map.LocationStyle;

/** Stand-in for the AMap 3D map SDK's style of the own-position dot, kept as set. */
public class MyLocationStyle extends LocationStyle<MyLocationStyle, BitmapDescriptor> {
}
