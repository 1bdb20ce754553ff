package com.tencent.tencentmap.mapsdk.maps.model;

import com.syvonix.stubs.map.BasePolygonOptions;

/** Stand-in for the Tencent map SDK's polygon options, kept as set. */
public final class PolygonOptions extends BasePolygonOptions<PolygonOptions, LatLng> {
}
