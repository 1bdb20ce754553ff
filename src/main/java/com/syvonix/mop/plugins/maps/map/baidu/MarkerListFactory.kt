/*
 * Each call returns a new, empty mutable list for Baidu markers.
 */
package com.syvonix.mop.plugins.maps.map.baidu

import com.baidu.mapapi.map.Marker

internal object MarkerListFactory : Function0<MutableList<Marker>> {
    override fun invoke(): MutableList<Marker> {
        return mutableListOf()
    }
}
