package com.syvonix.lib.applet.rest.model

/**
 * The base library (framework) the store server offers: its version and sequence, where to fetch
 * it and the digests that check the download.
 */
data class FrameworkInfo(
    var version: String = "",
    var sequence: Int = 0,
    var downUrl: String? = null,
    var downMd5: String? = null,
    var ftpkgUrl: String? = null,
    var ftpkgSha256: String? = null
)
