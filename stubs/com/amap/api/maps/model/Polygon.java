package com.amap.api.maps.model;

import java.util.List;

/** Stand-in for the AMap 3D map SDK's polygon on a map: its options and its removal from the map. */
public class Polygon {
    private final PolygonOptions options;
    private final Runnable onRemove;

    public Polygon(PolygonOptions options, Runnable onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public float getZIndex() {
        return options.getZIndex();
    }

    public void setZIndex(float z) {
        options.zIndex(z);
    }

    public void remove() {
        onRemove.run();
    }
}
