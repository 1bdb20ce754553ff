package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.syvonix.stubs.map.MapPlane;

/** Stand-in for the AMap 3D map SDK's camera changes: to a camera, a point, a zoom, a bearing, a tilt or a box. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition p) {
        return new CameraUpdate((c, w, h, min, max) -> p);
    }

    public static CameraUpdate newLatLng(LatLng t) {
        return new CameraUpdate((c, w, h, min, max) -> new CameraPosition(t, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate changeLatLng(LatLng t) {
        return newLatLng(t);
    }

    public static CameraUpdate newLatLngZoom(LatLng t, float zoom) {
        return new CameraUpdate((c, w, h, min, max) -> new CameraPosition(t, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((c, w, h, min, max) -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate changeBearing(float bearing) {
        return new CameraUpdate((c, w, h, min, max) -> new CameraPosition(c.target, c.zoom, c.tilt, bearing));
    }

    public static CameraUpdate changeTilt(float tilt) {
        return new CameraUpdate((c, w, h, min, max) -> new CameraPosition(c.target, c.zoom, tilt, c.bearing));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds b, int padding) {
        return newLatLngBoundsRect(b, padding, padding, padding, padding);
    }

    public static CameraUpdate newLatLngBoundsRect(LatLngBounds b, int left, int right, int top, int bottom) {
        return new CameraUpdate((c, w, h, min, max) -> {
            double[] f = MapPlane.fit(b.southwest.latitude, b.southwest.longitude, b.northeast.latitude,
                    b.northeast.longitude, w, h, left, right, top, bottom, min, max);
            return new CameraPosition(new LatLng(f[0], f[1]), (float) f[2], c.tilt, c.bearing);
        });
    }
}
