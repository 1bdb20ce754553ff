package com.syvonix.lib.applet.main

import com.syvonix.lib.applet.client.FinAppConfig

/**
 * What the applet process knows of the SDK: the host's config, handed over when an applet screen
 * starts.
 */
object FinAppEnv {

    lateinit var finAppConfig: FinAppConfig
}
