package com.amap.api.maps.model;

import com.syvonix.stubs.map.Camera;

/** Stand-in for the AMap 3D map SDK's camera: target, zoom, tilt and bearing. */
public final class CameraPosition extends Camera<LatLng> {
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        super(target, zoom, tilt, bearing);
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom, 0f, 0f);
    }

    /** Builds a camera field by field. */
    public static final class Builder extends Camera.Builder<LatLng, CameraPosition, Builder> {
        public Builder() {
            super(CameraPosition::new, new LatLng(0, 0), 10f);
        }

        public Builder(CameraPosition p) {
            super(CameraPosition::new, p);
        }
    }
}
