/*
 * Loads an ILocalInterfaceAppletHandler by reflection from a class name and keeps the first
 * instance it creates for all later calls.
 */
package com.syvonix.lib.applet.convert

import com.syvonix.lib.applet.sdk.api.ILocalInterfaceAppletHandler

object LocalAppletHandlerLoader {

    private var cachedHandler: ILocalInterfaceAppletHandler? = null

    fun loadHandler(className: String): ILocalInterfaceAppletHandler? {
        if (cachedHandler == null) {
            cachedHandler = try {
                // The class needs a public no-argument constructor. A failed load or cast leaves
                // the cache null, so the next call tries again.
                Class.forName(className).newInstance() as ILocalInterfaceAppletHandler
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
        return cachedHandler
    }


}
