/*
 * Binds the generic ClusterManager to a Tencent map fragment. It passes a TencentMarkerManager to
 * the superclass, then installs and initializes a TencentClusterRenderer. Zoom comes unchanged
 * from Tencent's CameraPosition, with no offset as in the Baidu manager.
 */
package com.syvonix.mop.plugins.maps.map.cluster

import com.syvonix.mop.plugins.maps.map.cluster.adapter.TencentMarkerManager
import com.syvonix.mop.plugins.maps.map.cluster.render.TencentClusterRenderer
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.tencent.TencentMapFragment
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions

internal class TencentClusterManager(
    private val fragment: TencentMapFragment
) : ClusterManager<MyClusterItem, Marker, MarkerOptions>(TencentMarkerManager(fragment)) {

    init {
        // The renderer is assigned before initialize() is called on it; the fragment must already
        // be attached for context!! to succeed.
        clusterRenderer = TencentClusterRenderer(fragment.context!!.applicationContext, fragment.map, this)
        clusterRenderer.initialize()
    }

    override fun getZoom(cameraPosition: Any): Float {
        return (cameraPosition as CameraPosition).zoom
    }

    override fun getCameraPosition(): Any {
        return fragment.map.cameraPosition
    }
}
