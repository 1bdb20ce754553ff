package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import java.util.List;

/** Stand-in for the Baidu map SDK's line on a map. */
public final class Polyline extends Overlay {
    List<LatLng> points;
    int color, width;
    List<BitmapDescriptor> textures;
    int[] indexs;

    public void setPoints(List<LatLng> p) {
        // Stored without checks, where the SDK's Polyline throws IllegalArgumentException for
        // fewer than two points.
        points = p;
        map.changed();
    }

    public void setTextureList(List<BitmapDescriptor> t) {
        textures = t;
    }

    public void setIndexs(int[] i) {
        indexs = i;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public int getWidth() {
        return width;
    }
}
