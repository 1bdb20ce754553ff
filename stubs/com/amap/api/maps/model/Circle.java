package com.amap.api.maps.model;

import com.syvonix.stubs.map.Shapes;

/** Stand-in for the AMap 3D map SDK's circle on a map: its options and its removal from the map. */
public class Circle extends Shapes.Round<LatLng, CircleOptions> {
    public Circle(CircleOptions options, Runnable onRemove) {
        super(options, onRemove);
    }
}
