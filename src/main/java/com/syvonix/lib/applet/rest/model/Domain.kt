package com.syvonix.lib.applet.rest.model

/**
 * A list of domains, as one side (allowed or refused) of an applet's runtime domain rules.
 */
data class Domain(
    val domains: List<String>? = null
)
