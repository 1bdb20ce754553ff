package com.syvonix.stubs.map;

import android.graphics.Point;
import java.util.function.BiFunction;

/**
 * Shared by the map SDK stand-ins' projections: screen points and coordinates (of the SDK's type L)
 * of a map's camera and view size, and the box the view shows.
 */
public class Projector<L extends GeoPoint> {
    private final Camera<L> camera;
    private final int width, height;
    private final BiFunction<Double, Double, L> point;

    protected Projector(Camera<L> camera, int width, int height, BiFunction<Double, Double, L> point) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.point = point;
    }

    public Point toScreenLocation(L p) {
        // The projection is flat: the camera's tilt is never read, where the SDKs' projections
        // follow the tilted, perspective view.
        double[] s = MapPlane.toScreen(p.latitude, p.longitude, camera.target.latitude, camera.target.longitude,
                camera.zoom, camera.bearing, width, height);
        return new Point((int) Math.round(s[0]), (int) Math.round(s[1]));
    }

    public L fromScreenLocation(Point p) {
        double[] c = MapPlane.fromScreen(p.x, p.y, camera.target.latitude, camera.target.longitude,
                camera.zoom, camera.bearing, width, height);
        return point.apply(c[0], c[1]);
    }

    /** The coordinate under the view's bottom-right corner. */
    protected L nearRight() {
        return fromScreenLocation(new Point(width, height));
    }

    /** The box (of the SDK's type B) over the view's four corners. */
    protected <B> B visibleBox(BiFunction<L, L, B> box) {
        GeoBounds.Builder<L, B, ?> b = new GeoBounds.Builder<>(point, box);
        return b.include(fromScreenLocation(new Point(0, height))).include(fromScreenLocation(new Point(width, height)))
                .include(fromScreenLocation(new Point(0, 0))).include(fromScreenLocation(new Point(width, 0))).build();
    }
}
