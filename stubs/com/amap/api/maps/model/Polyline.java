package com.amap.api.maps.model;

import java.util.List;

/** Stand-in for the AMap 3D map SDK's line on a map: its options and its removal from the map. */
public class Polyline {
    private final PolylineOptions options;
    private final Runnable onRemove;

    public Polyline(PolylineOptions options, Runnable onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public PolylineOptions getOptions() {
        return options;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public void setPoints(List<LatLng> p) {
        options.setPoints(p);
    }

    public void setZIndex(float z) {
        options.zIndex(z);
    }

    public float getZIndex() {
        return options.getZIndex();
    }

    public void remove() {
        onRemove.run();
    }
}
