package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig

/**
 * The applet running in a FinAppHomeActivity; for now it gives only the host's config.
 */
class FinAppletContainer {

    val finAppConfig: FinAppConfig
        get() = FinAppEnv.finAppConfig
}
