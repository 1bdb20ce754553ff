package com.syvonix.stubs.map;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared by the AMap and Tencent stand-ins: a line's options, kept as set; S is the SDK's options
 * type (the fluent setters return it), L its coordinate type, D its image type, J and K its corner
 * and end kinds.
 */
@SuppressWarnings("unchecked")
public class BasePolylineOptions<S extends BasePolylineOptions<S, L, D, J, K>, L extends GeoPoint, D, J, K> {
    private List<L> points = new ArrayList<>();
    private List<Integer> colorValues;
    private int color = 0xFF000000;
    private float width = 10f, zIndex;
    private boolean dottedLine, visible = true;
    private D footPrintTexture;
    /** The gap between the footprint images. */
    protected float footPrintGap;
    private J lineJoinType;
    private K lineCapType;

    protected BasePolylineOptions(J lineJoinType, K lineCapType) {
        this.lineJoinType = lineJoinType;
        this.lineCapType = lineCapType;
    }

    public List<L> getPoints() {
        return points;
    }

    public void setPoints(List<L> p) {
        points = new ArrayList<>(p);
    }

    @SafeVarargs
    public final S add(L... p) {
        return addAll(java.util.Arrays.asList(p));
    }

    public S addAll(Iterable<L> p) {
        for (L l : p) {
            points.add(l);
        }
        return (S) this;
    }

    public S color(int c) {
        color = c;
        return (S) this;
    }

    public int getColor() {
        return color;
    }

    public S colorValues(List<Integer> c) {
        colorValues = c;
        return (S) this;
    }

    public List<Integer> getColorValues() {
        return colorValues;
    }

    public S width(float w) {
        width = w;
        return (S) this;
    }

    public float getWidth() {
        return width;
    }

    public S zIndex(float z) {
        zIndex = z;
        return (S) this;
    }

    public float getZIndex() {
        return zIndex;
    }

    public S visible(boolean v) {
        visible = v;
        return (S) this;
    }

    public boolean isVisible() {
        return visible;
    }

    public S setDottedLine(boolean d) {
        dottedLine = d;
        return (S) this;
    }

    public boolean isDottedLine() {
        return dottedLine;
    }

    public S lineJoinType(J t) {
        lineJoinType = t;
        return (S) this;
    }

    public S lineCapType(K t) {
        lineCapType = t;
        return (S) this;
    }

    public S setFootPrintTexture(D t) {
        footPrintTexture = t;
        return (S) this;
    }
}
