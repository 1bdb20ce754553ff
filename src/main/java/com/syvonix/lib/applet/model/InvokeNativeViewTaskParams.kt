package com.syvonix.lib.applet.model

import com.google.gson.JsonObject

/** A task for a native view ([nativeViewId]): its name ([eventName], e.g. "play") and its [data]. */
class InvokeNativeViewTaskParams(
    val nativeViewId: String,
    val eventName: String? = null,
    val data: JsonObject? = null
)
