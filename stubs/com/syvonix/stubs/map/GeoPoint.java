package com.syvonix.stubs.map;

/**
 * Shared by the map SDK stand-ins (AMap, Tencent, Baidu): a coordinate, latitude and longitude in
 * degrees; equal to a coordinate of the same SDK type with the same degrees.
 */
public class GeoPoint {
    public final double latitude;
    public final double longitude;

    /**
     * The degrees are kept as given, where AMap's LatLng clamps latitude to ±90 and wraps
     * longitude.
     */
    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass()
                && ((GeoPoint) o).latitude == latitude && ((GeoPoint) o).longitude == longitude;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}
