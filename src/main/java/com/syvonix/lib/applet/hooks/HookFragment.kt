/*
 * A fragment added once per activity under a fixed tag that passes its configuration changes on to
 * registered ConfigChangeCallback objects. getOrAdd finds or adds it, callers add or remove
 * callbacks, and onConfigurationChanged forwards the new Configuration to each of them. All
 * callbacks are dropped when the fragment is destroyed.
 */
package com.syvonix.lib.applet.hooks

import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.modules.ext.forEachItem
import java.util.LinkedList

class HookFragment : Fragment() {

    private val callbacks = LinkedList<ConfigChangeCallback>()

    fun addCallback(callback: HookFragment.ConfigChangeCallback) {
        // Duplicates are ignored, so a callback is notified at most once per change.
        if (callbacks.contains(callback)) {
            return
        }

        this.callbacks.add(callback)
    }

    fun removeCallback(callback: HookFragment.ConfigChangeCallback) {
        this.callbacks.remove(callback)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        callbacks.forEachItem { it.onConfigurationChanged(newConfig) }
    }

    interface ConfigChangeCallback {
        fun onConfigurationChanged(newConfig: Configuration)
    }

    companion object Factory {
        fun getOrAdd(activity: FragmentActivity): HookFragment {
            val fm = activity.supportFragmentManager
            return fm.findFragmentByTag("com.syvonix.lib.applet.TAG_HOOKER") as? HookFragment ?: run {
                HookFragment().also {
                    // commitNow adds the fragment synchronously, so a later getOrAdd on the same
                    // activity finds it by tag instead of adding a second one.
                    fm.beginTransaction().add(it, "com.syvonix.lib.applet.TAG_HOOKER").commitNow()
                }
            }
        }
    }

    private var cache: HashMap<Any, Any>? = null

    fun clearCache() {
        cache?.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops every registered callback, so none is notified after destruction.
        callbacks.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

}
