package com.tencent.lbssearch.object.param;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

/** Stand-in for the Tencent search SDK's reverse geocoding: a point and whether (and which) places around it. */
public class Geo2AddressParam {
    /** Which places around the point: radius, page and categories. */
    public static class PoiOptions {
        int radius = 1000, pageSize = 10, pageIndex = 1;
        String[] categorys;

        public PoiOptions setRadius(int r) {
            radius = r;
            return this;
        }

        public PoiOptions setPageSize(int s) {
            pageSize = s;
            return this;
        }

        public PoiOptions setPageIndex(int i) {
            pageIndex = i;
            return this;
        }

        /**
         * The categories are kept but never read in this stub, so the places found are not
         * filtered by them, unlike Tencent's service.
         */
        public PoiOptions setCategorys(String[] c) {
            categorys = c;
            return this;
        }
    }

    LatLng location;
    boolean getPoi;
    PoiOptions poiOptions = new PoiOptions();

    public Geo2AddressParam location(LatLng l) {
        location = l;
        return this;
    }

    public Geo2AddressParam getPoi(boolean g) {
        getPoi = g;
        return this;
    }

    public Geo2AddressParam setPoiOptions(PoiOptions o) {
        poiOptions = o;
        return this;
    }

    public LatLng getLocation() {
        return location;
    }

    public boolean isGetPoi() {
        return getPoi;
    }

    public int getRadius() {
        return poiOptions.radius;
    }

    public int getPageSize() {
        return poiOptions.pageSize;
    }

    public int getPageIndex() {
        return poiOptions.pageIndex;
    }
}
