/*
 * Chooses and builds a continuous location client. createMapSdkClient tries the map plug-in only
 * when native is not forced and the plug-in is usable, and otherwise delegates to createClient.
 * createClient builds the device client when one is available; if not, it fails the callback and
 * returns null. Callers must therefore handle a null client, whose failure has already been
 * reported.
 */
package com.syvonix.lib.applet.api.location

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback

/**
 * Makes the continuous location clients of [LocationManager2], by name through
 * [LocationClientLoader]: the map plug-in's when it is asked for and can be used (unless
 * [forceUseNative]), else the device's own location client. Neither takes a cache setting, so
 * `isCacheRes` changes nothing here. With no client at all the callback fails and there is none.
 */
internal object LocationClientFactory {

    fun createMapSdkClient(
        activity: FinAppHomeActivity, forceUseNative: Boolean, allowBackground: Boolean,
        isCacheRes: Boolean, coordType: CoordType, callback: LocationCallback
    ): ILocationClient? =
        if (!forceUseNative && LocationClientLoader.hasLocationClientCanUse(activity)) {
            // Both builders get the same fixed second and fourth arguments, false and true; only
            // allowBackground, coordType and the callback come from the caller.
            LocationClientLoader.createLocationClient(activity, false, allowBackground, true, coordType, callback)
        } else {
            createClient(activity, forceUseNative, allowBackground, isCacheRes, coordType, callback)
        }

    fun createClient(
        activity: FinAppHomeActivity, forceUseNative: Boolean, allowBackground: Boolean,
        isCacheRes: Boolean, coordType: CoordType, callback: LocationCallback
    ): ILocationClient? =
        if (LocationClientLoader.isLocationClientAvailable()) {
            // The fallback uses newLocationClient, a different loader entry from the plug-in's
            // createLocationClient.
            LocationClientLoader.newLocationClient(activity, false, allowBackground, true, coordType, callback)
        } else {
            // The failure goes out before null is returned, so the caller's callback has already
            // heard of it when it sees null.
            callback.onFailure("no location client")
            null
        }
}
