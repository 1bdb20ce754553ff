package com.tencent.tencentmap.mapsdk.maps.model;

import com.syvonix.stubs.map.Shapes;

/** Stand-in for the Tencent map SDK's polygon on a map: its options and its removal from the map. */
public class Polygon extends Shapes.Area<LatLng, PolygonOptions> {
    public Polygon(PolygonOptions options, Runnable onRemove) {
        super(options, onRemove);
    }
}
