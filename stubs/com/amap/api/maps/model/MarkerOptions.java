package com.amap.api.maps.model;

import java.util.ArrayList;

/** Stand-in for the AMap 3D map SDK's marker options, kept as set. */
public final class MarkerOptions {
    LatLng position;
    String title, snippet;
    float anchorU = 0.5f, anchorV = 1f, zIndex, alpha = 1f, rotateAngle;
    boolean visible = true, flat, infoWindowEnable = true, draggable;
    ArrayList<BitmapDescriptor> icons = new ArrayList<>();

    public MarkerOptions position(LatLng p) {
        position = p;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public MarkerOptions title(String t) {
        title = t;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public MarkerOptions snippet(String s) {
        snippet = s;
        return this;
    }

    public String getSnippet() {
        return snippet;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public MarkerOptions zIndex(float z) {
        zIndex = z;
        return this;
    }

    public float getZIndex() {
        return zIndex;
    }

    public MarkerOptions alpha(float a) {
        alpha = a;
        return this;
    }

    public float getAlpha() {
        return alpha;
    }

    public MarkerOptions rotateAngle(float r) {
        rotateAngle = r;
        return this;
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    public MarkerOptions visible(boolean v) {
        visible = v;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public MarkerOptions setFlat(boolean f) {
        flat = f;
        return this;
    }

    public boolean isFlat() {
        return flat;
    }

    public MarkerOptions draggable(boolean d) {
        draggable = d;
        return this;
    }

    public MarkerOptions infoWindowEnable(boolean e) {
        infoWindowEnable = e;
        return this;
    }

    public boolean isInfoWindowEnable() {
        return infoWindowEnable;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        icons.clear();
        if (icon != null) {
            icons.add(icon);
        }
        return this;
    }

    public MarkerOptions icons(ArrayList<BitmapDescriptor> list) {
        icons = list == null ? new ArrayList<>() : new ArrayList<>(list);
        return this;
    }

    public BitmapDescriptor getIcon() {
        return icons.isEmpty() ? null : icons.get(0);
    }

    public ArrayList<BitmapDescriptor> getIcons() {
        return icons;
    }
}
