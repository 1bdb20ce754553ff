/*
 * Implementers supply the parts specific to each SDK. The interface itself only wires
 * attachMapView to the activity and gives default no-op night mode and camera start and progress
 * callbacks, so a fragment may implement just the rest.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen

import com.syvonix.mop.plugins.maps.map.model.LatLng

/**
 * The map of the location screen ([LocationActivity]), one fragment a map SDK, [T] being its SDK's
 * marker: once its view exists it hands itself to the screen's controller ([attachMapView]), which
 * then drives it: the own-position layer and its style, the camera, plain markers ([addMarker],
 * kept in [markers]), the one selected marker (an earlier selection stays as a history marker) and
 * the listeners of taps, touches, camera moves and own positions.
 */
interface BaseMapFragment<T> {

    /**
     * The screen this map belongs to; attachMapView calls back into it.
     */
    val locationActivity: LocationActivity

    /** The plain markers [addMarker] put on the map. */
    val markers: MutableList<T>

    /** The map's view exists: the screen's controller takes the map over. */
    fun attachMapView() {
        // Call this only once the map view exists, since the controller that receives the map
        // starts styling it and setting its listeners.
        locationActivity.bindMapFragment()
    }

    /** Styles the own-position layer: its icon (the screen's mode decides it) and accuracy circle. */
    fun updateMyLocationStyle()

    /** Keeps the map's logo [margin] pixels above the bottom (clear of the panel over the map). */
    fun setLogoMargin(margin: Int)

    /**
     * Only forwards to setNightMode, which does nothing unless overridden.
     */
    fun setThemeMode(nightMode: Boolean) {
        setNightMode(nightMode)
    }

    /** Night or day map style; a map without a night style keeps its own. */
    fun setNightMode(nightMode: Boolean) {
    }

    /** [listener] gets a tapped marker's position and whether it is the selected or a history marker. */
    fun setMarkerClickListener(listener: (LatLng, Boolean) -> Unit)

    /** [listener] gets each own position (latitude, longitude) while the own-position layer is on. */
    fun setMyLocationChangeListener(listener: (Double, Double) -> Unit)

    /**
     * Turns the own-position layer on or off; own positions reach the listener only while it is
     * on.
     */
    fun setLocationEnabled(enabled: Boolean)

    /** The last own position, or null before the first. */
    fun getMyLocation(): LatLng?

    /** Moves the camera to the position and zoom given; a null one keeps the camera's own. */
    fun moveCamera(latitude: Double?, longitude: Double?, zoom: Float?)

    /**
     * A plain marker is kept in markers and survives clearMarkers.
     */
    fun addMarker(latitude: Double, longitude: Double)

    /** Marks the position as the selected one with the icon [iconRes]. */
    fun setSelectedMarker(latitude: Double, longitude: Double, iconRes: Int)

    /** Removes the selected and the history markers (not the plain ones). */
    fun clearMarkers()

    /** [listener] gets the position of a tap on the map outside the markers. */
    fun setMapClickListener(listener: (Double, Double) -> Unit)

    /** [listener] is told of each touch on the map. */
    fun setMapTouchListener(listener: () -> Unit)

    /**
     * Only the finish callback has to be implemented.
     */
    fun setCameraChangeListener(listener: CameraChangeCallback)

    /** Told of the camera's moves: started, under way and finished at a centre. */
    interface CameraChangeCallback {

        // Defaults to doing nothing, as does onCameraChange.
        fun onCameraChangeStart() {
        }

        fun onCameraChange(latitude: Double, longitude: Double) {
        }

        // Gives the camera's centre once a move ends.
        fun onCameraChangeFinish(latitude: Double, longitude: Double)
    }
}
