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
}
