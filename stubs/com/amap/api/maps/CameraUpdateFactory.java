/*
 * Only these camera changes are made here, while the AMap class also offers others such as zoomIn,
 * zoomOut and scrollBy.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.syvonix.stubs.map.CameraMove;

/** Stand-in for the AMap 3D map SDK's camera changes: to a camera, a point, a zoom, a bearing, a tilt or a box. */
public final class CameraUpdateFactory {
    private static final CameraMove.Rules<LatLng, CameraPosition> RULES = new CameraMove.Rules<>(LatLng::new, CameraPosition::new);

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition p) {
        return new CameraUpdate(RULES.to(p));
    }

    public static CameraUpdate changeLatLng(LatLng t) {
        return new CameraUpdate(RULES.target(t));
    }

    public static CameraUpdate newLatLngZoom(LatLng t, float zoom) {
        return new CameraUpdate(RULES.targetZoom(t, zoom));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(RULES.zoom(zoom));
    }

    public static CameraUpdate changeBearing(float bearing) {
        return new CameraUpdate(RULES.bearing(bearing));
    }

    public static CameraUpdate changeTilt(float tilt) {
        return new CameraUpdate(RULES.tilt(tilt));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds b, int padding) {
        return newLatLngBoundsRect(b, padding, padding, padding, padding);
    }

    public static CameraUpdate newLatLngBoundsRect(LatLngBounds b, int left, int right, int top, int bottom) {
        return new CameraUpdate(RULES.fit(b, left, right, top, bottom));
    }
}
