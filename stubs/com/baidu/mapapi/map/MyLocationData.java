package com.baidu.mapapi.map;

/** Stand-in for the Baidu map SDK's own-position data shown on the map. */
public class MyLocationData {
    public final double latitude, longitude;
    public final float accuracy, direction;

    MyLocationData(double latitude, double longitude, float accuracy, float direction) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.direction = direction;
    }

    /** Builds the data field by field. */
    public static class Builder {
        private double latitude, longitude;
        private float accuracy, direction;

        public Builder latitude(double l) {
            latitude = l;
            return this;
        }

        public Builder longitude(double l) {
            longitude = l;
            return this;
        }

        public Builder accuracy(float a) {
            accuracy = a;
            return this;
        }

        public Builder direction(float d) {
            direction = d;
            return this;
        }

        /**
         * Only these four fields are built; the SDK's builder also takes speed and satellite
         * count.
         */
        public MyLocationData build() {
            return new MyLocationData(latitude, longitude, accuracy, direction);
        }
    }
}
