package com.syvonix.stubs.map;

/**
 * Shared by the map SDK stand-ins: a camera (target of the SDK's coordinate type L, zoom, tilt and
 * bearing in degrees), and its field-by-field builder.
 */
public class Camera<L extends GeoPoint> {
    public final L target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public Camera(L target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    /** Makes a camera of an SDK's type C. */
    public interface Maker<L, C> {
        C make(L target, float zoom, float tilt, float bearing);
    }

    /** Builds a camera of the SDK's type C field by field; S is the SDK's builder. */
    @SuppressWarnings("unchecked")
    public static class Builder<L extends GeoPoint, C extends Camera<L>, S extends Builder<L, C, S>> {
        private final Maker<L, C> maker;
        private L target;
        private float zoom, tilt, bearing;

        protected Builder(Maker<L, C> maker, L target, float zoom) {
            this.maker = maker;
            this.target = target;
            this.zoom = zoom;
        }

        protected Builder(Maker<L, C> maker, C from) {
            this(maker, from.target, from.zoom);
            tilt = from.tilt;
            bearing = from.bearing;
        }

        public S target(L t) {
            target = t;
            return (S) this;
        }

        public S zoom(float z) {
            zoom = z;
            return (S) this;
        }

        public S tilt(float t) {
            tilt = t;
            return (S) this;
        }

        public S bearing(float b) {
            bearing = b;
            return (S) this;
        }

        public C build() {
            return maker.make(target, zoom, tilt, bearing);
        }
    }
}
