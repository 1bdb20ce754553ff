package com.syvonix.lib.applet.sdk.model

/**
 * The applets a search found, as the store server lists them, with the total count.
 */
data class SearchAppletResponse(val total: Int = 0, val list: List<Map<String, Any?>>? = null)
