/*
 * Builds the plugin list for an activity: every call creates new instances of five plugins, each
 * bound to the given activity, in a fixed order.
 */
package com.syvonix.mop.plugins.impl

import android.app.Activity
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.plugins.apis.location.LocationPlugin
import com.syvonix.mop.plugins.apis.media.AudioRecordPlugin
import com.syvonix.mop.plugins.apis.media.RecordManagerPlugin
import com.syvonix.mop.plugins.maps.apis.map.MapPlugin
import com.syvonix.mop.plugins.sdk.api.IPluginManager

class PluginManagerImpl : IPluginManager {
    companion object {
        private const val TAG = "PluginManagerImpl"
    }

    override fun getPlugins(activity: Activity): List<IApi> {
        FLog.d(TAG, "getPlugins")
        return ArrayList<IApi>().apply {
            add(LocationPlugin(activity))
            add(AudioRecordPlugin(activity))
            add(RecordManagerPlugin(activity))
            // This is a second LocationPlugin class from the maps package, named in full because
            // the import already binds the simple name.
            add(com.syvonix.mop.plugins.maps.apis.location.LocationPlugin(activity))
            add(MapPlugin(activity))
        }
    }
}
