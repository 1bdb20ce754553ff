/*
 * Wraps one lazily built client for an applet, so enqueue and newCall share its connection pool
 * and settings. A companion helper flattens a JSON object into an ordered map of strings.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.net.FinHttpManagerClientDefault
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The HTTP client an applet's requests go through.
 */
class OkHttpHelper {

    /** The applet's client (FinHttpManagerClientDefault's), made on first use; calls derive theirs from it. */
    val okHttpClient: OkHttpClient by lazy { FinHttpManagerClientDefault() }

    /** Sends [request] on the applet's client; [callback] gets the response or the failure. */
    fun enqueue(request: Request, callback: Callback) = okHttpClient.newCall(request).enqueue(callback)
    /** A call of [request] on the applet's client. */
    fun newCall(request: Request): Call = okHttpClient.newCall(request)

    companion object {
        /** The members of [json] as text (each value's text form); a null object gives an empty map. */
        @JvmStatic
        fun jsonToMap(json: JSONObject?): Map<String, String> {
            // LinkedHashMap keeps the JSON object's key iteration order.
            val map = LinkedHashMap<String, String>()
            // Nested objects and arrays become their JSON text, and a JSON null value becomes the
            // text "null".
            json?.keys()?.forEach { key -> map[key] = json.opt(key)?.toString().orEmpty() }
            return map
        }
    }
}
