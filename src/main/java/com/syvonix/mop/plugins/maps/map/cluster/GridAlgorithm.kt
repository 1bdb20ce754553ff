/*
 * Keeps the clustering items and groups them on demand. Writers and the items snapshot lock on the
 * same list, and getClusters works on that snapshot, so items may be added while a grouping runs.
 * Each call rebuilds the grid from nothing; no cells are cached between zooms.
 */
package com.syvonix.mop.plugins.maps.map.cluster

import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import kotlin.math.PI
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin

/**
 * Groups the cluster items by a square grid laid over the Web Mercator world at the camera's zoom:
 * items whose screen points fall in one cell of [gridSize] dp make one cluster.
 */
class GridAlgorithm<T : MyClusterItem> {
    /**
     * Guarded by synchronizing on itself in every accessor.
     */
    private val itemList = mutableListOf<T>()

    /**
     * Cell edge in dp. It should be positive, because getClusters divides by it.
     */
    var gridSize: Int = 60

    val items: Collection<T>
        get() = synchronized(itemList) { itemList.toList() }

    fun addItems(newItems: Collection<T>) {
        synchronized(itemList) { itemList.addAll(newItems) }
    }

    fun removeItem(item: T) {
        synchronized(itemList) { itemList.remove(item) }
    }

    fun clearItems() {
        synchronized(itemList) { itemList.clear() }
    }

    /** The clusters at [zoom]; a cell holding one item gives a cluster of one. */
    fun getClusters(zoom: Float): Set<Cluster<T>> {
        // World size in dp at this zoom (256 dp tiles), divided into cells of gridSize dp.
        val cells = 256.0 * 2.0.pow(zoom.toDouble()) / gridSize
        // Insertion order keeps cells in the order of their first item, so the result set follows
        // item order.
        val grid = LinkedHashMap<Pair<Long, Long>, MutableList<T>>()
        for (item in items) {
            val p = item.position
            // Maps longitude -180..180 to 0..1; for example, longitude 0 gives 0.5.
            val x = (p.longitude + 180.0) / 360.0
            // Clamping to ±85° keeps s away from ±1, so the logarithm below stays finite.
            val s = sin(p.latitude.coerceIn(-85.0, 85.0) * PI / 180.0)
            // y runs from 0 in the north to 1 in the south; latitude 0 gives s = 0 and y = 0.5.
            val y = 0.5 - ln((1 + s) / (1 - s)) / (4 * PI)
            // At zoom 10 with gridSize 60 there are about 4369 cells per side, and each point
            // falls in the cell whose floor indices it gets.
            val key = floor(x * cells).toLong() to floor(y * cells).toLong()
            grid.getOrPut(key) { mutableListOf() }.add(item)
        }
        return grid.values.mapTo(LinkedHashSet()) { cell ->
            val lat = cell.sumOf { it.position.latitude } / cell.size
            val lng = cell.sumOf { it.position.longitude } / cell.size
            Cluster(LatLng(lat, lng), cell)
        }
    }
}
