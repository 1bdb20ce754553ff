/*
 * Adapts the generic ClusterRenderer to the Baidu map SDK. Baidu has no projection object here, so
 * MapStatus serves as both projection and bounds source. Coordinates are copied between the shared
 * LatLng and Baidu's LatLng. Cluster markers get the highest integer z-index.
 */
package com.syvonix.mop.plugins.maps.map.cluster.render

import android.content.Context
import android.graphics.Bitmap
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLngBounds
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem

internal class BaiduClusterRenderer(
        context: Context,
        private val map: BaiduMap,
        clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>
) : ClusterRenderer<MyClusterItem, Marker, MarkerOptions, BitmapDescriptor>(context, clusterManager) {

    override fun getProjection(): Any {
        // Returns the MapStatus, which getVisibleBounds reads for its bound.
        return map.mapStatus
    }

    override fun getZoom(): Float {
        // Subtracts one level to match BaiduClusterManager.getZoom; a MapStatus zoom of 12.0 is
        // reported as 11.0.
        return map.mapStatus.zoom - 1
    }

    override fun getVisibleBounds(projection: Any): Any {
        // The argument must be the MapStatus from getProjection; its bound is Baidu's
        // LatLngBounds, which isInBounds casts.
        return (projection as MapStatus).bound
    }

    override fun configureClusterOptions(cluster: Cluster<MyClusterItem>, markerOptions: MarkerOptions) {
        super.configureClusterOptions(cluster, markerOptions)
        // Baidu takes an Int z-index, so Int.MAX_VALUE is used here where AMap and Google use
        // Float.MAX_VALUE.
        markerOptions.zIndex(Int.MAX_VALUE)
    }

    override fun isInBounds(visibleBounds: Any, point: LatLng): Boolean {
        // The check uses Baidu's LatLngBounds and LatLng types, so the shared point is converted
        // before contains.
        return (visibleBounds as LatLngBounds).contains(com.baidu.mapapi.model.LatLng(point.latitude, point.longitude))
    }

    override fun setOptionsIcon(markerOptions: MarkerOptions, bd: BitmapDescriptor) {
        markerOptions.icon(bd)
    }

    override fun setMarkerIcon(marker: Marker, bd: BitmapDescriptor) {
        marker.setIcon(bd)
    }

    override fun getMarkerPosition(marker: Marker): LatLng {
        val p = marker.position
        return LatLng(p.latitude, p.longitude)
    }

    override fun setMarkerPosition(marker: Marker, position: LatLng) {
        // Writes a new Baidu LatLng built from the shared model, so later reads through
        // getMarkerPosition return the same coordinates.
        marker.position = com.baidu.mapapi.model.LatLng(position.latitude, position.longitude)
    }

    override fun createMarkerOptions(position: LatLng): MarkerOptions {
        return MarkerOptions()
                .position(com.baidu.mapapi.model.LatLng(position.latitude, position.longitude))
    }

    /**
     * Wraps the bitmap as a Baidu BitmapDescriptor; setOptionsIcon and setMarkerIcon use the
     * result.
     */
    override fun createIcon(bitmap: Bitmap): BitmapDescriptor {
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

}
