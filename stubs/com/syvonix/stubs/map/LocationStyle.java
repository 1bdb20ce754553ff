package com.syvonix.stubs.map;

/**
 * Shared by the map SDK stand-ins: the style of the own-position dot, kept as set; S is the SDK's
 * style type (the fluent setters return it), D its image type.
 */
@SuppressWarnings("unchecked")
public class LocationStyle<S extends LocationStyle<S, D>, D> {
    private long interval = 1000;
    private int myLocationType = 4, strokeColor;
    /** The accuracy circle's fill colour. */
    protected int radiusFillColor;
    /** The accuracy circle's outline width. */
    protected float strokeWidth;
    /** The dot's image. */
    protected D myLocationIcon;
    private boolean showMyLocation = true;

    public S interval(long i) {
        interval = i;
        return (S) this;
    }

    public long getInterval() {
        return interval;
    }

    public S myLocationType(int t) {
        myLocationType = t;
        return (S) this;
    }

    public int getMyLocationType() {
        return myLocationType;
    }

    public S strokeWidth(float w) {
        strokeWidth = w;
        return (S) this;
    }

    public S strokeColor(int c) {
        strokeColor = c;
        return (S) this;
    }

    public S radiusFillColor(int c) {
        radiusFillColor = c;
        return (S) this;
    }

    public S myLocationIcon(D icon) {
        myLocationIcon = icon;
        return (S) this;
    }

    public D getMyLocationIcon() {
        return myLocationIcon;
    }

    public S showMyLocation(boolean s) {
        showMyLocation = s;
        return (S) this;
    }
}
