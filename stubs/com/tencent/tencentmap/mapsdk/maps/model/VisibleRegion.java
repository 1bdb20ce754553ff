package com.tencent.tencentmap.mapsdk.maps.model;

import com.syvonix.stubs.map.Region;

/** Stand-in for the Tencent map SDK's visible region of the map: its near-right corner and the box it shows. */
public final class VisibleRegion extends Region<LatLng, LatLngBounds> {
    public VisibleRegion(LatLng nearRight, LatLngBounds latLngBounds) {
        super(nearRight, latLngBounds);
    }
}
