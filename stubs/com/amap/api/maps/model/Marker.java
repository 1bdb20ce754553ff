package com.amap.api.maps.model;

import com.syvonix.stubs.map.BaseMarker;

/** Stand-in for the AMap 3D map SDK's marker on a map: its options, kept as changed, and the map it is on. */
public class Marker extends BaseMarker<LatLng, BitmapDescriptor, MarkerOptions> {
    public Marker(MarkerOptions options, Owner owner) {
        super(options, owner);
    }
}
