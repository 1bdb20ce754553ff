/*
 * Shared function object that returns a new, empty mutable list of polylines on every call.
 */
package com.syvonix.mop.plugins.maps.map.tencent

import com.tencent.tencentmap.mapsdk.maps.model.Polyline

internal class PolylineListProvider private constructor() : () -> MutableList<Polyline> {
    override fun invoke(): MutableList<Polyline> = mutableListOf()

    companion object {
        val INSTANCE: PolylineListProvider = PolylineListProvider()
    }
}
