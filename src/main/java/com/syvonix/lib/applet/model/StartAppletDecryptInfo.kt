package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.client.FinAppInfo

/**
 * Which applet an encrypted start link names: the applet, its build (code id, sequence, type) and
 * the store server that holds it.
 */
data class StartAppletDecryptInfo(
    val appId: String? = null,
    val codeId: String? = null,
    val sequence: Int? = null,
    val type: String? = null,
    val apiServer: String? = null,
    val isFromManager: Boolean = false,
    /** The page and query the link opens the applet at. */
    @JvmField val startParams: FinAppInfo.StartParams? = null
)
