package com.syvonix.lib.applet.rest.model

/**
 * The store's licence for this SDK key, sealed by the maker: only the crypto core with the maker's
 * key can open [cipherText].
 */
data class LicenseConfigCipherText(
    val cipherText: String? = null
)
