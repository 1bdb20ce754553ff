package com.syvonix.lib.applet.rest.model

/**
 * Body of the version-info request: one applet at one sequence, for one user.
 */
data class AppletInfoVersionReq(val appId: String, val sequence: Int, val userId: String?)
