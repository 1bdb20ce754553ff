package com.baidu.mapapi.map;

import android.graphics.Point;
import com.baidu.mapapi.model.LatLng;
import com.syvonix.stubs.map.MapPlane;

/** Stand-in for the Baidu map SDK's projection: screen points and coordinates of the map's camera and view size. */
public class Projection {
    private final MapStatus status;
    private final int width, height;

    Projection(MapStatus status, int width, int height) {
        this.status = status;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng p) {
        double[] s = MapPlane.toScreen(p.latitude, p.longitude, status.target.latitude, status.target.longitude,
                status.zoom, status.rotate, width, height);
        return new Point((int) Math.round(s[0]), (int) Math.round(s[1]));
    }

    public LatLng fromScreenLocation(Point p) {
        double[] c = MapPlane.fromScreen(p.x, p.y, status.target.latitude, status.target.longitude,
                status.zoom, status.rotate, width, height);
        return new LatLng(c[0], c[1]);
    }
}
