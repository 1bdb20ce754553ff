/*
 * Stores event times in an insertion-ordered map keyed by appId and event name, with the package
 * name between them for package events, and logs each one.
 */
package com.syvonix.lib.applet.main.event

import com.syvonix.lib.applet.modules.log.FLog

/**
 * Keeps the time of each load event of an applet, and of each of its packages, as the loader
 * records them.
 */
class FinAppletEventManager {

    private val events = LinkedHashMap<String, Long>()

    fun recordEvent(appId: String?, eventName: String, timeMillis: Long) {
        // A repeated key overwrites the earlier time, and a null appId becomes the text null in
        // the key.
        events["$appId:$eventName"] = timeMillis
        FLog.d(TAG, "$appId $eventName $timeMillis")
    }

    fun recordPackageEvent(appId: String?, packageName: String, eventName: String, timeMillis: Long) {
        events["$appId:$packageName:$eventName"] = timeMillis
        FLog.d(TAG, "$appId $packageName $eventName $timeMillis")
    }

    companion object {
        private const val TAG = "FinAppletEventManager"
    }
}
