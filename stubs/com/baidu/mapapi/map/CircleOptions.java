package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/** Stand-in for the Baidu map SDK's circle options, kept as set. */
public final class CircleOptions extends OverlayOptions {
    LatLng center;
    int radius, fillColor = 0xFF000000;
    Stroke stroke;

    public CircleOptions center(LatLng c) {
        center = c;
        return this;
    }

    public CircleOptions radius(int r) {
        radius = r;
        return this;
    }

    public CircleOptions fillColor(int c) {
        fillColor = c;
        return this;
    }

    public CircleOptions stroke(Stroke s) {
        stroke = s;
        return this;
    }

    public CircleOptions zIndex(int z) {
        zIndex = z;
        return this;
    }

    @Override
    Overlay create(BaiduMap map) {
        Circle c = new Circle();
        c.center = center;
        c.radius = radius;
        c.fillColor = fillColor;
        c.stroke = stroke;
        return c;
    }
}
