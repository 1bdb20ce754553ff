package com.tencent.map.geolocation;

/** Stand-in for the Tencent location SDK's position: coordinate, accuracy, height, speed, heading and coordinate type. */
public interface TencentLocation {
    int ERROR_OK = 0;
    int ERROR_NETWORK = 1;
    int ERROR_BAD_JSON = 2;
    int ERROR_WGS84 = 4;
    int ERROR_UNKNOWN = 404;

    /**
     * This stub's positions carry no address, city or district, which Tencent's positions also
     * report.
     */
    String getProvider();

    double getLatitude();

    double getLongitude();

    float getAccuracy();

    double getAltitude();

    float getSpeed();

    double getDirection();

    int getCoordinateType();
}
