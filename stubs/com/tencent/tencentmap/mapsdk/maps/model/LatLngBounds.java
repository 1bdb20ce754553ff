package com.tencent.tencentmap.mapsdk.maps.model;

import com.syvonix.stubs.map.GeoBounds;

/** Stand-in for the Tencent map SDK's bounding box of coordinates. */
public class LatLngBounds extends GeoBounds<LatLng> {
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        super(southwest, northeast);
    }

    /** Grows a box over the points included. */
    public static final class Builder extends GeoBounds.Builder<LatLng, LatLngBounds, Builder> {
        public Builder() {
            super(LatLng::new, LatLngBounds::new);
        }
    }
}
