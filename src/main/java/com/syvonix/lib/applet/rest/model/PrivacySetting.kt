package com.syvonix.lib.applet.rest.model

/**
 * An applet's privacy setting as the store server returns it.
 */
data class PrivacySetting(val appId: String? = null)
