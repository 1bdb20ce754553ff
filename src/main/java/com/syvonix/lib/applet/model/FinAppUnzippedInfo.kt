package com.syvonix.lib.applet.model

/**
 * The record left in an applet's unpacked folder of which build it holds and whether it was laid
 * out as subpackages; a sync compares it with the applet to be run to decide whether to unpack again.
 */
data class FinAppUnzippedInfo(
    val appId: String? = null,
    val appType: String? = null,
    val appVersion: String? = null,
    val appMd5: String? = null,
    val appFtpkgSha256: String? = null,
    val isSubpackagesLoad: Boolean = false
)
