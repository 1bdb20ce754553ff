/*
 * Supplies the Tencent-specific parts of the generic ClusterRenderer. These include reading the
 * projection, zoom and visible bounds, converting between the shared LatLng model and
 * TencentLatLng, and turning bitmaps into icons on options or live markers. The base class passes
 * projection and bounds around as Any. getVisibleBounds and isInBounds cast them back to
 * Projection and LatLngBounds, so they must receive the values produced here. Cluster markers get
 * the largest possible z-index so that they draw on top.
 */
package com.syvonix.mop.plugins.maps.map.cluster.render

import android.content.Context
import android.graphics.Bitmap

import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.tencent.tencentmap.mapsdk.maps.Projection
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions

internal class TencentClusterRenderer(
    context: Context,
    private val map: TencentMap,
    clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>
) : ClusterRenderer<MyClusterItem, Marker, MarkerOptions, BitmapDescriptor>(context, clusterManager) {

    override fun getProjection(): Any {
        return map.projection
    }

    override fun getZoom(): Float {
        // A missing camera position reads as zoom 0.
        return map.cameraPosition?.zoom ?: 0f
    }

    /**
     * If the visible region throws, the bounds cover only the point (0, 0). isInBounds then
     * rejects a point such as (31.2, 121.5) along with every other point except (0, 0) itself.
     */
    override fun getVisibleBounds(projection: Any): Any {
        projection as Projection
        val bounds: LatLngBounds = try {
            projection.visibleRegion.latLngBounds
        } catch (e: Exception) {
            e.printStackTrace()
            // Fall back to bounds around (0, 0) when the visible region is unavailable
            LatLngBounds.Builder().include(TencentLatLng(0.0, 0.0)).build()
        }
        return bounds
    }

    override fun configureClusterOptions(cluster: Cluster<MyClusterItem>, markerOptions: MarkerOptions) {
        super.configureClusterOptions(cluster, markerOptions)
        // This is set after the base class has filled in the options, so it overrides any z-index
        // set there.
        markerOptions.zIndex(Float.MAX_VALUE)
    }

    override fun createIcon(bitmap: Bitmap): BitmapDescriptor {
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    override fun isInBounds(visibleBounds: Any, point: LatLng): Boolean {
        visibleBounds as LatLngBounds
        // The shared LatLng is rebuilt as a TencentLatLng because LatLngBounds only tests Tencent
        // coordinates.
        return visibleBounds.contains(TencentLatLng(point.latitude, point.longitude))
    }

    override fun setOptionsIcon(markerOptions: MarkerOptions, bd: BitmapDescriptor) {
        markerOptions.icon(bd)
    }

    override fun setMarkerIcon(marker: Marker, bd: BitmapDescriptor) {
        marker.setIcon(bd)
    }

    override fun getMarkerPosition(marker: Marker): LatLng {
        // Only latitude and longitude cross between the two types. For example,
        // TencentLatLng(39.9, 116.4) becomes LatLng(39.9, 116.4).
        val pos: TencentLatLng = marker.position
        return LatLng(pos.latitude, pos.longitude)
    }

    override fun setMarkerPosition(marker: Marker, position: LatLng) {
        marker.setPosition(TencentLatLng(position.latitude, position.longitude))
    }

    override fun createMarkerOptions(position: LatLng): MarkerOptions {
        return MarkerOptions(TencentLatLng(position.latitude, position.longitude))
    }
}
