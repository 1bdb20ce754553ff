package com.syvonix.lib.applet.network.cert

import com.syvonix.lib.applet.db.entity.DomainCrt

/**
 * Checks a server's certificate against the applet's stored domain certificates.
 */
class DomainCrtChecker(private val domainCrts: Collection<DomainCrt>) {

    /** The certificate stored for exactly this host, or null. */
    fun getDomainCrt(hostname: String?): DomainCrt? = domainCrts.firstOrNull { it.domain == hostname }

    /** The certificate's PEM (or bare base64) text. */
    fun getCertificateContent(domainCrt: DomainCrt): String = domainCrt.crt
}
