package com.syvonix.lib.applet.model

/** The native view to take off a page (hideNativeView). */
class HideNativeViewParams(val nativeViewId: String)
