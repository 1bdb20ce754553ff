package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.model.LatLng;

/** Stand-in for the Baidu search SDK's nearby search: keyword, centre, radius and page. */
public class PoiNearbySearchOption {
    String keyword = "";
    LatLng location;
    int radius = 1000, pageNum, pageCapacity = 10;

    public PoiNearbySearchOption keyword(String k) {
        keyword = k;
        return this;
    }

    public PoiNearbySearchOption location(LatLng l) {
        location = l;
        return this;
    }

    public PoiNearbySearchOption radius(int r) {
        radius = r;
        return this;
    }

    /** Page, from 0. */
    public PoiNearbySearchOption pageNum(int p) {
        pageNum = p;
        return this;
    }

    public PoiNearbySearchOption pageCapacity(int c) {
        pageCapacity = c;
        return this;
    }
}
