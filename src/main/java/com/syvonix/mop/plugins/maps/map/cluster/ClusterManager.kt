/*
 * Coordinates the grid algorithm, the renderer and the SDK marker manager for one map. The
 * constructor takes over the marker manager's tap hooks and has it register the map's listeners,
 * so each tap is first sorted into a cluster, a single item or an unrelated marker.
 * clusterRenderer is lateinit and has to be assigned before cluster, refreshClusters,
 * onCameraIdle, clearMarkers, release or any marker tap; otherwise Kotlin throws
 * UninitializedPropertyAccessException. A typical order is: assign the renderer, add items, call
 * cluster, then call onCameraIdle each time the camera stops.
 */
package com.syvonix.mop.plugins.maps.map.cluster

import com.syvonix.mop.plugins.maps.map.cluster.adapter.MarkerManager
import com.syvonix.mop.plugins.maps.map.cluster.render.ClusterRenderer
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem

/**
 * Clustering of one map's `joinCluster` markers ([T] item, [M] the SDK's marker, [O] its options):
 * keeps the items ([algorithm]), groups them at the camera's zoom and has [clusterRenderer] draw
 * the groups; marker and info-window taps reach the listeners set here (a cluster, an item, or
 * any other marker of the map). The camera's zoom is the subclass's.
 */
abstract class ClusterManager<T : MyClusterItem, M, O>(private val markerManager: MarkerManager<M, O>) {

    lateinit var clusterRenderer: ClusterRenderer<T, M, O, *>

    val algorithm = GridAlgorithm<T>()

    /** The markers drawn for clusters and for items shown on their own. */
    val markerCollection: MarkerManager<M, O>.MarkerCollection = markerManager.newMarkerFactory()

    private var clusterClickListener: OnClusterClickListener<T>? = null
    private var clusterItemClickListener: OnClusterItemClickListener<M>? = null
    private var clusterItemInfoWindowClickListener: OnClusterItemInfoWindowClickListener<T>? = null
    private var markerClickListener: OnMarkerClickListener<M>? = null
    private var markerInfoWindowClickListener: OnMarkerInfoWindowClickListener<M>? = null
    /**
     * The zoom the current groups were made for. It stays null until the first cluster(), so the
     * first onCameraIdle always regroups, because a Float never equals null.
     */
    private var lastZoom: Float? = null

    init {
        // These assignments replace any hooks already on this marker manager, so its taps reach
        // only this manager's routing.
        markerManager.onMarkerClick = { marker -> onMarkerClick(marker) }
        markerManager.onInfoWindowClick = { marker -> onInfoWindowClick(marker) }
        // Runs after both hooks are set, so a tap forwarded from the map already finds them.
        markerManager.setupMapListeners()
    }

    abstract fun getZoom(cameraPosition: Any): Float

    abstract fun getCameraPosition(): Any

    /**
     * Nothing is redrawn here; call cluster() afterwards to show the new items.
     */
    fun addItems(items: Collection<T>) {
        algorithm.addItems(items)
    }

    /**
     * The markers already drawn stay on the map until the next redraw or clearMarkers().
     */
    fun clearItems() {
        algorithm.clearItems()
    }

    /** Regroups the items at the camera's zoom and redraws them. */
    fun cluster() {
        val zoom = getZoom(getCameraPosition())
        lastZoom = zoom
        clusterRenderer.onClustersChanged(algorithm.getClusters(zoom))
    }

    /** Redraws the groups at the zoom they were last made for (the visible region may differ). */
    fun refreshClusters() {
        // Before any cluster() has run, this falls back to the camera's current zoom.
        val zoom = lastZoom ?: getZoom(getCameraPosition())
        clusterRenderer.onClustersChanged(algorithm.getClusters(zoom))
    }

    /** The camera stopped: regroups when the zoom changed, else redraws for the new region. */
    fun onCameraIdle() {
        // With lastZoom 12, a camera at 12 only redraws the existing groups for the new region,
        // while a camera at 13 regroups at 13.
        if (getZoom(getCameraPosition()) != lastZoom) cluster() else refreshClusters()
    }

    /** Takes the drawn cluster and item markers off the map. */
    fun clearMarkers() {
        clusterRenderer.clear()
    }

    /** Drops the items, the drawn markers and the listeners. */
    fun release() {
        // Items are dropped before the markers, and the renderer must already be assigned for
        // clearMarkers to work.
        clearItems()
        clearMarkers()
        clusterClickListener = null
        clusterItemClickListener = null
        clusterItemInfoWindowClickListener = null
        markerClickListener = null
        markerInfoWindowClickListener = null
    }

    fun setOnClusterClickListener(listener: OnClusterClickListener<T>) {
        clusterClickListener = listener
    }

    fun setOnClusterItemClickListener(listener: OnClusterItemClickListener<M>) {
        clusterItemClickListener = listener
    }

    fun setOnClusterItemInfoWindowClickListener(listener: OnClusterItemInfoWindowClickListener<T>) {
        clusterItemInfoWindowClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener<M>) {
        markerClickListener = listener
    }

    fun setOnMarkerInfoWindowClickListener(listener: OnMarkerInfoWindowClickListener<M>) {
        markerInfoWindowClickListener = listener
    }

    private fun onMarkerClick(marker: M): Boolean {
        // Cluster markers are checked first, then single-item markers, then any other marker. Each
        // branch returns its own listener's answer, or false when that listener is unset, and
        // never falls through to the next listener.
        clusterRenderer.clusterOf(marker)?.let { return clusterClickListener?.onClusterClick(it) ?: false }
        if (clusterRenderer.itemOf(marker) != null) return clusterItemClickListener?.onClusterItemClick(marker) ?: false
        return markerClickListener?.onMarkerClick(marker) ?: false
    }

    private fun onInfoWindowClick(marker: M) {
        // An item's info window goes to the item listener and an unrelated marker's goes to the
        // marker listener. Info-window taps on cluster markers reach no listener.
        val item = clusterRenderer.itemOf(marker)
        if (item != null) {
            clusterItemInfoWindowClickListener?.onClusterItemInfoWindowClick(item)
        } else if (clusterRenderer.clusterOf(marker) == null) {
            markerInfoWindowClickListener?.onMarkerInfoWindowClick(marker)
        }
    }

    /**
     * Declared as a fun interface so callers can pass a lambda; return true when the tap was
     * handled.
     */
    fun interface OnClusterClickListener<T> {
        fun onClusterClick(cluster: Cluster<T>): Boolean
    }

    /** A tap on the marker drawn for an item shown on its own. */
    fun interface OnClusterItemClickListener<M> {
        fun onClusterItemClick(marker: M): Boolean
    }

    fun interface OnClusterItemInfoWindowClickListener<T> {
        fun onClusterItemInfoWindowClick(item: T)
    }

    fun interface OnMarkerClickListener<M> {
        fun onMarkerClick(marker: M): Boolean
    }

    fun interface OnMarkerInfoWindowClickListener<M> {
        fun onMarkerInfoWindowClick(marker: M)
    }
}
