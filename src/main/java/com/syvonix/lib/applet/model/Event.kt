/*
 * Holds one script API call. @JvmOverloads lets Java callers leave out the callback id.
 */
package com.syvonix.lib.applet.model

/**
 * One API call from an applet's script: the API's [name], its JSON [params] and the script's
 * [callbackId] that the result is sent back with (none for a synchronous call).
 */
class Event @JvmOverloads constructor(
    val name: String?,
    val params: String?,
    val callbackId: String? = null
) {
    override fun toString() = "Event(name=$name, params=$params, callbackId=$callbackId)"
}
