package com.syvonix.stubs.map;

/**
 * Shared by the AMap and Tencent stand-ins: the outline, fill and layer of a polygon's or circle's
 * options, kept as set; S is the SDK's options type (the fluent setters return it).
 */
@SuppressWarnings("unchecked")
public class BaseFillOptions<S extends BaseFillOptions<S>> {
    private float strokeWidth = 10f, zIndex;
    private int strokeColor = 0xFF000000, fillColor;

    protected BaseFillOptions(int fillColor) {
        this.fillColor = fillColor;
    }

    public S strokeWidth(float w) {
        strokeWidth = w;
        return (S) this;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public S strokeColor(int c) {
        strokeColor = c;
        return (S) this;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public S fillColor(int c) {
        fillColor = c;
        return (S) this;
    }

    public int getFillColor() {
        return fillColor;
    }

    public S zIndex(float z) {
        zIndex = z;
        return (S) this;
    }

    public float getZIndex() {
        return zIndex;
    }
}
