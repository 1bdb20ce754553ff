/*
 * Holds one grid cell's items and the point its single marker is drawn at.
 */
package com.syvonix.mop.plugins.maps.map.cluster

import com.syvonix.mop.plugins.maps.map.model.LatLng

/** A group of cluster items drawn as one marker at the mean of their points. */
class Cluster<T>(val position: LatLng, val items: Collection<T>) {
    val size: Int
        get() = items.size
}
