package com.syvonix.lib.applet.model

/**
 * The record kept beside a stream-loaded (ftpkg) subpackage of which build of the applet and of
 * the package it holds.
 */
data class FinAppStreamLoadUnzippedInfo(
    val appId: String? = null,
    val packageName: String? = null,
    val appType: String? = null,
    val appVersion: String? = null,
    val packageMd5: String? = null,
    val packageFtpkgSha256: String? = null,
    val isSubpackagesLoad: Boolean = false
)
