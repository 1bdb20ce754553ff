package com.syvonix.mop.plugins.maps.map

import android.os.Handler
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem

/**
 * A map component's map, whatever SDK draws it (each provider's map fragment implements it): its
 * attributes, the SDK objects it drew (markers, lines, polygons, circles), its clustering, its
 * camera and the page's custom callouts. [MapManager] keeps them by map id and the map handlers
 * (`AbstractMapHandler`) run the page's map tasks on them.
 */
interface MapController {

    val mapParams: MapParams

    val finAppHomeActivity: FinAppHomeActivity

    /** The map handler the map's own attributes (includePoints) go through. */
    val mapContext: MapApi

    /** The SDK markers drawn for markers that join no cluster. */
    val markers: MutableList<out Any>

    val polylines: MutableList<out Any>

    val circles: MutableList<out Any>

    val polygons: MutableList<out Any>

    /** The main-thread handler of the map's deferred work. */
    val handler: Handler

    val clusterManager: ClusterManager<MyClusterItem, *, *>

    /** The page's custom callouts (cover views) of the markers, as last sent. */
    val calloutParams: List<CustomCalloutCoverParams>?

    /** Whether the map is made and can be drawn on. */
    fun isMapReady(): Boolean

    /** Applies changed attributes (updateNativeMap). */
    fun updateParams(newParams: MapParams)

    /** Keeps and redraws the page's custom callouts (updateNativeMapMarkers). */
    fun updateCallouts(params: List<CustomCalloutCoverParams>)

    /** The camera's rotation in degrees. */
    fun getBearing(): Float

    /** Draws [markers] (clearing the old ones when [clear]); those that join clustering go to [clusterManager]. */
    fun updateMarkers(markers: List<Marker?>, clear: Boolean)

    /** Takes one SDK marker off the map. */
    fun removeMarker(marker: Any)

    /** Regroups the clustered markers after markers came or went. */
    fun refreshMarkers() {
        clusterManager.cluster()
    }

    fun releaseResources()

    fun setTrafficEnabled(enabled: Boolean)

    fun setCompassEnabled(enabled: Boolean)

    /** Hands the markers that join clustering to [clusterManager] and regroups. */
    fun addClusterMarkers(markers: List<Marker?>) {
        clusterManager.addItems(markers.filterNotNull().map { MyClusterItem(it) })
        clusterManager.cluster()
    }

    /**
     * Runs [run] on the map's thread once the map is ready (checked again every 50 ms until
     * then); an animated camera change ([animate]) is posted after the changes already queued.
     */
    fun runAfterUpdate(animate: Boolean = true, run: () -> Unit) {
        if (!isMapReady()) {
            handler.postDelayed({ runAfterUpdate(animate, run) }, 50)
        } else if (animate) {
            handler.post(run)
        } else {
            run()
        }
    }
}
