package com.syvonix.lib.applet.db.entity

/**
 * One request cache entry that an applet saved under [cacheId]: its [data], the rule [ruleId] it
 * was cached by, when it was made ([createTime]) and how long it stays fresh ([maxAge]), both in
 * milliseconds.
 */
data class RequestCache(
    val cacheId: String,
    val createTime: Long,
    val maxAge: Long,
    val data: String,
    val ruleId: String
)
