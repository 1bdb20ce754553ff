package com.tencent.tencentmap.mapsdk.maps.model;

import android.graphics.Bitmap;
import com.syvonix.stubs.map.Image;

/** Stand-in for the Tencent map SDK's marker image: the bitmap it was made from. */
public final class BitmapDescriptor extends Image {
    public BitmapDescriptor(Bitmap bitmap) {
        super(bitmap);
    }
}
