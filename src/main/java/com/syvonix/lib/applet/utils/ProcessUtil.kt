/*
 * Looks up a process name by scanning the activity manager's running app processes for the pid; a
 * missing service or list gives null.
 */
package com.syvonix.lib.applet.utils

import android.app.ActivityManager
import android.content.Context

/**
 * Process look-ups through the activity manager.
 */
object ProcessUtil {

    /**
     * The name of the running process with [pid], or null when no such process runs.
     */
    @JvmStatic
    fun getProcessName(context: Context, pid: Int): String? {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
        return am.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName
    }
}
