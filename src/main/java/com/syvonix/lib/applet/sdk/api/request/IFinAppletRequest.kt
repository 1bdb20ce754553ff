/*
 * Common base of the start requests: the two screen options every request shares, the enums for a
 * record's request type and the relaunch policy, and a factory for a local-interface request.
 */
package com.syvonix.lib.applet.sdk.api.request

/**
 * A request to start an applet (FinAppManager.startApplet): from a store server, a local package,
 * a QR code or encrypted start information, and how its screen opens.
 */
abstract class IFinAppletRequest {

    /** True reuses one task for the applet's screens. */
    var isSingleTask: Boolean = false

    /** True runs the applet in a process of its own. */
    var isSingleProcess: Boolean = false

    /**
     * How an applet record was asked for; its name is kept as the record's requestType.
     */
    enum class Type {
        LOCAL_INTERFACE
    }

    /**
     * Whether a start of an applet that is already running reloads its page (reLaunch): when the
     * start brings parameters, only when they differ from the running ones, always, or never.
     */
    enum class ReLaunchMode {
        PARAMS_EXIST,
        ONLY_PARAMS_DIFF,
        ALWAYS,
        NEVER
    }

    companion object {

        /** A request for applet [appId] whose information the host's own interface supplies. */
        @JvmStatic
        fun fromLocalInterface(apiServer: String, appId: String): LocalInterfaceFinAppletRequest =
            LocalInterfaceFinAppletRequest().also {
                // Only the server and id are set; appType, extraData and startParams stay null.
                it.apiServer = apiServer
                it.appId = appId
            }
    }
}
