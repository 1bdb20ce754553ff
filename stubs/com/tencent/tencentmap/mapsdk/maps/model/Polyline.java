package com.tencent.tencentmap.mapsdk.maps.model;

import com.syvonix.stubs.map.Shapes;

/** Stand-in for the Tencent map SDK's line on a map: its options and its removal from the map. */
public class Polyline extends Shapes.Line<LatLng, PolylineOptions> {
    public Polyline(PolylineOptions options, Runnable onRemove) {
        super(options, onRemove);
    }
}
