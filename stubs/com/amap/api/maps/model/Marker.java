package com.amap.api.maps.model;

import com.syvonix.stubs.map.BaseMarker;

/** Stand-in for the AMap 3D map SDK's marker on a map: its options, kept as changed, and the map it is on. */
public class Marker extends BaseMarker<LatLng, BitmapDescriptor, MarkerOptions> {
    public Marker(MarkerOptions options, Owner owner) {
        super(options, owner);
    }

    /** Takes over what [o] sets: place, icons, anchor, look and texts. */
    public void setMarkerOptions(MarkerOptions o) {
        setPosition(o.getPosition());
        setIcons(o.getIcons());
        setAnchor(o.getAnchorU(), o.getAnchorV());
        setAlpha(o.getAlpha());
        setRotateAngle(o.getRotateAngle());
        setZIndex(o.getZIndex());
        setTitle(o.getTitle());
        setSnippet(o.getSnippet());
        setVisible(o.isVisible());
        getOptions().setInfoWindowOffset(o.getInfoWindowOffsetX(), o.getInfoWindowOffsetY());
    }
}
