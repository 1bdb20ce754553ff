/*
 * The position is read from the model on every access, so moving the model moves the item.
 */
package com.syvonix.mop.plugins.maps.map.model

/** A marker that joins clustering (`joinCluster`), placed at the marker's point. */
class MyClusterItem(val model: Marker) {
    val position: LatLng
        get() = LatLng(model.latitude, model.longitude)
}
