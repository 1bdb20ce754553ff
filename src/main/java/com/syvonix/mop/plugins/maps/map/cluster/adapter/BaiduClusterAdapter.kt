/*
 * Connects clustering to a Baidu map: it forwards the Baidu map's marker taps into MarkerManager's
 * hook and creates Baidu markers for the renderer. It removes markers by calling Marker.remove.
 * Each collection it creates adds markers to the fragment's baiduMap and tracks them, so clearing
 * the collection takes them off that map.
 */
package com.syvonix.mop.plugins.maps.map.cluster.adapter

import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.marker.addMarker

/**
 * Baidu map counterpart of the marker manager: marker taps on the Baidu map go to the shared
 * marker manager. Baidu shows a callout as an InfoWindow with its own click listener, so no info
 * window adapter is set here.
 */
internal class BaiduClusterAdapter(private val fragment: BaiduMapFragment) : MarkerManager<Marker, MarkerOptions>() {
    override fun setupMapListeners() {
        // Only marker clicks are wired; the returned flag tells Baidu whether the tap was handled.
        fragment.baiduMap.setOnMarkerClickListener { marker -> handleMarkerClick(marker) }
    }

    override fun newMarkerFactory(): MarkerCollection = BaiduMarkerFactory()

    override fun removeMarker(marker: Marker) {
        marker.remove()
    }

    private inner class BaiduMarkerFactory : MarkerCollection() {
        override fun addOrUpdateMarker(
            opts: MarkerOptions,
            marker: com.syvonix.mop.plugins.maps.map.model.Marker?
        ): Marker {
            // Without a model marker the options are added as they are; otherwise the model's
            // settings are applied too.
            val baiduMarker = if (marker == null) {
                // addOverlay returns an Overlay, and the cast holds because MarkerOptions produce
                // a Marker.
                fragment.baiduMap.addOverlay(opts) as Marker
            } else {
                // Model markers go through the shared addMarker helper so the item's own look is
                // applied.
                addMarker(fragment, marker, opts)
            }
            // Tracking the marker lets the collection's clear() and remove() take it off the map
            // later.
            super.add(baiduMarker)
            return baiduMarker
        }
    }
}
