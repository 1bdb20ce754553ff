/*
 * Runnables that answer the applet's moveToLocation on a Google map: one centres on the user's
 * position, the other on a given coordinate with any missing half kept.
 */
package com.syvonix.mop.plugins.maps.map.google

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.map.model.LatLng

/** moveToLocation without a place: centres the map on the user's [position] and answers. */
internal class UserLocationTask(
    private val map: GoogleMap,
    private val position: LatLng,
    private val callback: ICallback
) : () -> Unit {
    override fun invoke() {
        // newLatLng changes only the target, so zoom, tilt and bearing stay. Success is sent as
        // soon as the animation starts, not when it finishes.
        map.animateCamera(CameraUpdateFactory.newLatLng(com.google.android.gms.maps.model.LatLng(position.latitude, position.longitude)))
        callback.onSuccess(null)
    }
}

/** moveToLocation to a place: centres the map there (a missing half kept from the camera) and answers. */
internal class CoordinateLocationTask(
    private val map: GoogleMap,
    private val latitude: Double?,
    private val longitude: Double?,
    private val callback: ICallback
) : () -> Unit {
    override fun invoke() {
        val target = map.cameraPosition.target
        // Missing latitude with longitude 10 and the camera at (48, 2) gives (48, 10).
        val latLng = com.google.android.gms.maps.model.LatLng(latitude ?: target.latitude, longitude ?: target.longitude)
        map.animateCamera(CameraUpdateFactory.newLatLng(latLng))
        callback.onSuccess(null)
    }
}
