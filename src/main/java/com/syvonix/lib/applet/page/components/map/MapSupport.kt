/*
 * Answers two checks for map rendering: one asks the X5 SDK whether its environment is
 * initialized, and the other looks up the maps plug-in class by name.
 */
package com.syvonix.lib.applet.page.components.map

import com.tencent.smtt.sdk.QbSdk

/**
 * Whether the pages can show a map in their own layer: through the X5 core's map element, or
 * through the map controller that the maps plug-in provides.
 */
object MapSupport {

    private const val MAP_PLUGIN = "com.syvonix.mop.plugins.maps.apis.map.MapPlugin"

    /** True when the X5 core is set up, which renders the page's map element. */
    fun isMapSupportedByX5(): Boolean = QbSdk.getIsInitX5Environment()

    /** True when the maps plug-in is part of the app. */
    fun getMapControllerValue(): Boolean = try {
        // The class is loaded without being initialized (false), and any Throwable, a missing
        // class included, reads as absent.
        Class.forName(MAP_PLUGIN, false, MapSupport::class.java.classLoader)
        true
    } catch (e: Throwable) {
        false
    }
}
