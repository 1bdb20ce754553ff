package com.syvonix.stubs.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

/**
 * Shared by the map SDK stand-ins: a marker image (the bitmap it was made from), and the bitmaps
 * the SDKs' image factories make from a resource, a file or a view.
 */
public class Image {
    private final Bitmap bitmap;

    protected Image(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    /** The bitmap of a resource of the app the stand-in maps run in. */
    public static Bitmap ofResource(int id) {
        return BitmapFactory.decodeResource(MapPlane.context != null ? MapPlane.context.getResources() : Resources.getSystem(), id);
    }

    /** The bitmap of an image file. */
    public static Bitmap ofPath(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** A view laid out at its own size, drawn into a bitmap. */
    public static Bitmap ofView(View view) {
        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(w, w);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }
}
