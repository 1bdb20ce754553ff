package com.syvonix.stubs.map;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/**
 * Shared by the map SDK stand-ins' maps (AMap, Tencent, Baidu): the camera (of the SDK's type C,
 * coordinates of type L) and the view size, a camera change applied at once within the zoom
 * limits, screen points of its camera, and its placeholder view: the markers (of type M) drawn as
 * dots, a tap handed to the marker under it or else to the map, the first size loading the map.
 */
public abstract class MapSurface<L extends GeoPoint, C extends Camera<L>, M> implements MapPlane.Surface {
    /** The current camera. */
    protected C camera;
    /** The view size in pixels. */
    protected int width, height;
    /** The zoom limits. */
    protected float minZoom, maxZoom;
    private final Camera.Maker<L, C> maker;
    private final BiFunction<Double, Double, L> point;
    private View view;
    private boolean loaded;

    protected MapSurface(C camera, float minZoom, float maxZoom, Camera.Maker<L, C> maker,
                         BiFunction<Double, Double, L> point) {
        this.camera = camera;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.maker = maker;
        this.point = point;
    }

    /** The placeholder view showing this map; its first size loads the map. */
    public View attach(Context context) {
        return attach(new MapPlane.PlaceholderView(context, this));
    }

    /** Shows the map in a view (which hands its size and taps to this map). */
    protected View attach(View v) {
        view = v;
        return v;
    }

    /** The map changed: its view draws again. */
    public void changed() {
        if (view != null) {
            view.invalidate();
        }
    }

    /** Whether the view has had its first size. */
    protected boolean isLoaded() {
        return loaded;
    }

    /** Applies a camera change, its zoom held within the limits, and returns the new camera. */
    protected C move(CameraMove<C> update) {
        C next = update.rule.apply(camera, width, height, minZoom, maxZoom);
        float zoom = Math.max(minZoom, Math.min(maxZoom, next.zoom));
        camera = maker.make(next.target, zoom, next.tilt, next.bearing);
        changed();
        return camera;
    }

    /** The screen point of a coordinate. */
    protected Point screenPoint(L p) {
        // The camera's tilt is never read here, so points come from a flat, top-down view; the
        // SDKs draw a tilted camera in perspective.
        double[] s = MapPlane.toScreen(p.latitude, p.longitude, camera.target.latitude, camera.target.longitude,
                camera.zoom, camera.bearing, width, height);
        return new Point((int) Math.round(s[0]), (int) Math.round(s[1]));
    }

    /** The markers on the map, bottom first. */
    protected abstract List<M> markers();

    /** Where a marker shows, null when hidden. */
    protected abstract L shownAt(M marker);

    /** A marker's image, null without one. */
    protected abstract Image imageOf(M marker);

    /** A marker's anchor {u, v} in its image. */
    protected abstract float[] anchorOf(M marker);

    /** A marker was tapped. */
    protected abstract void markerTapped(M marker);

    /** The map was tapped at a coordinate, off any marker. */
    protected abstract void mapTapped(L at);

    /** The map loaded (its view got its first size). */
    protected abstract void loaded();

    @Override
    public List<double[]> markerPoints() {
        List<double[]> out = new ArrayList<>();
        for (M m : markers()) {
            L at = shownAt(m);
            if (at != null) {
                Point p = screenPoint(at);
                out.add(new double[]{p.x, p.y});
            }
        }
        return out;
    }

    @Override
    public void onTap(float x, float y) {
        List<M> all = markers();
        for (int i = all.size() - 1; i >= 0; i--) {
            M m = all.get(i);
            L at = shownAt(m);
            if (at == null) {
                continue;
            }
            Point p = screenPoint(at);
            Image icon = imageOf(m);
            // A marker takes taps inside a box the size of its image, at least 20 px a side, or 40
            // px square when it has no image, placed by its anchor. For example, a 10 by 10 image
            // anchored at {0.5, 1} over (100, 200) makes a 20 px box: x 90 to 110, y 180 to 200.
            int w = icon == null || icon.getBitmap() == null ? 40 : Math.max(20, icon.getWidth());
            int h = icon == null || icon.getBitmap() == null ? 40 : Math.max(20, icon.getHeight());
            float[] anchor = anchorOf(m);
            float left = p.x - w * anchor[0];
            float top = p.y - h * anchor[1];
            if (x >= left && x <= left + w && y >= top && y <= top + h) {
                markerTapped(m);
                return;
            }
        }
        double[] c = MapPlane.fromScreen((int) x, (int) y, camera.target.latitude, camera.target.longitude,
                camera.zoom, camera.bearing, width, height);
        mapTapped(point.apply(c[0], c[1]));
    }

    @Override
    public void onSize(int w, int h) {
        width = w;
        height = h;
        if (!loaded) {
            loaded = true;
            loaded();
        }
    }
}
