package com.syvonix.stubs.map;

import java.util.function.BiFunction;

/** Shared by the map SDK stand-ins: the bounding box of coordinates of an SDK's coordinate type L. */
public class GeoBounds<L extends GeoPoint> {
    public final L southwest;
    public final L northeast;

    public GeoBounds(L southwest, L northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * This uses plain ranges, so a box whose west edge is east of its east edge (one across the
     * 180th meridian) contains nothing. AMap's LatLngBounds treats such a box as wrapping.
     */
    public boolean contains(L p) {
        return p.latitude >= southwest.latitude && p.latitude <= northeast.latitude
                && p.longitude >= southwest.longitude && p.longitude <= northeast.longitude;
    }

    /** Grows a box (of the SDK's type B) over the points included; S is the SDK's builder. */
    public static class Builder<L extends GeoPoint, B, S extends Builder<L, B, S>> {
        private final BiFunction<Double, Double, L> point;
        private final BiFunction<L, L, B> box;
        private double s = Double.NaN, w, n, e;

        protected Builder(BiFunction<Double, Double, L> point, BiFunction<L, L, B> box) {
            this.point = point;
            this.box = box;
        }

        @SuppressWarnings("unchecked")
        public S include(L p) {
            if (Double.isNaN(s)) {
                s = n = p.latitude;
                w = e = p.longitude;
            } else {
                s = Math.min(s, p.latitude);
                n = Math.max(n, p.latitude);
                w = Math.min(w, p.longitude);
                e = Math.max(e, p.longitude);
            }
            return (S) this;
        }

        public B build() {
            return box.apply(point.apply(s, w), point.apply(n, e));
        }
    }
}
