/*
 * Turns OkHttp headers into the ResponseInfo that a request answers with. toMultimap first groups
 * the values under each name, then parse flattens each group into one JSON header entry and
 * collects the Set-Cookie values separately. Callers must run toMultimap before parse.
 */
package com.syvonix.lib.applet.api.download

import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads a response's headers as the applet is told them: each header once (repeated values
 * joined by ","), and the cookies it sets ("Set-Cookie") as a list.
 */
internal object HeaderParser {

    /** [headers] by name, each with all its values in order (a name may come more than once). */
    fun toMultimap(headers: Headers): Map<String, List<String>> {
        // A LinkedHashMap keeps names in first-seen order; names are grouped exactly as Headers
        // spells them, so differently cased names stay apart.
        val map = LinkedHashMap<String, MutableList<String>>()
        for (i in 0 until headers.size()) {
            map.getOrPut(headers.name(i)) { mutableListOf() }.add(headers.value(i))
        }
        return map
    }

    /** The header object and the cookies of the response whose headers are [headers]. */
    fun parse(headers: Map<String, List<String>>): ResponseInfo {
        val header = JSONObject()
        val cookies = JSONArray()
        headers.forEach { (name, values) ->
            header.put(name, values.joinToString(","))
            // The match ignores case. For example, "Set-Cookie: a=1" and "Set-Cookie: b=2" give a
            // header entry of "a=1,b=2" and a cookies array of ["a=1","b=2"].
            if (name.equals("Set-Cookie", true)) {
                values.forEach { cookies.put(it) }
            }
        }
        return ResponseInfo(cookies, header)
    }
}
