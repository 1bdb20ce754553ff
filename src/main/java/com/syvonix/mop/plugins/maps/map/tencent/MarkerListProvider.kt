/*
 * Shared function object that returns a new, empty mutable list of markers on every call.
 */
package com.syvonix.mop.plugins.maps.map.tencent

import com.tencent.tencentmap.mapsdk.maps.model.Marker

internal class MarkerListProvider private constructor() : () -> MutableList<Marker> {
    override fun invoke(): MutableList<Marker> = mutableListOf()

    companion object {
        val INSTANCE: MarkerListProvider = MarkerListProvider()
    }
}
