/*
 * Binds the generic ClusterManager to an AMap fragment. The AMapMarkerManager built from the
 * fragment goes to the superclass, and the init block then installs an AMapClusterRenderer for the
 * same map. Zoom and camera position come straight from the AMap camera.
 */
package com.syvonix.mop.plugins.maps.map.cluster

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.cluster.adapter.AMapMarkerManager
import com.syvonix.mop.plugins.maps.map.cluster.render.AMapClusterRenderer
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem

internal class AMapClusterManager(
        private val fragment: AMapFragment
) : ClusterManager<MyClusterItem, Marker, MarkerOptions>(AMapMarkerManager(fragment)) {

    init {
        // The fragment must be attached here, because context!! throws a NullPointerException when
        // the context is null.
        clusterRenderer = AMapClusterRenderer(fragment.context!!.applicationContext, fragment.getMap(), this)
        clusterRenderer.initialize()
    }

    override fun getZoom(cameraPosition: Any): Float {
        // The argument must be the CameraPosition from getCameraPosition; any other type throws a
        // ClassCastException.
        return (cameraPosition as CameraPosition).zoom
    }

    override fun getCameraPosition(): Any {
        return fragment.getMap().cameraPosition
    }
}
