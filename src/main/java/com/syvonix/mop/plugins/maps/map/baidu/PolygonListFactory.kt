/*
 * Each call returns a new, empty mutable list for Baidu polygons.
 */
package com.syvonix.mop.plugins.maps.map.baidu

import com.baidu.mapapi.map.Polygon

internal object PolygonListFactory : Function0<MutableList<Polygon>> {
    override fun invoke(): MutableList<Polygon> {
        return mutableListOf()
    }
}
