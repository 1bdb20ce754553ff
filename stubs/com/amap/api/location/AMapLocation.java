// Stand-in for the AMap location SDK (see the README's stand-ins).
package com.amap.api.location;

import android.location.Location;

/** Stand-in for the AMap location SDK's position: Android's, with an error code and its coordinate system. */
public class AMapLocation extends Location {
    public static final String COORD_TYPE_WGS84 = "WGS84";
    public static final String COORD_TYPE_GCJ02 = "GCJ02";

    private int errorCode;
    private String errorInfo = "success";
    private String coordType = COORD_TYPE_GCJ02;

    public AMapLocation(String provider) {
        super(provider);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int code) {
        errorCode = code;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String info) {
        errorInfo = info;
    }

    public String getCoordType() {
        return coordType;
    }

    public void setCoordType(String type) {
        coordType = type;
    }
}
