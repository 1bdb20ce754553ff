package com.tencent.tencentmap.mapsdk.maps.model;

import com.syvonix.stubs.map.BasePolylineOptions;

/** Stand-in for the Tencent map SDK's line options, kept as set. */
public final class PolylineOptions extends BasePolylineOptions<PolylineOptions, LatLng, BitmapDescriptor,
        PolylineOptions.LineJoinType, PolylineOptions.LineCapType> {
    /** How the corners of a line are joined. */
    public enum LineJoinType { LineJoinBevel, LineJoinMiter, LineJoinRound }

    /** How the ends of a line are drawn. */
    public enum LineCapType { LineCapButt, LineCapSquare, LineCapArrow, LineCapRound }

    public PolylineOptions() {
        super(LineJoinType.LineJoinBevel, LineCapType.LineCapButt);
    }

}
