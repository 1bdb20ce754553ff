package com.syvonix.stubs.map;

import java.util.ArrayList;

/**
 * Shared by the AMap and Tencent stand-ins: a marker on a map, its options (of the SDK's type O)
 * kept as changed, and the map it is on.
 */
public class BaseMarker<L extends GeoPoint, D extends Image, O extends BaseMarkerOptions<O, L, D>> {
    private final O options;
    private final Owner owner;
    /** The caller's object carried by the marker. */
    protected Object object;
    private boolean infoWindowShown;
    private boolean removed;

    /** The map a marker belongs to. */
    public interface Owner {
        void removeMarker(Object marker);

        void changed();
    }

    protected BaseMarker(O options, Owner owner) {
        this.options = options;
        this.owner = owner;
    }

    public String getId() {
        return "Marker" + System.identityHashCode(this);
    }

    public O getOptions() {
        return options;
    }

    public L getPosition() {
        return options.position;
    }

    public void setPosition(L p) {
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

    public Object getObject() {
        return object;
    }

    public void setObject(Object o) {
        object = o;
    }

    public void setIcon(D icon) {
        options.icon(icon);
        owner.changed();
    }

    public ArrayList<D> getIcons() {
        return options.icons;
    }

    public void setIcons(ArrayList<D> icons) {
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

    public void showInfoWindow() {
        // Only a flag is set in this stub and no window is drawn. In the SDKs the marker's info
        // window appears on the map.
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

    /** Takes over what [o] sets (place, icons, anchor, look, texts, info window offset); the carried object stays. */
    protected void takeOptions(O o) {
        options.position = o.position;
        options.icons(o.icons);
        options.anchor(o.anchorU, o.anchorV);
        options.alpha = o.alpha;
        options.rotateAngle = o.rotateAngle;
        options.zIndex = o.zIndex;
        options.title = o.title;
        options.snippet = o.snippet;
        options.visible = o.visible;
        options.offsetInfoWindow(o.infoWindowOffsetX, o.infoWindowOffsetY);
        owner.changed();
    }
}
