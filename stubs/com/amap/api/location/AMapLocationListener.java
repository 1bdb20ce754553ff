// Stand-in for the AMap location SDK (see the README's stand-ins).
package com.amap.api.location;

/** Stand-in for the AMap location SDK's listener: told each position (or failure). */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
