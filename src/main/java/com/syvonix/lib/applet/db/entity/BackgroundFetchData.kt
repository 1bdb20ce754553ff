package com.syvonix.lib.applet.db.entity

/**
 * One background-fetch record of an applet for a user, keyed by [id]: the fetch type ("pre",
 * "periodic") with the data fetched, or "token" with the token the applet set; [timeStamp] is
 * when it was made.
 */
data class BackgroundFetchData(
    val id: String,
    val fetchedData: String? = null,
    val token: String? = null,
    val timeStamp: Long = System.currentTimeMillis()
) {
    /** The fetch type is the record's key. */
    val fetchType: String
        get() = id
}
