package com.syvonix.stubs.map;

import java.util.function.BiFunction;

/**
 * Shared by the map SDK stand-ins: a camera change, a rule from the current camera (of the SDK's
 * type C) and the view size to the new one; {@link Rules} makes the rules for an SDK's types.
 */
public class CameraMove<C> {
    /** The rule of a camera change. */
    public interface Rule<C> {
        C apply(C current, int width, int height, float minZoom, float maxZoom);
    }

    final Rule<C> rule;

    protected CameraMove(Rule<C> rule) {
        this.rule = rule;
    }

    /** The camera changes of an SDK: to a camera, a point, a zoom, a bearing, a tilt or a box. */
    public static final class Rules<L extends GeoPoint, C extends Camera<L>> {
        private final BiFunction<Double, Double, L> point;
        private final Camera.Maker<L, C> maker;

        public Rules(BiFunction<Double, Double, L> point, Camera.Maker<L, C> maker) {
            this.point = point;
            this.maker = maker;
        }

        public Rule<C> to(C p) {
            return (c, w, h, min, max) -> p;
        }

        public Rule<C> target(L t) {
            return (c, w, h, min, max) -> maker.make(t, c.zoom, c.tilt, c.bearing);
        }

        public Rule<C> targetZoom(L t, float zoom) {
            return (c, w, h, min, max) -> maker.make(t, zoom, c.tilt, c.bearing);
        }

        public Rule<C> zoom(float zoom) {
            return (c, w, h, min, max) -> maker.make(c.target, zoom, c.tilt, c.bearing);
        }

        public Rule<C> bearing(float bearing) {
            return (c, w, h, min, max) -> maker.make(c.target, c.zoom, c.tilt, bearing);
        }

        public Rule<C> tilt(float tilt) {
            return (c, w, h, min, max) -> maker.make(c.target, c.zoom, tilt, c.bearing);
        }

        /** The camera that shows the box b inside the paddings. */
        public Rule<C> fit(GeoBounds<L> b, int left, int right, int top, int bottom) {
            return (c, w, h, min, max) -> {
                double[] f = MapPlane.fit(b.southwest.latitude, b.southwest.longitude, b.northeast.latitude,
                        b.northeast.longitude, w, h, left, right, top, bottom, min, max);
                return maker.make(point.apply(f[0], f[1]), (float) f[2], c.tilt, c.bearing);
            };
        }
    }
}
