/*
 * Declares two parallel sets of entry points. invoke, publish and callback serve the applet's own
 * scripts, while their web-prefixed twins take the same arguments for web pages. The API call
 * comes in two forms: one answers later through callback by id, the other returns its JSON answer
 * directly. Every argument is declared nullable.
 */
package com.syvonix.lib.applet.interfaces

/**
 * The native side of a JS bridge (a service engine, a page or a worker web view): the calls its
 * scripts make (API calls with a callback id, sync calls, events published to pages, the same from
 * web pages), and the answers sent back into the scripts by callback id.
 */
interface IBridge {

    /** An API call [event] with JSON [params]; its result goes back through [callback] with [callbackId]. */
    fun invoke(event: String?, params: String?, callbackId: String?)

    /** A synchronous API call: its result (JSON text) is returned to the script. */
    fun invoke(event: String?, params: String?): String?

    /** An event for the pages whose view ids [viewIds] (a JSON array) names. */
    fun publish(event: String?, params: String?, viewIds: String?)

    /** Answers the script's call [callbackId] with [result] (a JS literal). */
    fun callback(callbackId: String?, result: String?)

    fun webInvoke(event: String?, params: String?, callbackId: String?)

    fun webPublish(event: String?, params: String?, viewIds: String?)

    fun webCallback(callbackId: String?, result: String?)
}
