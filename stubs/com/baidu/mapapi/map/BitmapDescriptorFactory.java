package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.view.View;
import com.syvonix.stubs.map.Image;

/** Stand-in for the Baidu map SDK's image factory: bitmaps from memory, a file or a view. */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDescriptor(bitmap);
    }

    public static BitmapDescriptor fromPath(String path) {
        return fromBitmap(Image.ofPath(path));
    }

    public static BitmapDescriptor fromView(View view) {
        return fromBitmap(Image.ofView(view));
    }
}
