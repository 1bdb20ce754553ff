package com.syvonix.lib.applet.modules.common

import com.google.gson.Gson

/**
 * The SDK's shared Gson instance.
 */
val gSon = Gson()

/** The shared [gSon], for callers that read it through a function. */
@JvmName("sharedGson")
fun getGSon(): Gson = gSon
