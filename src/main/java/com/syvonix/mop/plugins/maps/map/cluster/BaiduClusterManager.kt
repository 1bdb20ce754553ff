/*
 * Binds the generic ClusterManager to a Baidu map fragment. It hands a BaiduClusterAdapter to the
 * superclass and installs a BaiduClusterRenderer in init. The camera position here is Baidu's
 * MapStatus.
 */
package com.syvonix.mop.plugins.maps.map.cluster

import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MarkerOptions
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.cluster.adapter.BaiduClusterAdapter
import com.syvonix.mop.plugins.maps.map.cluster.render.BaiduClusterRenderer
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem

internal class BaiduClusterManager(
        private val fragment: BaiduMapFragment
) : ClusterManager<MyClusterItem, Marker, MarkerOptions>(BaiduClusterAdapter(fragment)) {

    init {
        clusterRenderer = BaiduClusterRenderer(fragment.context!!.applicationContext, fragment.baiduMap, this)
        clusterRenderer.initialize()
    }

    override fun getZoom(cameraPosition: Any): Float {
        // Reports one level below Baidu's zoom, so 15.0 becomes 14.0. BaiduClusterRenderer.getZoom
        // applies the same shift, so the manager and the renderer agree.
        return (cameraPosition as MapStatus).zoom - 1
    }

    override fun getCameraPosition(): Any {
        // Returns a MapStatus, which getZoom casts back.
        return fragment.baiduMap.mapStatus
    }
}
