/*
 * The base of the feedback screens. Each one registers itself in a shared list of weak references
 * on create and leaves that list on destroy, so close can finish them all at once.
 */
package com.syvonix.lib.applet.modules.feedback

import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

/**
 * The feedback screens' base: a white status bar with dark icons, and the open feedback screens
 * kept so that [close] can end the whole feedback flow at once.
 */
open class BaseFeedBackActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Held weakly so the shared list never keeps a finished screen alive.
        openScreens.add(WeakReference(this))
    }

    override fun onDestroy() {
        // Also drops any reference whose screen has already been collected.
        openScreens.removeAll { it.get() == null || it.get() === this }
        super.onDestroy()
    }

    /** Paints the status bar white with dark icons, as the screens' white title bar. */
    protected fun initStatusBar() {
        window.statusBarColor = Color.WHITE
        // Replaces every system UI flag with only the light-status-bar one, giving dark icons on
        // the white bar.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    companion object {
        private val openScreens = mutableListOf<WeakReference<BaseFeedBackActivity>>()

        /** Finishes every feedback screen still open. */
        fun close() {
            // Walks a copy because finishing a screen can lead to its onDestroy editing the list,
            // then clears the list so no stale entries remain.
            openScreens.toList().forEach { it.get()?.finish() }
            openScreens.clear()
        }
    }
}
