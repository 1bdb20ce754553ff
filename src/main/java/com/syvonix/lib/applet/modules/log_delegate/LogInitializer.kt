/*
 * Thin entry point that passes the host config to logFinSdkInit, so the applet process logs its
 * SDK setup when it starts.
 */
package com.syvonix.lib.applet.modules.log_delegate

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.log.logFinSdkInit

/**
 * Starts the applet process's log with the host's SDK config, as the host process logged it at
 * its own start.
 */
object LogInitializer {

    fun initialize(config: FinAppConfig) {
        logFinSdkInit(config)
    }
}
