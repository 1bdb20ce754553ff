package com.syvonix.stubs.map;

import java.util.ArrayList;

/**
 * Shared by the map SDK stand-ins: a marker's options, kept as set; S is the SDK's options type
 * (the fluent setters return it), L its coordinate type, D its image type.
 */
@SuppressWarnings("unchecked")
public class BaseMarkerOptions<S extends BaseMarkerOptions<S, L, D>, L extends GeoPoint, D extends Image> {
    L position;
    String title, snippet;
    float anchorU = 0.5f, anchorV = 1f, zIndex, alpha = 1f, rotateAngle;
    boolean visible = true, draggable;
    ArrayList<D> icons = new ArrayList<>();
    int infoWindowOffsetX, infoWindowOffsetY;

    public S position(L p) {
        position = p;
        return (S) this;
    }

    public L getPosition() {
        return position;
    }

    public S title(String t) {
        title = t;
        return (S) this;
    }

    public String getTitle() {
        return title;
    }

    public S snippet(String s) {
        snippet = s;
        return (S) this;
    }

    public String getSnippet() {
        return snippet;
    }

    public S anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return (S) this;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public S zIndex(float z) {
        zIndex = z;
        return (S) this;
    }

    public float getZIndex() {
        return zIndex;
    }

    public S alpha(float a) {
        alpha = a;
        return (S) this;
    }

    public float getAlpha() {
        return alpha;
    }

    public S rotateAngle(float r) {
        rotateAngle = r;
        return (S) this;
    }

    public float getRotateAngle() {
        return rotateAngle;
    }

    public S visible(boolean v) {
        visible = v;
        return (S) this;
    }

    public boolean isVisible() {
        return visible;
    }

    public S draggable(boolean d) {
        draggable = d;
        return (S) this;
    }

    public S icon(D icon) {
        icons.clear();
        if (icon != null) {
            icons.add(icon);
        }
        return (S) this;
    }

    public S icons(ArrayList<D> list) {
        icons = list == null ? new ArrayList<>() : new ArrayList<>(list);
        return (S) this;
    }

    public D getIcon() {
        return icons.isEmpty() ? null : icons.get(0);
    }

    public ArrayList<D> getIcons() {
        return icons;
    }

    /** Where the info window sits from its place over the icon, in pixels. */
    protected S offsetInfoWindow(int x, int y) {
        infoWindowOffsetX = x;
        infoWindowOffsetY = y;
        return (S) this;
    }
}
