package com.baidu.mapapi.map;

import android.os.Bundle;
import com.baidu.mapapi.model.LatLng;

/** Stand-in for the Baidu map SDK's marker options, kept as set. */
public final class MarkerOptions extends OverlayOptions {
    LatLng position;
    BitmapDescriptor icon;
    float anchorX = 0.5f, anchorY = 1f, alpha = 1f, rotate;
    String title;
    int yOffset;

    public MarkerOptions position(LatLng p) {
        position = p;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public MarkerOptions icon(BitmapDescriptor i) {
        icon = i;
        return this;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public MarkerOptions anchor(float x, float y) {
        anchorX = x;
        anchorY = y;
        return this;
    }

    public float getAnchorY() {
        return anchorY;
    }

    public MarkerOptions alpha(float a) {
        alpha = a;
        return this;
    }

    public MarkerOptions rotate(float r) {
        rotate = r;
        return this;
    }

    public MarkerOptions zIndex(int z) {
        zIndex = z;
        return this;
    }

    public MarkerOptions title(String t) {
        title = t;
        return this;
    }

    public MarkerOptions yOffset(int y) {
        yOffset = y;
        return this;
    }

    public MarkerOptions visible(boolean v) {
        visible = v;
        return this;
    }

    public MarkerOptions extraInfo(Bundle b) {
        extraInfo = b;
        return this;
    }

    @Override
    Overlay create(BaiduMap map) {
        // yOffset is not copied, so the marker is drawn without it, unlike the Baidu SDK, which
        // shifts the marker's image vertically by that offset.
        Marker m = new Marker();
        m.position = position;
        m.icon = icon;
        m.anchorX = anchorX;
        m.anchorY = anchorY;
        m.alpha = alpha;
        m.rotate = rotate;
        m.title = title;
        return m;
    }
}
