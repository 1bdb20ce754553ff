package com.syvonix.lib.applet.config

/**
 * An applet's own configuration, read from its package.
 */
class AppConfig(val appId: String) {

    /** The domains whose certificates are checked strictly. */
    var domains: List<String>? = null
}
