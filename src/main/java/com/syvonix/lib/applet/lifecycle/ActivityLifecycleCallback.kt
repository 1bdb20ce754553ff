package com.syvonix.lib.applet.lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Observes an applet screen's lifecycle through hooks without the owner; a caller overrides the
 * ones it wants.
 */
interface ActivityLifecycleCallback : DefaultLifecycleObserver {

    fun onPause() {}

    fun onResume() {}

    fun onDestroy() {}

    override fun onPause(owner: LifecycleOwner) = onPause()

    override fun onResume(owner: LifecycleOwner) = onResume()

    override fun onDestroy(owner: LifecycleOwner) = onDestroy()
}
