package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/** Stand-in for the Baidu map SDK's camera: target, zoom, rotation and overlook; with the box it shows. */
public final class MapStatus {
    public final LatLng target;
    public final float zoom, rotate, overlook;
    public final LatLngBounds bound;
    /** The view's rectangle in pixels (0, 0, width, height) when the status was taken. */
    public android.graphics.Rect winRound = new android.graphics.Rect();

    MapStatus(LatLng target, float zoom, float rotate, float overlook, LatLngBounds bound) {
        this.target = target;
        this.zoom = zoom;
        this.rotate = rotate;
        this.overlook = overlook;
        this.bound = bound;
    }

    /** Builds a camera field by field. */
    public static final class Builder {
        private LatLng target = new LatLng(39.914935, 116.403119);
        private float zoom = 12f, rotate, overlook;

        public Builder() {
        }

        public Builder(MapStatus s) {
            target = s.target;
            zoom = s.zoom;
            rotate = s.rotate;
            overlook = s.overlook;
        }

        public Builder target(LatLng t) {
            target = t;
            return this;
        }

        public Builder zoom(float z) {
            zoom = z;
            return this;
        }

        public Builder rotate(float r) {
            rotate = r;
            return this;
        }

        public Builder overlook(float o) {
            overlook = o;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom, rotate, overlook, null);
        }
    }
}
