/*
 * Keeps one view-less fragment per FragmentActivity, found or added under a fixed tag, and passes
 * every configuration change it receives to the callbacks registered on it.
 */
package com.syvonix.lib.applet.adaptive

import android.content.res.Configuration
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

/**
 * A fragment without a view, added to a screen to hear of the screen's configuration changes for
 * those who cannot override the activity: each [ConfigChangeCallback] added is told of them.
 */
class ActivityHooker : Fragment() {

    interface ConfigChangeCallback {
        fun onConfigurationChanged(newConfig: Configuration)
    }

    /**
     * A linked set keeps callbacks in the order they were added and ignores a second add of the
     * same one, so each callback is told once per change.
     */
    private val callbacks = LinkedHashSet<ConfigChangeCallback>()

    fun addCallback(callback: ConfigChangeCallback) {
        callbacks.add(callback)
    }

    fun removeCallback(callback: ConfigChangeCallback) {
        callbacks.remove(callback)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Iterates over a copy, so a callback that removes itself or adds another during the
        // dispatch does not break the loop.
        callbacks.toList().forEach { it.onConfigurationChanged(newConfig) }
    }

    companion object {
        private const val TAG = "ActivityHooker"

        /** The screen's hooker, added the first time. */
        @JvmStatic
        fun of(activity: FragmentActivity): ActivityHooker {
            val manager = activity.supportFragmentManager
            (manager.findFragmentByTag(TAG) as? ActivityHooker)?.let { return it }
            // The fragment is committed now, so an immediate second call finds it by tag instead
            // of adding another; allowing state loss lets it be added after the activity saved its
            // state.
            return ActivityHooker().also { manager.beginTransaction().add(it, TAG).commitNowAllowingStateLoss() }
        }
    }
}
