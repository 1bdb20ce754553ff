/*
 * Reaches optional location plugin classes only through reflection, so this code compiles and runs
 * without them. Two probes report whether a plugin is present. One checks that the modules
 * LocationClient class can be loaded; the other asks the maps LocationUtils class whether a client
 * is usable. The two factory methods then build an ILocationClient. One calls the static
 * LocationUtils factory; the other calls the LocationClient constructor directly. Both pass the
 * same six arguments in the same order.
 */
package com.syvonix.lib.applet.api.location

import android.content.Context
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.ILocationClient
import com.syvonix.lib.applet.sdk.location.LocationCallback

// Loads location clients from optional plugin modules via reflection
object LocationClientLoader {

    /**
     * This only tests that the class can be loaded. It says nothing about whether its constructor
     * matches or whether a client can actually run.
     */
    fun isLocationClientAvailable(): Boolean {
        return try {
            Class.forName("com.syvonix.mop.plugins.modules.location.LocationClient")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    fun createLocationClient(context: Context, isStart: Boolean, isFilter: Boolean,
                             isOnceLocation: Boolean, coordType: CoordType?,
                             callback: LocationCallback): ILocationClient {
        val clazz = Class.forName("com.syvonix.mop.plugins.maps.location.LocationUtils")
        // Boolean::class.java is the primitive boolean type, so the plugin method must declare
        // primitive boolean parameters. A mismatch throws NoSuchMethodException. That exception,
        // like a missing class, propagates to the caller because nothing is caught here.
        val method = clazz.getDeclaredMethod("createLocationClient", Context::class.java,
                Boolean::class.java, Boolean::class.java, Boolean::class.java,
                CoordType::class.java, LocationCallback::class.java)
        // The receiver argument is null because the method is looked up and invoked as a static.
        return method.invoke(null, context, isStart, isFilter, isOnceLocation,
                coordType, callback) as ILocationClient
    }

    fun newLocationClient(context: Context, isStart: Boolean, isFilter: Boolean,
                          isOnceLocation: Boolean, coordType: CoordType?,
                          callback: LocationCallback): ILocationClient {
        val clazz = Class.forName("com.syvonix.mop.plugins.modules.location.LocationClient")
        val constructor = clazz.getDeclaredConstructor(Context::class.java,
                Boolean::class.java, Boolean::class.java, Boolean::class.java,
                CoordType::class.java, LocationCallback::class.java)
        return constructor.newInstance(context, isStart, isFilter, isOnceLocation,
                coordType, callback) as ILocationClient
    }

    fun hasLocationClientCanUse(context: Context): Boolean {
        try {
            val clazz = Class.forName("com.syvonix.mop.plugins.maps.location.LocationUtils")
            val method = clazz.getDeclaredMethod("hasLocationClientCanUse", Context::class.java)
            // The Boolean cast requires the plugin method to return a boolean.
            return method.invoke(null, context) as Boolean
        } catch (e: ClassNotFoundException) {
        } catch (e: NoSuchMethodException) {
        }
        // False is returned only when the class or the method is missing. Exceptions thrown while
        // invoking the method propagate.
        return false
    }
}
