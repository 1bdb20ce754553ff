package com.syvonix.lib.applet.modules.ext

import com.google.gson.JsonElement

/**
 * True for a missing value, JSON null, an empty object or array, or an empty string.
 */
fun JsonElement?.isJsonElementEmpty(): Boolean = when {
    this == null || isJsonNull -> true
    isJsonObject -> asJsonObject.size() == 0
    isJsonArray -> asJsonArray.size() == 0
    else -> asString.isEmpty()
}

/** True for a JSON object with no key. */
fun org.json.JSONObject.isJsonObjectEmpty(): Boolean = length() == 0
