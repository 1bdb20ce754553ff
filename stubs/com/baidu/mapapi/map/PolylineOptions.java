package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Baidu map SDK's line options, kept as set. */
public final class PolylineOptions extends OverlayOptions {
    /** How the corners of a line are joined. */
    public enum LineJoinType { LineJoinBevel, LineJoinMiter, LineJoinRound, LineJoinBerzier }

    /** How the ends of a line are drawn. */
    public enum LineCapType { LineCapButt, LineCapRound }

    List<LatLng> points = new ArrayList<>();
    List<BitmapDescriptor> textures;
    List<Integer> textureIndex;
    LineJoinType lineJoinType = LineJoinType.LineJoinRound;
    LineCapType lineCapType = LineCapType.LineCapButt;
    List<Integer> colors;
    int color = 0xFF000000, width = 5;
    boolean dottedLine;

    public PolylineOptions points(List<LatLng> p) {
        points = new ArrayList<>(p);
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public PolylineOptions color(int c) {
        color = c;
        return this;
    }

    public PolylineOptions colorsValues(List<Integer> c) {
        colors = c;
        return this;
    }

    public PolylineOptions width(int w) {
        width = w;
        return this;
    }

    public PolylineOptions dottedLine(boolean d) {
        dottedLine = d;
        return this;
    }

    public PolylineOptions lineJoinType(LineJoinType t) {
        lineJoinType = t;
        return this;
    }

    public PolylineOptions lineCapType(LineCapType t) {
        lineCapType = t;
        return this;
    }

    public PolylineOptions customTextureList(List<BitmapDescriptor> t) {
        textures = t;
        return this;
    }

    public PolylineOptions textureIndex(List<Integer> i) {
        textureIndex = i;
        return this;
    }

    public PolylineOptions zIndex(int z) {
        zIndex = z;
        return this;
    }

    /**
     * The line made here drops colorsValues, dottedLine and the join and cap types, though the
     * Baidu map SDK draws per-segment colours, dashes, joins and caps from them.
     */
    @Override
    Overlay create(BaiduMap map) {
        Polyline p = new Polyline();
        p.points = points;
        p.color = color;
        p.width = width;
        p.textures = textures;
        p.indexs = textureIndex == null ? null : textureIndex.stream().mapToInt(Integer::intValue).toArray();
        return p;
    }
}
