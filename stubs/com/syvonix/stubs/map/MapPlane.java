package com.syvonix.stubs.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shared by the map SDK stand-ins (AMap, Tencent, Baidu): the flat Web-Mercator plane that turns
 * a camera (centre, zoom, bearing) and a view size into screen points and back, and the plain
 * placeholder view each stand-in map shows, which draws a grey field with its markers as dots
 * and hands taps to its map.
 */
public final class MapPlane {
    private MapPlane() {
    }

    /** The application context, kept by the first stand-in map or fragment made, for resource images. */
    public static Context context;

    /** World size in pixels at a zoom level (256 px tiles). */
    public static double worldSize(double zoom) {
        return 256.0 * Math.pow(2.0, zoom);
    }

    /** Mercator x in [0,1) of a longitude. */
    public static double mercX(double lng) {
        return (lng + 180.0) / 360.0;
    }

    /** Mercator y in [0,1) of a latitude. */
    public static double mercY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public static double lngOf(double x) {
        return x * 360.0 - 180.0;
    }

    public static double latOf(double y) {
        double n = Math.PI - 2.0 * Math.PI * y;
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /** Screen point {x, y} of a coordinate for a camera and a view of width w, height h. */
    public static double[] toScreen(double lat, double lng, double cLat, double cLng, double zoom,
                                    double bearing, int w, int h) {
        double ws = worldSize(zoom);
        double dx = (mercX(lng) - mercX(cLng)) * ws;
        double dy = (mercY(lat) - mercY(cLat)) * ws;
        double r = Math.toRadians(-bearing);
        double rx = dx * Math.cos(r) - dy * Math.sin(r);
        double ry = dx * Math.sin(r) + dy * Math.cos(r);
        return new double[]{w / 2.0 + rx, h / 2.0 + ry};
    }

    /** Coordinate {lat, lng} under a screen point for a camera and a view of width w, height h. */
    public static double[] fromScreen(double x, double y, double cLat, double cLng, double zoom,
                                      double bearing, int w, int h) {
        double ws = worldSize(zoom);
        double rx = x - w / 2.0;
        double ry = y - h / 2.0;
        double r = Math.toRadians(bearing);
        double dx = rx * Math.cos(r) - ry * Math.sin(r);
        double dy = rx * Math.sin(r) + ry * Math.cos(r);
        return new double[]{latOf(mercY(cLat) + dy / ws), lngOf(mercX(cLng) + dx / ws)};
    }

    /**
     * Zoom at which the box from (swLat, swLng) to (neLat, neLng) fits a view of w by h less the
     * paddings, and its centre.
     */
    public static double[] fit(double swLat, double swLng, double neLat, double neLng, int w, int h,
                               int left, int right, int top, int bottom, double minZoom, double maxZoom) {
        double cx = (mercX(swLng) + mercX(neLng)) / 2;
        double cy = (mercY(swLat) + mercY(neLat)) / 2;
        double spanX = Math.abs(mercX(neLng) - mercX(swLng));
        double spanY = Math.abs(mercY(neLat) - mercY(swLat));
        double aw = Math.max(1, w - left - right);
        double ah = Math.max(1, h - top - bottom);
        double zoom = maxZoom;
        if (spanX > 0 || spanY > 0) {
            double zx = spanX > 0 ? Math.log(aw / (256.0 * spanX)) / Math.log(2) : maxZoom;
            double zy = spanY > 0 ? Math.log(ah / (256.0 * spanY)) / Math.log(2) : maxZoom;
            zoom = Math.min(zx, zy);
        }
        zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        // the padding moves the centre by half the difference of the opposite sides
        double ws = worldSize(zoom);
        cx += ((right - left) / 2.0) / ws;
        cy += ((bottom - top) / 2.0) / ws;
        return new double[]{latOf(cy), lngOf(cx), zoom};
    }

    /** Great-circle distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** What a placeholder view asks of its map: the dots to draw and where a tap goes. */
    public interface Surface {
        /** Screen points {x, y} of the markers shown. */
        java.util.List<double[]> markerPoints();

        /** The view took a tap at (x, y). */
        void onTap(float x, float y);

        /** The view got its size. */
        void onSize(int w, int h);
    }

    /** The plain placeholder view of a stand-in map: a grey field with a dot per marker. */
    public static class PlaceholderView extends View {
        private final Surface surface;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public PlaceholderView(Context context, Surface surface) {
            super(context);
            this.surface = surface;
            setBackgroundColor(Color.LTGRAY);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            surface.onSize(w, h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Each shown marker is drawn as a red 8 px dot at its point, whatever its image, and
            // lines, polygons and circles are not drawn at all, where the SDKs' map views draw map
            // tiles, each marker's image at its anchor, and the shapes.
            paint.setColor(Color.RED);
            for (double[] p : surface.markerPoints()) {
                canvas.drawCircle((float) p[0], (float) p[1], 8f, paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A touch does nothing until it ends; its last point is then handed on as a tap. So a
            // drag neither pans nor zooms the placeholder, unlike the SDKs' maps, and just taps
            // where it was released.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                surface.onTap(event.getX(), event.getY());
            }
            return true;
        }
    }
}
