/*
 * Connects the AMap SDK to the shared MarkerManager. setupMapListeners routes the map's marker and
 * info-window clicks into the base class handlers and supplies the views for info windows. The
 * inner factory adds each marker to the map and records it in its MarkerCollection. Markers are
 * removed with the SDK's own remove call.
 */
package com.syvonix.mop.plugins.maps.map.cluster.adapter

import android.view.View

import com.amap.api.maps.AMap
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.marker.createCalloutView
import com.syvonix.mop.plugins.maps.map.marker.MarkerIconHelper.addMarker as addAMapMarker
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils

internal class AMapMarkerManager(private val fragment: AMapFragment) : MarkerManager<Marker, MarkerOptions>() {
    override fun setupMapListeners() {
        fragment.map.apply {
            setOnInfoWindowClickListener { marker -> handleInfoWindowClick(marker) }
            setOnMarkerClickListener { marker -> handleMarkerClick(marker) }
            setInfoWindowAdapter(object : AMap.InfoWindowAdapter {
                override fun getInfoWindow(marker: Marker): View {
                    // A marker with no attached object gets a blank View. Any other marker takes
                    // the callout path, where a null context, a failed model lookup or a null view
                    // throws.
                    if (marker.`object` == null) {
                        return View(fragment.context)
                    }
                    return createCalloutView(
                        fragment.context!!, fragment, MarkerUtils.findModelMarker(marker)!!
                    )!!
                }

                override fun getInfoContents(marker: Marker): View? {
                    return null
                }
            })
        }
    }

    override fun newMarkerFactory(): MarkerCollection = AMapMarkerFactory()

    override fun removeMarker(marker: Marker) {
        marker.remove()
    }

    private inner class AMapMarkerFactory : MarkerCollection() {
        override fun addOrUpdateMarker(opts: MarkerOptions, marker: com.syvonix.mop.plugins.maps.map.model.Marker?): Marker {
            // Without a model marker the options are added to the map as they are. With one,
            // addAMapMarker builds the marker from the model, and either result is recorded before
            // it is returned.
            val aMapMarker = if (marker == null) {
                fragment.map.addMarker(opts)
            } else {
                addAMapMarker(fragment, marker, opts)
            }
            super.add(aMapMarker)
            return aMapMarker
        }
    }
}
