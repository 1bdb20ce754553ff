package com.tencent.tencentmap.mapsdk.maps.model;

/** Stand-in for the Tencent map SDK's visible region of the map: the box it shows. */
public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
