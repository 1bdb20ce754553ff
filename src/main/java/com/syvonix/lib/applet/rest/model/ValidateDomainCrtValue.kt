package com.syvonix.lib.applet.rest.model

/**
 * What the app holds of one domain's certificate when it asks the store for changes: the MD5 of
 * the certificate and whether it has expired.
 */
data class ValidateDomainCrtValue(val md5: String, val expired: Boolean)
