package com.tencent.tencentmap.mapsdk.maps.model;

import com.syvonix.stubs.map.BaseMarker;

/** Stand-in for the Tencent map SDK's marker on a map: its options, kept as changed, and the map it is on. */
public class Marker extends BaseMarker<LatLng, BitmapDescriptor, MarkerOptions> {
    public Marker(MarkerOptions options, Owner owner) {
        super(options, owner);
        object = options.tag;
    }

    public Object getTag() {
        return object;
    }

    public void setTag(Object o) {
        object = o;
    }

    public float getRotation() {
        return getRotateAngle();
    }

    public void setRotation(float r) {
        setRotateAngle(r);
    }

    /** Takes over what the options set; the marker's tag stays. */
    public void setMarkerOptions(MarkerOptions o) {
        takeOptions(o);
    }
}
