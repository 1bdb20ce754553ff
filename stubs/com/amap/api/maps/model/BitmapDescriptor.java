package com.amap.api.maps.model;

import android.graphics.Bitmap;
import com.syvonix.stubs.map.Image;

/** Stand-in for the AMap 3D map SDK's marker image: the bitmap it was made from. */
public final class BitmapDescriptor extends Image {
    public BitmapDescriptor(Bitmap bitmap) {
        super(bitmap);
    }
}
