package com.amap.api.maps.model;

import com.syvonix.stubs.map.BaseMarkerOptions;

/** Stand-in for the AMap 3D map SDK's marker options, kept as set. */
public final class MarkerOptions extends BaseMarkerOptions<MarkerOptions, LatLng, BitmapDescriptor> {
}
