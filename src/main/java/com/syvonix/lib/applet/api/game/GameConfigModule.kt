/*
 * Tracks screen rotation for the game and lets it request an orientation. Two sources feed the
 * shared rotation field: a configuration-change callback registered on the activity hooker between
 * onCreate and onDestroy, and a sensor OrientationEventListener enabled only between onResume and
 * onPause. Each source compares the display rotation with that field, calls notifyOrientation on a
 * change and then stores the new value, so the second source to see the same rotation sends
 * nothing. All lifecycle registration is skipped while the applet container is not ready.
 */
package com.syvonix.lib.applet.api.game

import android.content.res.Configuration
import android.view.OrientationEventListener
import android.view.Surface
import com.syvonix.lib.applet.adaptive.ActivityHooker
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.inner.ApiHandler
import com.syvonix.lib.applet.interfaces.inner.BaseApiHandler
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

internal class GameConfigModule(
    activity: FinAppHomeActivity
) : BaseGameModule(activity) {

    /**
     * Seeded from the display at construction, so the first event fires only after a real rotation
     * change.
     */
    private var rotation: Int = context.windowManager.defaultDisplay.rotation

    private val hooker by lazy { createHookFragment(activity) }

    private val hookerCallback by lazy {
        object : ActivityHooker.ConfigChangeCallback {
            /**
             * Only a change of configuration orientation leads on to the rotation check.
             */
            private var orientation = context.resources.configuration.orientation
            override fun onConfigurationChanged(newConfig: Configuration) {
                if (newConfig.orientation != orientation) {
                    val rotation = context.windowManager.defaultDisplay.rotation
                    if (rotation != this@GameConfigModule.rotation) {
                        notifyOrientation(rotation)
                        this@GameConfigModule.rotation = rotation
                    }
                    orientation = newConfig.orientation
                }
            }
        }
    }

    private val orientationEventListener by lazy {
        object : OrientationEventListener(activity) {

            override fun onOrientationChanged(orientation: Int) {
                // Readings with the device close to flat come as ORIENTATION_UNKNOWN and are
                // ignored.
                if (orientation == ORIENTATION_UNKNOWN) return
                val rotation = context.windowManager.defaultDisplay.rotation
                if (rotation != this@GameConfigModule.rotation) {
                    notifyOrientation(rotation)
                    this@GameConfigModule.rotation = rotation
                }
            }
        }
    }

    private val supportedActions by lazy {
        mapOf(
            "setDeviceOrientation" to object : BaseApiHandler() {
                override fun invokeAsync(event: String, data: JSONObject, callback: ICallback) {
                    try {
                        val value = data.optString("value")
                        // The outcome is delivered later through DeviceOrientationCallback, which
                        // wraps the caller's callback and event. A throw here is reported as a
                        // failure instead.
                        gameManager.setDeviceOrientation(value, DeviceOrientationCallback(callback, event))
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        callback.onFail(apiFail(event, t))
                    }
                }
            }
        )
    }

    override fun actions(): Map<String, ApiHandler> {
        return supportedActions
    }

    override fun onCreate() {
        super.onCreate()
        if (isAppletContainerReady) {
            hooker.addCallback(hookerCallback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isAppletContainerReady) {
            hooker.removeCallback(hookerCallback)
        }
    }

    override fun onPause() {
        super.onPause()
        if (isAppletContainerReady) {
            orientationEventListener.disable()
        }
    }

    override fun onResume() {
        super.onResume()
        if (isAppletContainerReady) {
            orientationEventListener.enable()
        }
    }

    private fun notifyOrientation(rotation: Int) {
        // Surface.ROTATION_180 falls to else and sends nothing, yet callers still store it, so a
        // later turn back to ROTATION_0 does notify portrait.
        val value = when (rotation) {
            Surface.ROTATION_270 -> "landscapeReverse"
            Surface.ROTATION_90 -> "landscape"
            Surface.ROTATION_0 -> "portrait"
            else -> return
        }
        gameManager.sendEvent("onDeviceOrientationChange", JSONObject().put("value", value).toString())
    }

}
