/*
 * The two systems convertCoordinate translates between.
 */
package com.syvonix.lib.applet.sdk.location

/**
 * The coordinate system a position is given in: GCJ-02 (the Chinese mainland's maps) or WGS-84
 * (GPS's, what the device's own location reports). Applets name them in lower case.
 */
enum class CoordType {
    GCJ02,
    WGS84
}
