package com.tencent.tencentmap.mapsdk.maps;

/** Stand-in for the Tencent map SDK's gesture listener: told touches going down and up on the map. */
public interface TencentMapGestureListener {
    /**
     * Only down and up are declared; the SDK's gesture listener declares further gesture
     * callbacks.
     */
    boolean onDown(float x, float y);

    boolean onUp(float x, float y);
}
