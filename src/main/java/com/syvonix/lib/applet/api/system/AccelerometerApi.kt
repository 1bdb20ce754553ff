/*
 * Exposes start, stop and enable accelerometer calls to applets and forwards readings as
 * onAccelerometerChange events through the host FinAppHomeActivity. All sensor work goes to one
 * AccelerometerHandler created on first use. The lifecycle hooks touch it only if it already
 * exists, so pause, resume and destroy never create it. Start registers the sensor and installs
 * the listener, but readings flow only after enableAccelerometer turns reporting on. Stop
 * unregisters the sensor and drops the listener.
 */
package com.syvonix.lib.applet.api.system

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

internal class AccelerometerApi(val activity: Activity) : BaseApi(activity) {

    companion object {
        const val API_START_ACCELEROMETER = "startAccelerometer"
        const val API_STOP_ACCELEROMETER = "stopAccelerometer"
        const val API_ENABLE_ACCELEROMETER = "enableAccelerometer"
    }

    private val accelerometerHandlerLazy = lazy { AccelerometerHandler(activity) }

    /**
     * Reading this property creates the handler on first access, which is why the lifecycle hooks
     * check isInitialized instead.
     */
    private val accelerometerHandler: AccelerometerHandler
        get() = accelerometerHandlerLazy.value

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d("InnerApi", "event: $event")
        when (event) {
            API_START_ACCELEROMETER -> startAccelerometer(param, callback)
            API_STOP_ACCELEROMETER -> {
                accelerometerHandler.release()
                callback.onSuccess(null)
            }
            // optBoolean reads a missing enable as false, which stops delivery while the sensor
            // stays registered.
            API_ENABLE_ACCELEROMETER -> accelerometerHandler.setReporting(param.optBoolean("enable"))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The check avoids building a handler only to release it.
        if (accelerometerHandlerLazy.isInitialized()) {
            accelerometerHandler.release()
        }
    }

    override fun onPause() {
        super.onPause()
        if (accelerometerHandlerLazy.isInitialized()) {
            accelerometerHandler.pause()
        }

    }

    override fun onResume() {
        super.onResume()
        if (accelerometerHandlerLazy.isInitialized()) {
            accelerometerHandler.resume()
        }
    }

    override fun apis(): Array<String> {
        return arrayOf(API_START_ACCELEROMETER, API_STOP_ACCELEROMETER, API_ENABLE_ACCELEROMETER)
    }

    private fun startAccelerometer(param: JSONObject, callback: ICallback) {
        if (accelerometerHandler.isAccelerometerAvailable()) {
            // Any interval name the handler does not know falls back to the normal rate inside the
            // handler.
            val interval = param.optString("interval") ?: "normal"
            accelerometerHandler.start(interval)
            // Each start replaces the handler's listener, so repeated starts still leave a single
            // subscriber.
            subscribeAccelerometer()
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }

    private fun subscribeAccelerometer() {
        accelerometerHandler.setListener(object : AccelerometerHandler.AccelerometerCallback {
            override fun onAccelerometer(x: Float, y: Float, z: Float) {
                JSONObject().apply {
                    // Axes are negated after the handler has divided them by ten; for example, a
                    // raw z of 9.81 arrives as 0.981 and is sent as -0.981.
                    put("x", -x)
                    put("y", -y)
                    put("z", -z)
                }.toString().let {
                    (context as FinAppHomeActivity).subscribeHandler(
                        "onAccelerometerChange", it, 0, null
                    )
                }
            }

        })
    }

}
