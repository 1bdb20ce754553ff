package com.syvonix.lib.applet.lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Observes an applet screen's lifecycle through hooks without the owner; a caller overrides the
 * ones it wants.
 */
interface ActivityLifecycleCallback : DefaultLifecycleObserver {

    fun onStart() {}

    fun onStop() {}

    fun onResume() {}

    fun onPause() {}

    fun onDestroy() {}

    override fun onStart(owner: LifecycleOwner) = onStart()

    override fun onStop(owner: LifecycleOwner) = onStop()

    override fun onResume(owner: LifecycleOwner) = onResume()

    override fun onPause(owner: LifecycleOwner) = onPause()

    override fun onDestroy(owner: LifecycleOwner) = onDestroy()
}
