package com.syvonix.stubs.map;

/** Shared by the AMap and Tencent stand-ins: a circle's options, its centre (of the SDK's type L), radius and fill, kept as set. */
@SuppressWarnings("unchecked")
public class BaseCircleOptions<S extends BaseCircleOptions<S, L>, L extends GeoPoint> extends BaseFillOptions<S> {
    private L center;
    private double radius;

    protected BaseCircleOptions() {
        super(0);
    }

    public S center(L c) {
        center = c;
        return (S) this;
    }

    public L getCenter() {
        return center;
    }

    public S radius(double r) {
        radius = r;
        return (S) this;
    }

    public double getRadius() {
        return radius;
    }
}
