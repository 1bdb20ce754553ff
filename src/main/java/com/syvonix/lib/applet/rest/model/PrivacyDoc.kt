package com.syvonix.lib.applet.rest.model

/**
 * An applet's privacy document as the store server returns it.
 */
data class PrivacyDoc(val htmlStr: String? = null)
