/*
 * Adapts the generic ClusterRenderer to Google Maps. It reads the projection, visible bounds and
 * zoom from the GoogleMap, and maps between the shared LatLng and Google's LatLng on every
 * position read or write. Cluster markers get the highest float z-index. The base renderer
 * supplies the bitmaps, which this class wraps as BitmapDescriptors.
 */
package com.syvonix.mop.plugins.maps.map.cluster.render

import android.content.Context
import android.graphics.Bitmap
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

internal class GoogleClusterRenderer(
    context: Context,
    private val map: GoogleMap,
    clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>
) : ClusterRenderer<MyClusterItem, Marker, MarkerOptions, BitmapDescriptor>(context, clusterManager) {

    /**
     * Returns a Google Projection, boxed as Any so the shared base class needs no Google types.
     * getVisibleBounds depends on this exact type.
     */
    override fun getProjection(): Any {
        return map.projection
    }

    override fun getZoom(): Float {
        // Zoom is passed through unchanged, unlike the Baidu renderer, which subtracts one.
        return map.cameraPosition.zoom
    }

    /**
     * Casting to anything other than a Google Projection throws before the try block, so only the
     * visible-region read is guarded.
     */
    override fun getVisibleBounds(projection: Any): Any {
        val mapProjection = projection as Projection
        return try {
            // Any exception from reading the visible region leads to the fallback below, not to
            // the caller.
            mapProjection.visibleRegion.latLngBounds
        } catch (e: Exception) {
            // Falls back to bounds around (0, 0) when the visible region is unavailable
            e.printStackTrace()
            // The fallback has southwest and northeast both at (0, 0). A point such as (10, 20)
            // tests as outside, so almost every cluster counts as off screen until real bounds are
            // available.
            LatLngBounds.Builder().include(com.google.android.gms.maps.model.LatLng(0.0, 0.0)).build()
        }
    }

    override fun configureClusterOptions(cluster: Cluster<MyClusterItem>, markerOptions: MarkerOptions) {
        super.configureClusterOptions(cluster, markerOptions)
        // Float.MAX_VALUE puts clusters above markers that use smaller z-index values.
        markerOptions.zIndex(Float.MAX_VALUE)
    }

    override fun isInBounds(visibleBounds: Any, point: LatLng): Boolean {
        // visibleBounds must come from getVisibleBounds; any other object fails the cast.
        return (visibleBounds as LatLngBounds).contains(com.google.android.gms.maps.model.LatLng(point.latitude, point.longitude))
    }

    override fun setOptionsIcon(markerOptions: MarkerOptions, bd: BitmapDescriptor) {
        markerOptions.icon(bd)
    }

    override fun setMarkerIcon(marker: Marker, bd: BitmapDescriptor) {
        marker.setIcon(bd)
    }

    /**
     * Copies only latitude and longitude, so the result keeps no link to the marker.
     */
    override fun getMarkerPosition(marker: Marker): LatLng {
        val p = marker.position
        return LatLng(p.latitude, p.longitude)
    }

    override fun setMarkerPosition(marker: Marker, position: LatLng) {
        // Assigns a new Google LatLng built from the shared coordinates.
        marker.position = com.google.android.gms.maps.model.LatLng(position.latitude, position.longitude)
    }

    override fun createMarkerOptions(position: LatLng): MarkerOptions {
        // Only the position is set here; the icon and z-index are added later by setOptionsIcon
        // and configureClusterOptions.
        return MarkerOptions()
            .position(com.google.android.gms.maps.model.LatLng(position.latitude, position.longitude))
    }

    /**
     * Wraps a bitmap produced by the base renderer as a Google BitmapDescriptor for setOptionsIcon
     * and setMarkerIcon.
     */
    override fun createIcon(bitmap: Bitmap): BitmapDescriptor {
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

}
