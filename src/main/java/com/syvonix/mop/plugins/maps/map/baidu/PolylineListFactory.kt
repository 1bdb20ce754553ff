/*
 * Each call returns a new, empty mutable list for Baidu polylines.
 */
package com.syvonix.mop.plugins.maps.map.baidu

import com.baidu.mapapi.map.Polyline

internal object PolylineListFactory : Function0<MutableList<Polyline>> {
    override fun invoke(): MutableList<Polyline> {
        return mutableListOf()
    }
}
