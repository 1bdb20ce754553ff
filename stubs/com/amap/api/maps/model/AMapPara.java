package com.amap.api.maps.model;

/** Stand-in for the AMap 3D map SDK's shared overlay constants. */
public class AMapPara {
    /** How the corners of a line or outline are joined. */
    public enum LineJoinType { LineJoinBevel, LineJoinMiter, LineJoinRound }

    /** How the ends of a line are drawn. */
    public enum LineCapType { LineCapButt, LineCapSquare, LineCapArrow, LineCapRound }
}
