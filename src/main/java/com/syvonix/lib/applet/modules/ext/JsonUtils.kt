/*
 * Converts org.json values: an array to a list of strings, and JSON array text to an IntArray.
 * Both give empty results instead of failing.
 */
package com.syvonix.lib.applet.modules.ext

import org.json.JSONArray
import org.json.JSONObject

/**
 * A JSON array's items as strings (each item's text form); null items are left out.
 */
fun JSONArray?.jsonArrayToList(): List<String> {
    if (this == null) return emptyList()
    // isNull also matches JSON null, so such items are skipped and the list can be shorter than
    // the array.
    return (0 until length()).mapNotNull { i -> if (isNull(i)) null else opt(i)?.toString() }
}

/**
 * A JSON array of numbers (as "[1,2]") as ints; null, blank or unreadable text gives an empty array.
 */
fun String?.parseToIntArray(): IntArray {
    if (isNullOrBlank()) return IntArray(0)
    return try {
        val array = JSONArray(this)
        // optInt gives 0 for an item that is not a number, so "[1,\"a\",3]" gives [1, 0, 3].
        IntArray(array.length()) { array.optInt(it) }
    } catch (e: Exception) {
        IntArray(0)
    }
}

/** True when the object has no keys. */
fun JSONObject.isJsonObjectEmpty(): Boolean = length() == 0
