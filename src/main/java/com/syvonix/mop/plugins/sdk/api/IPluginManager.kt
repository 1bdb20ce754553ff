/*
 * Declares one contract that returns a list of IApi objects for a given Activity.
 */
package com.syvonix.mop.plugins.sdk.api

import android.app.Activity
import com.syvonix.lib.applet.interfaces.IApi

interface IPluginManager {

    fun getPlugins(activity: Activity): List<IApi>
}
