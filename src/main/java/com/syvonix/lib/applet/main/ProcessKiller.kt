/*
 * Runnable singleton that kills the current process when run.
 */
package com.syvonix.lib.applet.main

import android.os.Process

internal object ProcessKiller : Runnable {
    override fun run() {
        Process.killProcess(Process.myPid())
    }
}
