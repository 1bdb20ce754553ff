package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the AMap 3D map SDK's line options, kept as set. */
public final class PolylineOptions {
    /** How the corners of a line are joined. */
    public enum LineJoinType { LineJoinBevel, LineJoinMiter, LineJoinRound }

    /** How the ends of a line are drawn. */
    public enum LineCapType { LineCapButt, LineCapSquare, LineCapArrow, LineCapRound }

    private List<LatLng> points = new ArrayList<>();
    private List<Integer> colorValues;
    private int color = 0xFF000000;
    private float width = 10f, zIndex;
    private boolean dottedLine, visible = true;
    private BitmapDescriptor footPrintTexture;
    private float footPrintGap;
    private LineJoinType lineJoinType = LineJoinType.LineJoinBevel;
    private LineCapType lineCapType = LineCapType.LineCapButt;

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> p) {
        points = new ArrayList<>(p);
    }

    public PolylineOptions add(LatLng... p) {
        for (LatLng l : p) {
            points.add(l);
        }
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> p) {
        for (LatLng l : p) {
            points.add(l);
        }
        return this;
    }

    public PolylineOptions color(int c) {
        color = c;
        return this;
    }

    public int getColor() {
        return color;
    }

    public PolylineOptions colorValues(List<Integer> c) {
        colorValues = c;
        return this;
    }

    public List<Integer> getColorValues() {
        return colorValues;
    }

    public PolylineOptions width(float w) {
        width = w;
        return this;
    }

    public float getWidth() {
        return width;
    }

    public PolylineOptions zIndex(float z) {
        zIndex = z;
        return this;
    }

    public float getZIndex() {
        return zIndex;
    }

    public PolylineOptions visible(boolean v) {
        visible = v;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public PolylineOptions setDottedLine(boolean d) {
        dottedLine = d;
        return this;
    }

    public boolean isDottedLine() {
        return dottedLine;
    }

    public PolylineOptions lineJoinType(LineJoinType t) {
        lineJoinType = t;
        return this;
    }

    public PolylineOptions lineCapType(LineCapType t) {
        lineCapType = t;
        return this;
    }

    public PolylineOptions setFootPrintTexture(BitmapDescriptor t) {
        footPrintTexture = t;
        return this;
    }

    public BitmapDescriptor getFootPrintTexture() {
        return footPrintTexture;
    }

    public PolylineOptions setFootPrintGap(int g) {
        footPrintGap = g;
        return this;
    }
}
