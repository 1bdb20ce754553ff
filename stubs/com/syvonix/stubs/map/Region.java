package com.syvonix.stubs.map;

/**
 * Shared by the AMap and Tencent stand-ins: the visible region of a map, its near-right corner (of
 * the SDK's coordinate type L) and the box it shows (of the SDK's type B).
 */
public class Region<L, B> {
    public final L nearRight;
    public final B latLngBounds;

    protected Region(L nearRight, B latLngBounds) {
        this.nearRight = nearRight;
        this.latLngBounds = latLngBounds;
    }
}
