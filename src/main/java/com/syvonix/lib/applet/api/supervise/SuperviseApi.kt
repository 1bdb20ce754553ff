/*
 * Answers getSuperviseInfo by serializing the data from SuperviseInfoProvider into a JSONObject on
 * a background thread and passing it to the callback. A config flag can turn the call off; in that
 * case disabled() is reported and no work is started.
 */
package com.syvonix.lib.applet.api.supervise

import android.content.Context
import android.os.AsyncTask
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disabled
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.supervise.SuperviseInfoProvider
import org.json.JSONObject

class SuperviseApi(context: Context, private val appContext: FinAppContext) : BaseApi(context) {

    companion object {
        private const val TAG = "SuperviseModule"

        // api
        private const val GET_SUPERVISE_INFO = "getSuperviseInfo"
    }

    override fun apis(): Array<String> {
        return arrayOf(GET_SUPERVISE_INFO)
    }

    /**
     * Events other than GET_SUPERVISE_INFO are ignored without touching the callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            GET_SUPERVISE_INFO -> {
                getSuperviseInfo(callback)
            }
        }
    }

    private fun getSuperviseInfo(callback: ICallback) {
        if (appContext.finAppConfig.isDisableGetSuperviseInfo) {
            disabled(callback, GET_SUPERVISE_INFO)
            return
        }

        // doInBackground runs on the AsyncTask thread pool, which keeps the provider and Gson work
        // off the main thread; onPostExecute then calls onSuccess on the main thread. Gson
        // produces a string that is parsed back into a JSONObject for onSuccess.
        @Suppress("DEPRECATION")
        object : AsyncTask<Any, Any, JSONObject>() {
            override fun doInBackground(vararg params: Any): JSONObject? {
                val superviseInfo = SuperviseInfoProvider(context).getSuperviseInfo()
                FLog.d(TAG, "getSuperviseInfo:$superviseInfo")
                val json = gSon.toJson(superviseInfo)
                return JSONObject(json)
            }

            override fun onPostExecute(result: JSONObject) {
                callback.onSuccess(result)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
