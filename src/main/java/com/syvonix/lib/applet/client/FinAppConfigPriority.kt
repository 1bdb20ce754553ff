/*
 * A two-way switch read by settings such as screenShotPriority, where GLOBAL is the default.
 */
package com.syvonix.lib.applet.client

/**
 * Which setting decides where the host's config and an applet's own files both have one: the
 * host's ([GLOBAL]) or the applet's ([APPLET_FILE]).
 */
enum class FinAppConfigPriority {
    GLOBAL,
    APPLET_FILE
}
