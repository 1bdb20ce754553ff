/*
 * Extensions for building OkHttp clients and requests: optional logging, TLS 1.2 setup on devices
 * below Lollipop, a trust manager from the default trust store, cookie jars per applet and common
 * SDK headers. Cookie jars are kept in a process-wide map keyed by appId, so all clients built for
 * one applet share a single jar. Each builder extension returns the same builder, so the calls can
 * be chained.
 */
package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.net.Tls12SocketFactory
import com.syvonix.lib.applet.net.cookie.AppletCookieJar
import com.syvonix.lib.applet.net.cookie.AppletTaskHandler
import com.syvonix.lib.applet.net.cookie.cache.CookieCache
import com.syvonix.lib.applet.rest.cookiejar.persistence.AppletCookiePersistence
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Created on first use, kept in insertion order, and never cleared in this file.
 */
val cookieJarMap: MutableMap<String, AppletTaskHandler> by lazy { LinkedHashMap<String, AppletTaskHandler>() }

fun OkHttpClient.Builder.addHttpLoggingInterceptor(
    shouldLog: Boolean,
    level: HttpLoggingInterceptor.Level = HttpLoggingInterceptor.Level.BODY
): OkHttpClient.Builder {
    if (shouldLog) {
        // As a network interceptor it logs each request as actually sent. At BODY level full
        // bodies are logged.
        addNetworkInterceptor(HttpLoggingInterceptor().setLevel(level))
    }
    return this
}

fun OkHttpClient.Builder.sslSocketCompat(): OkHttpClient.Builder {
    // On API 21 and above the builder is left unchanged.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        // Android 5.0+ (API level21) 默认支持
    } else {
        try {
            val sslContext = SSLContext.getInstance(
                "TLSv1.2"
            )
            sslContext.init(null, null, null)
            sslSocketFactory(Tls12SocketFactory())
            // Connection specs are tried in order: a TLS 1.2-only modern spec, then compatible
            // TLS, then cleartext. Any exception is printed and the builder is returned without
            // these settings.
            connectionSpecs(
                arrayListOf(
                    ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build(),
                    ConnectionSpec.COMPATIBLE_TLS,
                    ConnectionSpec.CLEARTEXT
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
    return this
}

fun OkHttpClient.Builder.ignoreCertAuth(): OkHttpClient.Builder {
    try {
        // Passing a null KeyStore loads the platform default trust store. The first
        // X509TrustManager and a socket factory built on it are installed. Security exceptions are
        // rethrown unchecked, and a missing X509 manager makes first() throw.
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(null as KeyStore?)
        val trustManager = trustManagerFactory.trustManagers.filterIsInstance<X509TrustManager>().first()
        val sslContext = SSLContext.getInstance("SSL")
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
        val socketFactory = sslContext.socketFactory
        sslSocketFactory(socketFactory, trustManager)
    } catch (e: GeneralSecurityException) {
        throw RuntimeException(e)
    }
    return this
}

/**
 * Synchronized so that concurrent callers for the same appId get one shared jar. On a cache miss,
 * the jar is built with an in-memory CookieCache and persistence bound to that applet's activity.
 */
@Synchronized
private fun getCookieJar(appId: String): AppletTaskHandler {
    var cookieJar = cookieJarMap[appId]
    if (cookieJar == null) {
        cookieJar = AppletCookieJar(
            appId,
            CookieCache(),
            AppletCookiePersistence(FinAppEnv.getAppletActivity(appId))
        )
        cookieJarMap[appId] = cookieJar
    }
    return cookieJar
}

fun OkHttpClient.Builder.setCookieJar(appContext: FinAppContext): OkHttpClient.Builder {
    val appId = appContext.appId
    FLog.i("OkHttp", "setCookieJar appId:$appId")
    // With a null appId the builder keeps whatever cookie jar it already has, and only an error is
    // logged.
    if (appId != null) {
        cookieJar(getCookieJar(appId))
    } else {
        FLog.e("OkHttp", "appId should not be null!")
    }
    return this
}

fun Request.Builder.addNonBlankHeader(
    name: String,
    value: String?
): Request.Builder {
    return if (value.isNullOrBlank()) this else addHeader(name, value)
}

fun Request.Builder.addCommonHeaders(
    sdkKey: String? = null,
    sign: String? = null,
    encryptionType: String? = null
): Request.Builder {
    // A null sdkKey is sent as an empty value, and the encryption type defaults to "MD5".
    // "Connection: close" turns off keep-alive for these requests, and the fingerprint header is
    // sent only when sign is non-blank. Since addHeader appends, calling this twice duplicates the
    // headers.
    return this.addHeader("mop-sdk-key", sdkKey.nullToEmpty())
        .addHeader("mop-sdk-version", "android_2.43.9")
        .addHeader("mop-encryption-type", encryptionType ?: "MD5")
        .addHeader("Connection", "close")
        .addNonBlankHeader("mop-sdk-fingerprint", sign)
}
