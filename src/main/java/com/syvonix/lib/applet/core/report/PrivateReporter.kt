package com.syvonix.lib.applet.core.report

import android.app.Application
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.AppletStore

/**
 * The private (self-hosted) APM reporting of one store. [start] is called while the store is
 * still being built, so nothing here reads the store before it is used.
 */
class PrivateReporter(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val store: AppletStore
) {
    @Volatile
    var isStarted: Boolean = false
        private set

    fun start() {
        isStarted = true
        FLog.d("PrivateReporter", "private reporting started for ${application.packageName}")
    }
}
