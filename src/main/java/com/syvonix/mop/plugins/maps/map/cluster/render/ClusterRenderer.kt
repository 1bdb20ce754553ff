/*
 * Turns the algorithm's groups into SDK markers and remembers which marker stands for which
 * cluster or item, so ClusterManager can route taps. Each onClustersChanged clears everything and
 * redraws, using the shared marker collection of the cluster manager. Subclasses supply the
 * projection, bounds test, options, icons and marker position calls. The count badge is drawn here
 * as a bitmap and wrapped by createIcon.
 */
package com.syvonix.mop.plugins.maps.map.cluster.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem

/**
 * Draws the clusters of one map SDK ([M] marker, [O] marker options, [B] icon): a cluster of two
 * or more items in the visible region becomes one marker (with the default style, a round badge
 * with the count), a cluster of one shows its item's own marker. The SDK calls are the subclass's.
 */
abstract class ClusterRenderer<T : MyClusterItem, M, O, B>(
    private val context: Context,
    private val clusterManager: ClusterManager<T, M, O>
) {
    /**
     * Both maps are rebuilt on every redraw and answer clusterOf and itemOf for tap routing.
     */
    private val clusterMarkers = LinkedHashMap<M, Cluster<T>>()
    private val itemMarkers = LinkedHashMap<M, T>()

    /** Whether a cluster gets the round count badge ([configureClusterOptions]). */
    var defaultStyle: Boolean = true

    abstract fun getProjection(): Any
    abstract fun getZoom(): Float
    /**
     * Projection and bounds are opaque here; only the subclass's isInBounds interprets them.
     */
    abstract fun getVisibleBounds(projection: Any): Any
    abstract fun isInBounds(visibleBounds: Any, point: LatLng): Boolean
    abstract fun setOptionsIcon(markerOptions: O, bd: B)
    abstract fun setMarkerIcon(marker: M, bd: B)
    abstract fun getMarkerPosition(marker: M): LatLng
    abstract fun setMarkerPosition(marker: M, position: LatLng)
    abstract fun createMarkerOptions(position: LatLng): O
    abstract fun createIcon(bitmap: Bitmap): B

    /** Starts with nothing drawn. */
    fun initialize() {
        // Only the marker links are forgotten; markers already in the collection stay on the map
        // until clear().
        clusterMarkers.clear()
        itemMarkers.clear()
    }

    /** The look of a cluster's marker: with the default style, a badge with the item count. */
    open fun configureClusterOptions(cluster: Cluster<T>, markerOptions: O) {
        // When defaultStyle is false, the options keep the look createMarkerOptions gave them
        // unless a subclass overrides this.
        if (defaultStyle) {
            setOptionsIcon(markerOptions, createIcon(badge(cluster.size)))
        }
    }

    fun clusterOf(marker: M): Cluster<T>? = clusterMarkers[marker]

    fun itemOf(marker: M): T? = itemMarkers[marker]

    /** Replaces what is drawn with [clusters], those in the visible region only. */
    fun onClustersChanged(clusters: Set<Cluster<T>>) {
        // Redrawing from scratch means no marker or link survives from the previous call.
        clear()
        val bounds = getVisibleBounds(getProjection())
        val collection = clusterManager.markerCollection
        for (cluster in clusters) {
            // The test uses the cluster's mean point, so a cluster whose centre is off screen is
            // skipped even if some of its items are visible.
            if (!isInBounds(bounds, cluster.position)) continue
            if (cluster.size < 2) {
                for (item in cluster.items) {
                    // The item's model is passed so the marker gets that marker's own icon and
                    // settings.
                    val marker = collection.addOrUpdateMarker(createMarkerOptions(item.position), item.model)
                    itemMarkers[marker] = item
                }
            } else {
                val options = createMarkerOptions(cluster.position)
                configureClusterOptions(cluster, options)
                // A null model makes the adapter add the options exactly as configured.
                val marker = collection.addOrUpdateMarker(options, null)
                clusterMarkers[marker] = cluster
            }
        }
    }

    /** Takes every drawn cluster and item marker off the map. */
    fun clear() {
        // Clearing the collection removes the markers from the map through the marker manager; the
        // links are then dropped to match.
        clusterManager.markerCollection.clear()
        clusterMarkers.clear()
        itemMarkers.clear()
    }

    private fun badge(count: Int): Bitmap {
        // The badge is 40 dp, so density 2.75 gives 110 px; coerceAtLeast(1) keeps createBitmap
        // from getting a zero size.
        val size = (40 * context.resources.displayMetrics.density).toInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x1A, 0x73, 0xE8) }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        paint.color = Color.WHITE
        paint.textSize = size * 0.4f
        paint.textAlign = Paint.Align.CENTER
        // Ascent is negative and descent positive, so subtracting half their sum from the centre
        // puts the text's visual middle on the circle's centre.
        canvas.drawText(count.toString(), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint)
        return bitmap
    }
}
