package com.tencent.tencentmap.mapsdk.maps.model;

import android.graphics.Bitmap;
import com.syvonix.stubs.map.Image;

/** Stand-in for the Tencent map SDK's image factory: bitmaps from memory. */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDescriptor(bitmap);
    }

}
