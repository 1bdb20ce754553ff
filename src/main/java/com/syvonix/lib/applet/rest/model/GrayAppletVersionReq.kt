package com.syvonix.lib.applet.rest.model

/**
 * Body of the gray-release request for one applet, with the host's gray rules.
 */
data class GrayAppletVersionReq(val appId: String, val exp: Exp)
