/*
 * Exposes start, stop and enable compass calls to applets and forwards headings as onCompassChange
 * events, carrying direction and accuracy, through the host FinAppHomeActivity. It follows the
 * accelerometer API. A lazily created CompassHandler does the sensor work, and the lifecycle hooks
 * act only on a handler that already exists. Events are sent only after enableCompass turns
 * reporting on. Stop unregisters both sensors and drops the listener.
 */
package com.syvonix.lib.applet.api.system

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

internal class CompassApi(val activity: Activity) : BaseApi(activity) {

    companion object {
        const val API_START_COMPASS = "startCompass"
        const val API_STOP_COMPASS = "stopCompass"
        const val API_ENABLE_COMPASS = "enableCompass"
    }

    /**
     * Created on the first start, stop or enable call.
     */
    private val compassHandlerLazy = lazy { CompassHandler(activity) }

    private val compassHandler: CompassHandler
        get() = compassHandlerLazy.value

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("InnerApi", "event: $event")
        when (event) {
            API_START_COMPASS -> startCompass(callback)
            API_STOP_COMPASS -> {
                compassHandler.release()
                callback.onSuccess(null)
            }
            // A missing enable reads as false, which stops events while keeping both sensors
            // registered.
            API_ENABLE_COMPASS -> compassHandler.setReporting(param.optBoolean("enable"))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (compassHandlerLazy.isInitialized()) {
            compassHandler.release()
        }
    }

    override fun onPause() {
        super.onPause()
        if (compassHandlerLazy.isInitialized()) {
            compassHandler.pause()
        }

    }

    override fun onResume() {
        super.onResume()
        if (compassHandlerLazy.isInitialized()) {
            compassHandler.resume()
        }
    }

    override fun apis(): Array<String> {
        return arrayOf(API_START_COMPASS, API_STOP_COMPASS, API_ENABLE_COMPASS)
    }

    private fun startCompass(callback: ICallback) {
        // Needs both an accelerometer and a magnetometer; if either is absent, the call fails
        // without registering anything.
        if (compassHandler.isAvailable()) {
            compassHandler.registerSensors()
            subscribeCompass()
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }

    private fun subscribeCompass() {
        // Replaces any listener from an earlier start, so only one subscriber receives events.
        compassHandler.setListener(object : CompassHandler.CompassCallback {
            override fun onCompassChanged(direction: Double, accuracy: String) {
                JSONObject().apply {
                    // direction is in degrees from 0 up to 360, and accuracy is the handler's last
                    // label, which stays empty until the platform first reports accuracy.
                    put("direction", direction)
                    put("accuracy", accuracy)
                }.toString().let {
                    (context as FinAppHomeActivity).subscribeHandler(
                        "onCompassChange", it, 0, null
                    )
                }
            }

        })
    }

}
