package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import com.syvonix.stubs.map.Image;

/** Stand-in for the Baidu map SDK's marker image: the bitmap it was made from. */
public final class BitmapDescriptor extends Image {
    BitmapDescriptor(Bitmap bitmap) {
        super(bitmap);
    }

    /**
     * Does nothing here, unlike the Baidu SDK, which frees the bitmap.
     */
    public void recycle() {
    }
}
