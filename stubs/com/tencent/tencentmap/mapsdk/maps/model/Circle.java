package com.tencent.tencentmap.mapsdk.maps.model;

/** Stand-in for the Tencent map SDK's circle on a map: its options and its removal from the map. */
public class Circle {
    private final CircleOptions options;
    private final Runnable onRemove;

    public Circle(CircleOptions options, Runnable onRemove) {
        this.options = options;
        this.onRemove = onRemove;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public void remove() {
        onRemove.run();
    }
}
