/*
 * Shared function object that returns a new, empty mutable list of polygons on every call.
 */
package com.syvonix.mop.plugins.maps.map.tencent

import com.tencent.tencentmap.mapsdk.maps.model.Polygon

internal class PolygonListProvider private constructor() : () -> MutableList<Polygon> {
    override fun invoke(): MutableList<Polygon> = mutableListOf()

    companion object {
        val INSTANCE: PolygonListProvider = PolygonListProvider()
    }
}
