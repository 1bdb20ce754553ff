/*
 * A hostname verifier that hands every check to HttpsURLConnection's default verifier, so it
 * accepts exactly the hosts the platform default accepts.
 */
package com.syvonix.lib.applet.modules.ext

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

object TrustAllHostnameVerifier : HostnameVerifier {
    override fun verify(s: String?, sslSession: SSLSession?): Boolean {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession)
    }
}
