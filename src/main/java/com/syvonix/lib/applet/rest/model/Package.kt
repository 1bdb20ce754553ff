package com.syvonix.lib.applet.rest.model

/**
 * One package of a split applet as the store server lists it: the main package has root "." or
 * the name "__APP__", subpackages their own root.
 */
data class Package(
    var fileMd5: String? = null,
    var fileUrl: String? = null,
    var filename: String? = null,
    var ftpkgUrl: String? = null,
    var ftpkgSha256: String? = null,
    var independent: Boolean = false,
    var name: String? = null,
    var pages: List<String>? = null,
    var root: String? = null
) {
    /** The unzip password of the package's archive, when a local-interface handler supplied one. */
    var password: String? = null
}
