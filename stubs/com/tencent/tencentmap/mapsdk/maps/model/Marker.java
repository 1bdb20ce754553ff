package com.tencent.tencentmap.mapsdk.maps.model;

import java.util.ArrayList;

/** Stand-in for the Tencent map SDK's marker on a map: its options, kept as changed, and the map it is on. */
public class Marker {
    private final MarkerOptions options;
    private final Owner owner;
    private Object object;
    private boolean infoWindowShown;
    private boolean removed;

    /** The map a marker belongs to. */
    public interface Owner {
        void removeMarker(Marker marker);

        void changed();
    }

    public Marker(MarkerOptions options, Owner owner) {
        this.options = options;
        this.owner = owner;
        this.object = options.tag;
    }

    public String getId() {
        return "Marker" + System.identityHashCode(this);
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public void setPosition(LatLng p) {
        options.position = p;
        owner.changed();
    }

    public float getRotateAngle() {
        return options.rotateAngle;
    }

    public void setRotateAngle(float r) {
        options.rotateAngle = r;
        owner.changed();
    }

    public String getTitle() {
        return options.title;
    }

    public void setTitle(String t) {
        options.title = t;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void setSnippet(String s) {
        options.snippet = s;
    }

    public Object getTag() {
        return object;
    }

    public void setTag(Object o) {
        object = o;
    }

    public float getRotation() {
        return options.rotateAngle;
    }

    public void setRotation(float r) {
        options.rotateAngle = r;
        owner.changed();
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object o) {
        object = o;
    }

    public void setIcon(BitmapDescriptor icon) {
        options.icon(icon);
        owner.changed();
    }

    public ArrayList<BitmapDescriptor> getIcons() {
        return options.icons;
    }

    public void setIcons(ArrayList<BitmapDescriptor> icons) {
        options.icons(icons);
        owner.changed();
    }

    public void setAnchor(float u, float v) {
        options.anchor(u, v);
    }

    public float getAlpha() {
        return options.alpha;
    }

    public void setAlpha(float a) {
        options.alpha = a;
    }

    public float getZIndex() {
        return options.zIndex;
    }

    public void setZIndex(float z) {
        options.zIndex = z;
    }

    public boolean isVisible() {
        return options.visible;
    }

    public void setVisible(boolean v) {
        options.visible = v;
        owner.changed();
    }

    public boolean isFlat() {
        return options.flat;
    }

    public void setFlat(boolean f) {
        options.flat = f;
    }

    public boolean isInfoWindowEnable() {
        return options.infoWindowEnable;
    }

    public void setInfoWindowEnable(boolean e) {
        options.infoWindowEnable = e;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            owner.removeMarker(this);
        }
    }

    public void destroy() {
        remove();
    }
}
