/*
 * Connects the Tencent map SDK to the shared MarkerManager. Tencent's info-window listener has two
 * callbacks, so it is written as an object rather than a lambda. Clicks are forwarded to the base
 * class handlers, and each info window is a callout view built from the model marker found for the
 * clicked marker. The inner factory adds markers to the map, records them in its MarkerCollection,
 * and they are removed with the SDK's remove call.
 */
package com.syvonix.mop.plugins.maps.map.cluster.adapter

import android.view.View

import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.map.marker.createCalloutView
import com.syvonix.mop.plugins.maps.map.marker.MarkerIconHelper2.addTencentMarker
import com.syvonix.mop.plugins.maps.map.navigation.MarkerUtils
import com.syvonix.mop.plugins.maps.map.tencent.TencentMapFragment

internal class TencentMarkerManager(private val fragment: TencentMapFragment): MarkerManager<Marker,MarkerOptions>() {
    override fun setupMapListeners() {
        fragment.map.apply {
            setOnInfoWindowClickListener(object : TencentMap.OnInfoWindowClickListener {
                override fun onInfoWindowClick(marker: Marker) { handleInfoWindowClick(marker) }

                // Only the marker-based callback above forwards to handleInfoWindowClick. The
                // location-based callback does nothing.
                override fun onInfoWindowClickLocation(x: Int, y: Int, width: Int, height: Int) { }

            })
            setOnMarkerClickListener { marker -> handleMarkerClick(marker) }
            setInfoWindowAdapter(object : TencentMap.InfoWindowAdapter{
                override fun getInfoContents(marker: Marker): View? { return null }

                // A null context, an unresolved model marker or a null callout view makes this
                // throw.
                override fun getInfoWindow(marker: Marker): View? {
                    return createCalloutView(
                        fragment.context!!, fragment, MarkerUtils.findModelMarker(marker)!!
                    )!!
                }

            })
        }
    }

    override fun newMarkerFactory(): MarkerCollection = TencentMarkerFactory()

    override fun removeMarker(marker: Marker) {
        marker.remove()
    }

    private inner class TencentMarkerFactory : MarkerCollection() {
        override fun addOrUpdateMarker(
            opts: MarkerOptions,
            marker: com.syvonix.mop.plugins.maps.map.model.Marker?
        ): Marker {
            // With no model marker the raw options are added to the map. With one,
            // addTencentMarker builds the marker from it, and the result joins this collection
            // before being returned.
            val tencentMarker = if (marker == null) {
                fragment.map.addMarker(opts)
            } else {
                addTencentMarker(fragment, marker, opts)
            }
            super.add((tencentMarker))
            return tencentMarker
        }
    }
}
