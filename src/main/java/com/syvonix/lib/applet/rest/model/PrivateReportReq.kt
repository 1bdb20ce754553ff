package com.syvonix.lib.applet.rest.model

/**
 * Body of a private data report sent to the APM server.
 */
data class PrivateReportReq(val appId: String? = null)
