package com.syvonix.lib.applet.rest.model

/**
 * The code archive of one applet release: its file, the base library version it was built for,
 * its MD5 and download URL, its packages and their load config, and the ftpkg form of the archive.
 */
data class SourceFile(
    val name: String? = null,
    val basicPackVer: String? = null,
    val fileMd5: String? = null,
    val url: String? = null,
    val packages: List<Package>? = null,
    val packageConfig: PackageConfig? = null,
    val ftpkgUrl: String? = null,
    val ftpkgSha256: String? = null
)
