package com.amap.api.maps.model;

import com.syvonix.stubs.map.BaseCircleOptions;

/** Stand-in for the AMap 3D map SDK's circle options, kept as set. */
public final class CircleOptions extends BaseCircleOptions<CircleOptions, LatLng> {
}
