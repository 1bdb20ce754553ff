package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Baidu map SDK's polygon options, kept as set. */
public final class PolygonOptions extends OverlayOptions {
    List<LatLng> points = new ArrayList<>();
    Stroke stroke;
    int fillColor = 0xFF000000;

    public PolygonOptions points(List<LatLng> p) {
        // Any list is copied without checks, where the SDK throws IllegalArgumentException for
        // fewer than three points.
        points = new ArrayList<>(p);
        return this;
    }

    public PolygonOptions stroke(Stroke s) {
        stroke = s;
        return this;
    }

    public PolygonOptions fillColor(int c) {
        fillColor = c;
        return this;
    }

    public PolygonOptions zIndex(int z) {
        zIndex = z;
        return this;
    }

    @Override
    Overlay create(BaiduMap map) {
        Polygon p = new Polygon();
        p.points = points;
        p.stroke = stroke;
        p.fillColor = fillColor;
        return p;
    }
}
