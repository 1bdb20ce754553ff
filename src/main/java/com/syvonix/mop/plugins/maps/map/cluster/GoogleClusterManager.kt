/*
 * Binds the generic ClusterManager to a Google Maps fragment. A GoogleMarkerManager goes to the
 * superclass, then init attaches a GoogleClusterRenderer on fragment.map and initializes it. Zoom
 * and camera position are read from the map's CameraPosition without conversion.
 */
package com.syvonix.mop.plugins.maps.map.cluster

import com.syvonix.mop.plugins.maps.map.cluster.adapter.GoogleMarkerManager
import com.syvonix.mop.plugins.maps.map.cluster.render.GoogleClusterRenderer
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleClusterManager(
    private val fragment: GoogleMapFragment
) : ClusterManager<MyClusterItem, Marker, MarkerOptions>(
    GoogleMarkerManager(fragment)
) {

    init {
        // Throws a NullPointerException if the fragment has no context yet, so build this manager
        // only after the fragment is attached.
        clusterRenderer = GoogleClusterRenderer(fragment.context!!.applicationContext, fragment.map, this)
        clusterRenderer.initialize()
    }

    override fun getZoom(cameraPosition: Any): Float {
        return (cameraPosition as CameraPosition).zoom
    }

    override fun getCameraPosition(): Any {
        return fragment.map.cameraPosition
    }
}
