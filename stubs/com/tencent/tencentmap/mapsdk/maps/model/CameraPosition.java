package com.tencent.tencentmap.mapsdk.maps.model;

import com.syvonix.stubs.map.Camera;

/** Stand-in for the Tencent map SDK's camera: target, zoom, tilt and bearing. */
public final class CameraPosition extends Camera<LatLng> {
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        super(target, zoom, tilt, bearing);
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
