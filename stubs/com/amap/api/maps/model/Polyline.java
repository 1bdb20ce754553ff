package com.amap.api.maps.model;

import com.syvonix.stubs.map.Shapes;

/** Stand-in for the AMap 3D map SDK's line on a map: its options and its removal from the map. */
public class Polyline extends Shapes.Line<LatLng, PolylineOptions> {
    public Polyline(PolylineOptions options, Runnable onRemove) {
        super(options, onRemove);
    }
}
