package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.content.res.Configuration

/**
 * Same as orZero in Ext.kt, which is not compiled yet (it needs ContextKt.kt); remove this when
 * Ext.kt comes in.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Number> T?.orZero(): T = this ?: (0 as T)

/**
 * Same as createWithConfigurationRestore in ContextKt.kt, which is not compiled yet; remove this
 * when ContextKt.kt comes in. Runs creator, then puts back the configuration from before it ran.
 */
fun <T> Context.createWithConfigurationRestore(creator: (Context) -> T): T {
    val backup = Configuration(resources.configuration)
    val result: T = creator(this)
    resources.updateConfiguration(backup, null)
    return result
}

/**
 * Same as toastOnUiThread in ContextKt.kt, which is not compiled yet; remove this when ContextKt.kt
 * comes in. Shows [message] as a short toast on the main thread.
 */
fun Context.toastOnUiThread(message: CharSequence) {
    android.os.Handler(android.os.Looper.getMainLooper()).post {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show()
    }
}

/**
 * Same as getLocalResString in ContextKt.kt, which is not compiled yet; remove this when
 * ContextKt.kt comes in. The string [resId], or "" when the lookup fails.
 */
fun Context.getLocalResString(resId: Int): String =
    try {
        getString(resId)
    } catch (e: Exception) {
        ""
    }
