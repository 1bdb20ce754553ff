/*
 * Lets a mini program turn memory-warning notifications on and off through the onMemoryWarning
 * api. invoke reads the enable flag and registers or unregisters one lazily built
 * MemoryWarningCallbacks on the activity. The registered flag stops either step from running
 * twice. When the system trims memory, the callback folds the level into one of three running
 * levels and sends it as JSON to the FinAppHomeActivity under onMemoryWarningCallback. onDestroy
 * unregisters the callback, so the activity does not keep it after the module ends.
 */
package com.syvonix.lib.applet.api.memory

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 *
 * 小程序内存不足提醒api实现
 *
 */
class MemoryWarningModule(mActivity: Activity) : BaseApi(mActivity) {
    companion object {
        private const val TAG = "MemoryWarningModule"

        private const val MEMORY_WARNING = "onMemoryWarning"
        private const val MEMORY_WARNING_CALLBACK = "onMemoryWarningCallback"
    }

    private var registered: Boolean = false

    private val activity: Activity = mActivity

    private val memoryWarningCallbacks by lazy {
        MemoryWarningCallbacks(context)
    }

    class MemoryWarningCallbacks(private val context: Context) : ComponentCallbacksAdapter() {

        override fun onTrimMemory(level: Int) {
            FLog.d(TAG, "onTrimMemory: $level")
            // Levels up to TRIM_MEMORY_RUNNING_MODERATE (5) stay 5. Levels up to RUNNING_LOW (10)
            // become 10. All higher levels, such as 20 or 80, become RUNNING_CRITICAL (15).
            val translateLevel = when {
                level <= ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
                level <= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
                else -> ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL
            }
            val data = JSONObject()
            data.put("level", translateLevel)
            (context as? FinAppHomeActivity)?.subscribeHandler(MEMORY_WARNING_CALLBACK, data.toString(), 0, null)
        }
    }

    override fun apis(): Array<String> {
        return arrayOf("onMemoryWarning")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "event: $event   param: $param ")
        when (event) {
            MEMORY_WARNING -> {
                // A missing enable key reads as false, so the call unregisters.
                val enable = param.optBoolean("enable")
                if (enable) {
                    registerCallbacks()
                } else {
                    unregisterCallbacks()
                }
                callback.onSuccess(null)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterCallbacks()
    }

    private fun registerCallbacks() {
        if (!registered) {
            activity.registerComponentCallbacks(memoryWarningCallbacks)
            registered = true
        }
    }

    private fun unregisterCallbacks() {
        if (registered) {
            activity.unregisterComponentCallbacks(memoryWarningCallbacks)
            registered = false
        }
    }

}
