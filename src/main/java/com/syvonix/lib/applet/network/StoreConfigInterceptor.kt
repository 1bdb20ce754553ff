/*
 * Rewrites each outgoing request using a store config that arrives as JSON in a private header. It
 * strips that header, adds the common headers (with the config's key, fingerprint and crypt type
 * when available), swaps the server part of the URL for the configured server, and always sets the
 * lang header.
 */
package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.ext.addCommonHeaders
import com.syvonix.lib.applet.utils.LocaleUtil

class StoreConfigInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val newBuilder = request.newBuilder()
        // Gson returns null for a null string, so a request without the header, or one whose JSON
        // fails to parse, gets the default common headers.
        val json = request.header("fin-applet-store-config-json")
        var finStoreConfig: FinStoreConfig? = null
        try {
            finStoreConfig = getGSon().fromJson(json, FinStoreConfig::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The config header is removed so it is never sent to the server.
        newBuilder.removeHeader("fin-applet-store-config-json")
        val builder = if (finStoreConfig == null) {
            newBuilder.addCommonHeaders()
        } else {
            val encodedPath = request.url().encodedPath()
            // APM data-report requests go to apmServer, and every other request goes to apiServer.
            val server = if (encodedPath.contains("runtime/data-report/apm/private")) {
                finStoreConfig.apmServer
            } else {
                finStoreConfig.apiServer
            }
            if (server.isNullOrEmpty()) {
                newBuilder.addCommonHeaders(
                    finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            } else {
                //将请求地址中接口路径之前的部分替换为配置的服务器地址
                val destPath = request.url().toString()
                val startIndex = destPath.substringBefore("/api/v1/mop/", destPath.substringBefore("/api/v2/mop/"))
                val newUrl: HttpUrl? = HttpUrl.parse(destPath.replace(startIndex, server, ignoreCase = false))
                newBuilder.addCommonHeaders(
                    finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
                // If the rewritten URL cannot be parsed, the request keeps its original URL.
                newUrl?.let {
                    newBuilder.url(newUrl)
                }
                newBuilder
            }
        }
        return chain.proceed(builder.header("lang", LocaleUtil.getLang()).build())
    }
}
