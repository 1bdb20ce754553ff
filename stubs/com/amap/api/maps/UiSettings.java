package com.amap.api.maps;

/** Stand-in for the AMap 3D map SDK's control and gesture switches, kept as set. */
public class UiSettings {
    private boolean compass, scale, zoomControls = true, scroll = true, zoom = true, rotate = true, tilt = true, myLocationButton;
    private int logoPosition, logoBottomMargin;

    public boolean isCompassEnabled() {
        return compass;
    }

    public void setCompassEnabled(boolean v) {
        compass = v;
    }

    public boolean isScaleControlsEnabled() {
        return scale;
    }

    public void setScaleControlsEnabled(boolean v) {
        scale = v;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public void setZoomControlsEnabled(boolean v) {
        zoomControls = v;
    }

    public boolean isScrollGesturesEnabled() {
        return scroll;
    }

    public void setScrollGesturesEnabled(boolean v) {
        scroll = v;
    }

    public boolean isZoomGesturesEnabled() {
        return zoom;
    }

    public void setZoomGesturesEnabled(boolean v) {
        zoom = v;
    }

    public boolean isRotateGesturesEnabled() {
        return rotate;
    }

    public void setRotateGesturesEnabled(boolean v) {
        rotate = v;
    }

    public boolean isTiltGesturesEnabled() {
        return tilt;
    }

    public void setTiltGesturesEnabled(boolean v) {
        tilt = v;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }

    public void setMyLocationButtonEnabled(boolean v) {
        myLocationButton = v;
    }

    public void setLogoPosition(int p) {
        logoPosition = p;
    }

    public int getLogoPosition() {
        return logoPosition;
    }

    public void setLogoBottomMargin(int m) {
        logoBottomMargin = m;
    }
}
