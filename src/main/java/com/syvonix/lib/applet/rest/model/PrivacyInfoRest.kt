package com.syvonix.lib.applet.rest.model

/**
 * An applet's privacy info as the store server returns it.
 */
data class PrivacyInfoRest(val appId: String? = null)
