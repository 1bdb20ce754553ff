/*
 * Reports whether the class is present without creating any object of it.
 */
package com.syvonix.mop.plugins.maps.location

/** Tells whether a map provider's location SDK is on the class path, by loading its core class. */
object LocationChecker {

    fun isBaiduLocationSdkAvailable(): Boolean {
        return try {
            Class.forName("com.baidu.location.LocationClient")
            true
        } catch (ignored: ClassNotFoundException) {
            // Only ClassNotFoundException gives false; other load errors are not caught here.
            false
        }
    }
}
