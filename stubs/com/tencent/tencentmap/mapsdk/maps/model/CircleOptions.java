package com.tencent.tencentmap.mapsdk.maps.model;

import com.syvonix.stubs.map.BaseCircleOptions;

/** Stand-in for the Tencent map SDK's circle options, kept as set. */
public final class CircleOptions extends BaseCircleOptions<CircleOptions, LatLng> {
}
