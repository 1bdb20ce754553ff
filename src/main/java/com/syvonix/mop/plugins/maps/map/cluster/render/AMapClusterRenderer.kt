/*
 * Adapts the generic ClusterRenderer to AMap types. It converts between the shared LatLng model
 * and AMap's own LatLng in both directions. It also supplies the projection, visible bounds and
 * zoom used to decide which clusters to draw, and wraps bitmaps as BitmapDescriptors. Cluster
 * markers get the highest z-index, so they sit above item markers with lower values.
 */
package com.syvonix.mop.plugins.maps.map.cluster.render

import android.content.Context
import android.graphics.Bitmap
import com.amap.api.maps.AMap
import com.amap.api.maps.Projection
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem

internal class AMapClusterRenderer(
        context: Context,
        private val map: AMap,
        clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>
) : ClusterRenderer<MyClusterItem, Marker, MarkerOptions, BitmapDescriptor>(context, clusterManager) {

    /**
     * Returns an AMap Projection as Any; getVisibleBounds casts it back, so the two must stay
     * paired.
     */
    override fun getProjection(): Any {
        return map.projection
    }

    override fun getZoom(): Float {
        return map.cameraPosition.zoom
    }

    /**
     * The bounds come from the projection's visible region.
     */
    override fun getVisibleBounds(projection: Any): Any {
        val mapProjection = projection as Projection
        return try {
            mapProjection.visibleRegion.latLngBounds
        } catch (e: Exception) {
            // Falls back to bounds around (0, 0) when the visible region is unavailable
            e.printStackTrace()
            // These fallback bounds hold the single point (0, 0). isInBounds is then true only for
            // that exact coordinate, so clusters elsewhere count as off screen.
            LatLngBounds.Builder().include(com.amap.api.maps.model.LatLng(0.0, 0.0)).build()
        }
    }

    override fun configureClusterOptions(cluster: Cluster<MyClusterItem>, markerOptions: MarkerOptions) {
        // Calls super first so the base settings apply, then overrides the z-index.
        super.configureClusterOptions(cluster, markerOptions)
        markerOptions.zIndex(Float.MAX_VALUE)
    }

    override fun isInBounds(visibleBounds: Any, point: LatLng): Boolean {
        // The point is converted to AMap's LatLng because LatLngBounds.contains accepts only that
        // type.
        return (visibleBounds as LatLngBounds).contains(com.amap.api.maps.model.LatLng(point.latitude, point.longitude))
    }

    override fun setOptionsIcon(markerOptions: MarkerOptions, bd: BitmapDescriptor) {
        markerOptions.icon(bd)
    }

    override fun setMarkerIcon(marker: Marker, bd: BitmapDescriptor) {
        marker.setIcon(bd)
    }

    /**
     * Copies the marker's coordinates into the shared model type so the base renderer stays
     * map-agnostic.
     */
    override fun getMarkerPosition(marker: Marker): LatLng {
        val p = marker.position
        return LatLng(p.latitude, p.longitude)
    }

    override fun setMarkerPosition(marker: Marker, position: LatLng) {
        marker.position = com.amap.api.maps.model.LatLng(position.latitude, position.longitude)
    }

    override fun createMarkerOptions(position: LatLng): MarkerOptions {
        return MarkerOptions()
                .position(com.amap.api.maps.model.LatLng(position.latitude, position.longitude))
    }

    /**
     * Turns the bitmap drawn by the base renderer into an icon that AMap markers accept.
     */
    override fun createIcon(bitmap: Bitmap): BitmapDescriptor {
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

}
