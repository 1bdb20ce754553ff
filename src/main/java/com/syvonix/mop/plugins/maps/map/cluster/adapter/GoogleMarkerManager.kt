/*
 * Connects the Google Maps SDK to the shared MarkerManager in the same way as the AMap and Tencent
 * variants. Marker and info-window clicks go to the base class handlers, and info windows are
 * filled with callout views. Markers added through the inner factory are recorded in its
 * MarkerCollection, and markers are removed with the SDK's own remove call.
 */
package com.syvonix.mop.plugins.maps.map.cluster.adapter

import android.view.View

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.marker.createCalloutView
import com.syvonix.mop.plugins.maps.map.marker.addGoogleMarker
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils

internal class GoogleMarkerManager(private val fragment: GoogleMapFragment) : MarkerManager<Marker, MarkerOptions>() {
    override fun setupMapListeners() {
        fragment.map.apply {
            setOnInfoWindowClickListener { handleInfoWindowClick(it) }
            setOnMarkerClickListener { marker -> handleMarkerClick(marker) }
            setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                // getInfoWindow always returns a view, so this null contents result does not
                // replace the full custom window.
                override fun getInfoContents(marker: Marker): View? {
                    return null
                }

                // There is no check for an attached object here. A marker that findModelMarker
                // cannot resolve, or a fragment with no context, makes this throw.
                override fun getInfoWindow(marker: Marker): View? {
                    return createCalloutView(
                        fragment.context!!, fragment, MarkerUtils.findModelMarker(marker)!!
                    )!!
                }
            })
        }
    }

    override fun newMarkerFactory(): MarkerCollection = GoogleMarkerFactory()

    override fun removeMarker(marker: Marker) {
        marker.remove()
    }

    private inner class GoogleMarkerFactory : MarkerCollection() {
        override fun addOrUpdateMarker(opts: MarkerOptions, marker: com.syvonix.mop.plugins.maps.map.model.Marker?): Marker {
            // Options go straight to the map when there is no model marker. Otherwise
            // addGoogleMarker builds the marker from the model, and in both cases it is recorded
            // in the collection.
            val gMapMarker = if (marker == null) {
                fragment.map.addMarker(opts)
            } else {
                addGoogleMarker(fragment, marker, opts)
            }
            super.add(gMapMarker)
            return gMapMarker
        }
    }
}
