package com.syvonix.lib.applet.modules.common

import android.content.Context

/**
 * The permission that guards the SDK's broadcasts between the app's processes, declared by the
 * app's manifest with signature protection: "<package>.permission.APPLET_BROADCAST".
 */
fun Context.broadcastPermission(): String = "$packageName.permission.APPLET_BROADCAST"

/** The permission that guards [context]'s SDK broadcasts (see [Context.broadcastPermission]). */
@JvmName("broadcastPermissionOf")
fun broadcastPermission(context: Context): String = context.broadcastPermission()
