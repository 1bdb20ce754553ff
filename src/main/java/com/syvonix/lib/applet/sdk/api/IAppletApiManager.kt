/*
 * Gives the host control of running applets: it registers one handler for calls forwarded from
 * applet processes, and that handler answers each call through its own callback.
 */
package com.syvonix.lib.applet.sdk.api

/**
 * The host's handle on running applets.
 */
interface IAppletApiManager {

    /**
     * Answers the calls that an applet process forwards to the host.
     */
    fun setAppletProcessCallHandler(handler: AppletProcessCallHandler?)

    /** The id of the applet in front, or null when none runs. */
    fun getCurrentAppletId(): String?

    /** Brings the screen of the applet [appId] to the front. */
    fun moveTaskToFront(appId: String)

    /**
     * A fun interface, so Kotlin callers can pass a lambda.
     */
    fun interface AppletProcessCallHandler {
        // callback may be null, so answers must be null-checked.
        fun onAppletProcessCall(apiName: String, apiParams: String?, callback: AppletProcessCallback?)
    }

    /**
     * The host's answer to one forwarded call.
     */
    interface AppletProcessCallback {
        fun onSuccess(result: String?)

        fun onFailure(code: Int, error: String?)
    }
}
