/*
 * Only ever turns logging on, never off, so for a non-debug host the switch keeps whatever value
 * was set before.
 */
package com.syvonix.lib.applet.modules.log_delegate

import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.modules.log.FLog

/**
 * Applies the host's log switch to the applet process: a host in debug mode always logs; otherwise
 * logging stays as the process set it.
 */
object LogConfigurator {

    fun configure(config: FinAppConfig) {
        if (config.isDebugMode) {
            FLog.enableLog = true
        }
    }
}
