package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.syvonix.stubs.map.MapPlane;

/** Stand-in for the Baidu map SDK's camera changes: to a camera, a point, a zoom or a box. */
public final class MapStatusUpdateFactory {
    private MapStatusUpdateFactory() {
    }

    public static MapStatusUpdate newMapStatus(MapStatus s) {
        return new MapStatusUpdate((c, w, h, min, max) -> s);
    }

    public static MapStatusUpdate newLatLng(LatLng t) {
        return new MapStatusUpdate((c, w, h, min, max) -> new MapStatus(t, c.zoom, c.rotate, c.overlook, null));
    }

    public static MapStatusUpdate newLatLngZoom(LatLng t, float zoom) {
        return new MapStatusUpdate((c, w, h, min, max) -> new MapStatus(t, zoom, c.rotate, c.overlook, null));
    }

    public static MapStatusUpdate zoomTo(float zoom) {
        return new MapStatusUpdate((c, w, h, min, max) -> new MapStatus(c.target, zoom, c.rotate, c.overlook, null));
    }

    public static MapStatusUpdate newLatLngBounds(LatLngBounds b) {
        return newLatLngBounds(b, 0, 0, 0, 0);
    }

    public static MapStatusUpdate newLatLngBounds(LatLngBounds b, int left, int top, int right, int bottom) {
        return new MapStatusUpdate((c, w, h, min, max) -> {
            double[] f = MapPlane.fit(b.southwest.latitude, b.southwest.longitude, b.northeast.latitude,
                    b.northeast.longitude, w, h, left, right, top, bottom, min, max);
            return new MapStatus(new LatLng(f[0], f[1]), (float) f[2], c.rotate, c.overlook, null);
        });
    }
}
