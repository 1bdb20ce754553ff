/*
 * Turns stored certificate text into an X509Certificate and compares certificates by public key
 * rather than by the whole certificate.
 */
package com.syvonix.lib.applet.network

import android.util.Base64
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

/**
 * Reads stored certificates and compares them with the ones a server presents.
 */
object CertificateUtils {

    /** Parses PEM or bare base64 DER text; null or unreadable text gives null. */
    fun parseCertificate(content: String?): X509Certificate? {
        if (content.isNullOrBlank()) {
            return null
        }
        return try {
            // CertificateFactory reads PEM text directly; anything without a PEM header is taken
            // as base64 DER and decoded first.
            val bytes = if (content.contains("-----BEGIN")) {
                content.toByteArray()
            } else {
                Base64.decode(content, Base64.DEFAULT)
            }
            CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(bytes)) as X509Certificate
        } catch (e: Exception) {
            // Bad base64 and an unreadable certificate both end here and yield null.
            e.printStackTrace()
            null
        }
    }

    /** True when both certificates carry the same public key. */
    fun isMatch(stored: X509Certificate, presented: javax.security.cert.X509Certificate): Boolean {
        return try {
            // Only the encoded keys are compared, so a reissued certificate with the same key
            // still matches.
            stored.publicKey.encoded.contentEquals(presented.publicKey.encoded)
        } catch (e: Exception) {
            false
        }
    }
}
