/*
 * Checks whether the embedded canvas widget class is present on the context's class loader.
 */
package com.syvonix.lib.applet.canvas.compat

import android.content.Context

/**
 * What canvas the applet's pages can use on this screen: the new (native, same-layer) canvas only
 * when the SDK's embedded canvas widget is part of the build.
 */
class CanvasCompat private constructor(private val context: Context) {

    fun isNewCanvasSupported(): Boolean = try {
        // Passing false skips class initialisation; any Throwable, not only
        // ClassNotFoundException, means unsupported.
        Class.forName(EMBEDDED_CANVAS_WIDGET, false, context.classLoader)
        true
    } catch (e: Throwable) {
        false
    }

    companion object {
        private const val EMBEDDED_CANVAS_WIDGET = "com.syvonix.lib.applet.page.embedded.canvas.EmbeddedCanvasWidget"

        /**
         * A new instance each time, so the check runs again on every call.
         */
        fun of(context: Context) = CanvasCompat(context)
    }
}
