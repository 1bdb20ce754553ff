/*
 * Decides whether an HTTPS connection's host name is accepted by checking a preset certificate for
 * that host, taken from the context's domain certificate checker, before handing off to the
 * platform's default hostname verifier. verify reads the peer chain, looks up and parses the
 * preset, then runs checkCertificate. Strong verification, set per host by the context, turns a
 * missing, expired or mismatched preset into a rejection. The optional callback is told about
 * rejections decided here and about expired presets.
 */
package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.main.FinAppContext

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import javax.security.cert.X509Certificate

class AppContextInterceptor(private val context: FinAppContext, private val callback: VerifyCallback? = null) : HostnameVerifier {

    private fun isStrongVerify(host: String?): Boolean {
        return context.isStrongVerify(host)
    }

    private fun verifyByDefault(hostname: String?, session: SSLSession?): Boolean {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
    }

    override fun verify(hostname: String?, session: SSLSession?): Boolean {
        var domainCrt: DomainCrt? = null
        // peerCertificateChain throws SSLPeerUnverifiedException when the peer was not verified,
        // and that case is handled the same as having no chain.
        val certificates: Array<X509Certificate>? = try {
            session?.peerCertificateChain
        } catch (e: SSLPeerUnverifiedException) {
            e.printStackTrace()
            null
        }
        //未获取到证书链时使用系统默认校验
        if (certificates == null || certificates.isEmpty()) {
            return verifyByDefault(hostname, session)
        }

        val domainCrtChecker = context.domainCrtChecker
        if (domainCrtChecker != null) {
            domainCrt = domainCrtChecker.getDomainCrt(hostname)
        }
        val isStrongVerify = isStrongVerify(hostname)
        // When no preset exists for the host, strong mode rejects outright; otherwise only the
        // default verifier decides.
        if (domainCrt == null) {
            return if (isStrongVerify) {
                callback?.onFailure()
                false
            } else {
                verifyByDefault(hostname, session)
            }
        }
        val crt = domainCrt.toX509Certificate()
        // A preset that cannot be parsed is rejected whether or not strong mode is on.
        if (crt == null) {
            callback?.onFailure()
            return false
        }
        // Three outcomes: false rejects; true still passes through the default verifier; null
        // means the host name matched the preset, so the preset must also match at least one
        // certificate in the live chain.
        val certCheckResult = domainCrt.checkCertificate(hostname, crt, isStrongVerify)
        if (certCheckResult == null) {
            //无证书校验失败则校验本地预置证书和当前连接证书簇是否匹配。兜底方案
            val patchCertCheckResult = certificates.any { certificate ->
                CertificateUtils.isMatch(crt, certificate)
            }
            if (!patchCertCheckResult) {
                callback?.onFailure()
            }
            return patchCertCheckResult
        }
        if (certCheckResult) {
            return verifyByDefault(hostname, session)
        }
        return certCheckResult
    }

    private fun DomainCrt.toX509Certificate(): java.security.cert.X509Certificate? {
        val domainCrtChecker = context.domainCrtChecker
        return CertificateUtils.parseCertificate(domainCrtChecker?.getCertificateContent(this))
    }

    /**
     * Expiry is checked first: an expired preset returns false in strong mode and true otherwise,
     * reporting onExpired either way. If it has not expired, it returns false when OkHttp's
     * hostname verifier rejects the host for the preset, and null when it accepts.
     */
    private fun DomainCrt.checkCertificate(hostname: String?, x509Certificate: java.security.cert.X509Certificate, strongVerify: Boolean): Boolean? {
        if (this.expired) {
            if (strongVerify) {
                callback?.onExpired()
                return false
            }
            callback?.onExpired()
            return true
        }

        //密钥匹配后则合法，否则非法
        if (!okhttp3.internal.tls.OkHostnameVerifier.INSTANCE.verify(hostname, x509Certificate)) {
            callback?.onFailure()
            return false
        }
        return null
    }

    /**
     * Receives notifications from the checks above; both methods may be called on the TLS
     * handshake thread.
     */
    interface VerifyCallback {
        fun onFailure()

        fun onExpired()
    }
}
