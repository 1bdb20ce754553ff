package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.main.FinAppHomeActivity

/** One object per applet screen, kept in a cache by the screen's applet id. */
object InstanceCache {

    /** [cache]'s object for [activity]'s applet, made by [creator] the first time. */
    fun <T> getInstance(activity: FinAppHomeActivity, cache: MutableMap<String, T>, creator: (FinAppHomeActivity) -> T): T =
        synchronized(cache) { cache.getOrPut(activity.getAppId()) { creator(activity) } }
}
