package com.amap.api.maps;

import android.graphics.Point;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;
import com.syvonix.stubs.map.MapPlane;

/** Stand-in for the AMap 3D map SDK's projection: screen points and coordinates of the map's camera and view size. */
public class Projection {
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng p) {
        double[] s = MapPlane.toScreen(p.latitude, p.longitude, camera.target.latitude, camera.target.longitude,
                camera.zoom, camera.bearing, width, height);
        return new Point((int) Math.round(s[0]), (int) Math.round(s[1]));
    }

    public LatLng fromScreenLocation(Point p) {
        double[] c = MapPlane.fromScreen(p.x, p.y, camera.target.latitude, camera.target.longitude,
                camera.zoom, camera.bearing, width, height);
        return new LatLng(c[0], c[1]);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLngBounds b = new LatLngBounds.Builder().include(nearLeft).include(nearRight).include(farLeft).include(farRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, b);
    }
}
