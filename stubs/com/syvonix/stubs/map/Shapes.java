package com.syvonix.stubs.map;

import java.util.List;

/**
 * Shared by the AMap and Tencent stand-ins: the lines, polygons and circles on a map, each with its
 * options (of the SDK's type O) and its removal from the map.
 */
public final class Shapes {
    private Shapes() {
    }

    /** A shape on a map: its options and what removes it from the map. */
    public static class Shape<O> {
        final O options;
        private final Runnable onRemove;

        protected Shape(O options, Runnable onRemove) {
            this.options = options;
            this.onRemove = onRemove;
        }

        public void remove() {
            onRemove.run();
        }
    }

    /** A line. */
    public static class Line<L extends GeoPoint, O extends BasePolylineOptions<O, L, ?, ?, ?>> extends Shape<O> {
        protected Line(O options, Runnable onRemove) {
            super(options, onRemove);
        }

        public O getOptions() {
            return options;
        }

        public List<L> getPoints() {
            return options.getPoints();
        }

        public void setPoints(List<L> p) {
            options.setPoints(p);
        }

        public void setZIndex(float z) {
            options.zIndex(z);
        }

        public float getZIndex() {
            return options.getZIndex();
        }
    }

    /** A polygon. */
    public static class Area<L extends GeoPoint, O extends BasePolygonOptions<O, L>> extends Shape<O> {
        protected Area(O options, Runnable onRemove) {
            super(options, onRemove);
        }

        public List<L> getPoints() {
            return options.getPoints();
        }

        public float getZIndex() {
            return options.getZIndex();
        }

        public void setZIndex(float z) {
            options.zIndex(z);
        }
    }

    /** A circle. */
    public static class Round<L extends GeoPoint, O extends BaseCircleOptions<O, L>> extends Shape<O> {
        protected Round(O options, Runnable onRemove) {
            super(options, onRemove);
        }

        public L getCenter() {
            return options.getCenter();
        }

        public double getRadius() {
            return options.getRadius();
        }
    }
}
