package com.syvonix.stubs.map;

import java.util.ArrayList;
import java.util.List;

/** Shared by the AMap and Tencent stand-ins: a polygon's options, its points (of the SDK's type L) and fill, kept as set. */
@SuppressWarnings("unchecked")
public class BasePolygonOptions<S extends BasePolygonOptions<S, L>, L extends GeoPoint> extends BaseFillOptions<S> {
    private final List<L> points = new ArrayList<>();

    protected BasePolygonOptions() {
        super(0xFF000000);
    }

    public S addAll(Iterable<L> p) {
        for (L l : p) {
            points.add(l);
        }
        return (S) this;
    }

    public List<L> getPoints() {
        return points;
    }
}
