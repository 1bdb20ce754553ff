package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.net.cookie.AppletTaskHandler

/**
 * The per-applet task handlers (each applet's cookie jar), keyed by appId: the shared map that
 * the HTTP clients fill.
 */
fun appletTaskHandlers(): Map<String, AppletTaskHandler> = cookieJarMap
