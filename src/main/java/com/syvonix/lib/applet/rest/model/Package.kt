package com.syvonix.lib.applet.rest.model

/**
 * One package of a split applet as the store server lists it: the main package has root "." or
 * the name "__APP__", subpackages their own root.
 */
data class Package(
    var name: String? = null,
    var root: String? = null,
    var filename: String? = null,
    var fileUrl: String? = null,
    var fileMd5: String? = null,
    var independent: Boolean = false,
    var pages: List<String>? = null,
    var ftpkgUrl: String? = null,
    var ftpkgSha256: String? = null
)
