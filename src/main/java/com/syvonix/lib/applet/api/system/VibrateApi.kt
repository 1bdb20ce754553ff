/*
 * Vibrates the device for two events: vibrateShort runs for 150 ms at a strength chosen by the
 * "type" parameter, and vibrateLong runs for 400 ms at the default strength. Both first check the
 * VIBRATE permission and stop with an unauthorized result if it is missing. On API 26 and above
 * they use VibrationEffect, and below that the duration-only call. When the vibrator service
 * cannot be obtained, the safe calls do nothing and success is still reported.
 */
package com.syvonix.lib.applet.api.system

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import org.json.JSONObject

class VibrateApi(val mActivity: Activity) : BaseApi(mActivity) {

    /**
     * Resolved once on first use; a failed or mistyped service lookup leaves it null.
     */
    private val vibrator: Vibrator? by lazy {
        try {
            mActivity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    override fun apis() = arrayOf(
            "vibrateShort",
            "vibrateLong"
    )

    /**
     * Both events receive the param object, but only vibrateShort reads it.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "vibrateLong" -> vibrateLong(param, callback)
            "vibrateShort" -> vibrateShort(param, callback)
        }
    }

    private fun vibrateShort(param: JSONObject, callback: ICallback) {
        if (!isPermissionGranted(context, Manifest.permission.VIBRATE)) {
            callback.unauthorized("vibrateShort", Manifest.permission.VIBRATE)
            return
        }

        // Amplitude control needs VibrationEffect, which is available only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val type = param.optString("type")
            FLog.d("InnerApi", "vibrateShort $type")
            // Intensity type mapped to a vibration amplitude (1..255)
            val amplitude = when (type) {
                "light" -> 85
                "medium" -> 170
                "heavy" -> 255
                else -> VibrationEffect.DEFAULT_AMPLITUDE
            }
            // Example: type "medium" gives a 150 ms pulse at amplitude 170. A missing type reads
            // as "" and falls back to DEFAULT_AMPLITUDE.
            vibrator?.vibrate(VibrationEffect.createOneShot(150, amplitude))
        } else {
            // Below API 26 the type is ignored and only the 150 ms duration applies.
            vibrator?.vibrate(150)
        }
        callback.onSuccess(null)
    }

    private fun vibrateLong(param: JSONObject, callback: ICallback) {
        if (!isPermissionGranted(context, Manifest.permission.VIBRATE)) {
            callback.unauthorized("vibrateLong", Manifest.permission.VIBRATE)
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The long vibration ignores param and always uses the default amplitude.
            vibrator?.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(400)
        }
        callback.onSuccess(null)
    }
}
