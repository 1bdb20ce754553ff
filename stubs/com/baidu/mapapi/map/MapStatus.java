package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.syvonix.stubs.map.Camera;

/**
 * Stand-in for the Baidu map SDK's camera (map status): target, zoom, rotation (the bearing) and
 * overlook (the tilt); with the box it shows.
 */
public final class MapStatus extends Camera<LatLng> {
    public final float rotate, overlook;
    /** The box the view shows when the status was taken. */
    public LatLngBounds bound;
    /** The view's rectangle in pixels (0, 0, width, height) when the status was taken. */
    public android.graphics.Rect winRound = new android.graphics.Rect();

    MapStatus(LatLng target, float zoom, float rotate, float overlook, LatLngBounds bound) {
        super(target, zoom, overlook, rotate);
        this.rotate = rotate;
        this.overlook = overlook;
        this.bound = bound;
    }

    /** A status of a target, zoom, tilt (overlook) and bearing (rotation). */
    static MapStatus make(LatLng target, float zoom, float tilt, float bearing) {
        return new MapStatus(target, zoom, bearing, tilt, null);
    }

    /** Builds a camera field by field. */
    public static final class Builder extends Camera.Builder<LatLng, MapStatus, Builder> {
        public Builder() {
            super(MapStatus::make, new LatLng(39.914935, 116.403119), 12f);
        }

        public Builder(MapStatus s) {
            super(MapStatus::make, s);
        }

        public Builder rotate(float r) {
            return bearing(r);
        }

        public Builder overlook(float o) {
            return tilt(o);
        }
    }
}
