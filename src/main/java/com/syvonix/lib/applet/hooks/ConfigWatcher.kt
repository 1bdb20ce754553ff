/*
 * Tracks the host activity's orientation, uiMode and smallest screen width and turns a raw
 * configuration change into per-field hooks for subclasses. Each tracked field starts from the
 * activity's configuration at construction. onConfigurationChanged compares each new value with
 * the stored one, calls the matching hook with new and old values, then stores the new value. The
 * other open methods are empty hooks for subclasses.
 */
package com.syvonix.lib.applet.hooks

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.syvonix.lib.applet.main.FinAppBaseActivity
import android.content.res.Configuration

open class ConfigWatcher(val activity: Activity) : HookFragment.ConfigChangeCallback {

    /**
     * The cast requires a FragmentActivity; any other Activity makes construction throw
     * ClassCastException.
     */
    val hookFragment = HookFragment.getOrAdd(activity as FragmentActivity)
    var orientation: Int = activity.resources.configuration.orientation
        private set

    var uiMode: Int = activity.resources.configuration.uiMode
        private set

    private var smallestScreenWidthDp: Int = activity.resources.configuration.smallestScreenWidthDp

    val decorView: View
        get() {
            return activity.window.decorView
        }

    open fun onPrepare() {

    }

    open fun onCreated(savedInstanceState: Bundle?) {

    }

    fun isFloatMode(): Boolean {
        val currentActivity = activity
        return (currentActivity is FinAppBaseActivity
            && currentActivity.appContext.finAppConfig.uiConfig?.floatWindowConfig?.floatMode == true)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        newConfig.orientation.also {
            // The hook runs before the field is updated, so inside it the property still reads the
            // old value; e.g. orientation 1 becoming 2 calls onOrientationChanged(2, 1) and only
            // then stores 2.
            if (it != orientation) {
                onOrientationChanged(it, orientation)
                orientation = it
            }
        }
        newConfig.uiMode.also {
            if (it != uiMode) {
                onUiModeChanged(it, uiMode)
                uiMode = it
            }
        }
        newConfig.smallestScreenWidthDp.also {
            if (smallestScreenWidthDp != it) {
                onSmallestWidthChanged(it, smallestScreenWidthDp)
                smallestScreenWidthDp = it
            }
        }
    }

    open fun onOrientationChanged(newValue: Int, oldValue: Int) {
    }

    open fun onUiModeChanged(newValue: Int, oldValue: Int) {

    }

    open fun onSmallestWidthChanged(newValue: Int, oldValue: Int) {

    }

    open fun initAppConfig() {
    }

    companion object
}
