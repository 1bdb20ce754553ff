package com.amap.api.maps.model;

import com.syvonix.stubs.map.BasePolygonOptions;

/** Stand-in for the AMap 3D map SDK's polygon options, kept as set. */
public final class PolygonOptions extends BasePolygonOptions<PolygonOptions, LatLng> {
    private AMapPara.LineJoinType lineJoinType = AMapPara.LineJoinType.LineJoinBevel;

    public PolygonOptions lineJoinType(AMapPara.LineJoinType t) {
        lineJoinType = t;
        return this;
    }
}
