package com.syvonix.lib.applet.model

/** An event of a native view ([nativeViewId]) for the page's scripts: its name and [detail]. */
class NativeViewEvent(val eventName: String, val nativeViewId: String, val detail: Map<String, Any?>)
