package com.syvonix.lib.applet.rest.model

/**
 * Body of the build-info request: the applet's code id on a store server and the type of release
 * asked for.
 */
data class AppletInfoReq(val apiServer: String, val codeId: String, val appType: String?)
