package com.tencent.lbssearch.object.param;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

/** Stand-in for the Tencent search SDK's keyword search: keyword, circle, categories and page. */
public class SearchParam {
    /** A circle around a point. */
    public static class Nearby {
        final LatLng point;
        final int radius;

        public Nearby(LatLng point, int radius) {
            this.point = point;
            this.radius = radius;
        }
    }

    final String keyword;
    final Nearby boundary;
    String[] filter;
    int pageSize = 10, pageIndex = 1;

    public SearchParam(String keyword, Nearby boundary) {
        this.keyword = keyword;
        this.boundary = boundary;
    }

    /**
     * The categories are kept but never read in this stub, so the places found are not filtered by
     * them, unlike Tencent's service.
     */
    public SearchParam filter(String[] categories) {
        filter = categories;
        return this;
    }

    public SearchParam pageSize(int s) {
        pageSize = s;
        return this;
    }

    public SearchParam pageIndex(int i) {
        pageIndex = i;
        return this;
    }

    public String getKeyword() {
        return keyword;
    }

    public LatLng getCenter() {
        return boundary.point;
    }

    public int getRadius() {
        return boundary.radius;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
