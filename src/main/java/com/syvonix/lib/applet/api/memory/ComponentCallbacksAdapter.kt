/*
 * Supplies empty onLowMemory and onConfigurationChanged bodies, so subclasses of
 * ComponentCallbacks2 only need to implement onTrimMemory.
 */
package com.syvonix.lib.applet.api.memory

import android.content.ComponentCallbacks2
import android.content.res.Configuration

/**
 *
 * ComponentCallbacks2的适配器
 *
 */
abstract class ComponentCallbacksAdapter : ComponentCallbacks2 {

    override fun onLowMemory() {

    }

    override fun onConfigurationChanged(newConfig: Configuration) {

    }
}
