/*
 * Answers the synchronous getGlobalVariables call by returning, as a string, a success result that
 * carries launch options built from the running applet's start parameters and app config. Only the
 * two-argument invoke produces output, and any other event name gives null.
 */
package com.syvonix.lib.applet.api.globals

import android.content.Context
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.service.AbsJSEngine
import org.json.JSONObject

internal class GlobalVariablesApi(context: Context, private val appContext: FinAppContext)
    : SyncApi(context) {

    companion object {
        private const val GET_GLOBAL_VARIABLES = "getGlobalVariables"
    }

    override fun apis(): Array<String> = arrayOf(
            GET_GLOBAL_VARIABLES
    )

    override fun invoke(event: String?, param: JSONObject?): String? = when (event) {
        GET_GLOBAL_VARIABLES -> buildGlobalVariables(event, param)
        else -> null
    }

    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {
    }

    private fun buildGlobalVariables(event: String, param: JSONObject?): String {
        // Launch options are rebuilt on every call from appContext's current
        // finAppInfo.startParams and appConfig, so nothing is cached between calls.
        val launchOption = AbsJSEngine.buildLaunchParams(appContext.finAppInfo.startParams, appContext.appConfig)
        return getSuccessRes(event)
                .put("_launchOption", launchOption)
                .put("dataType", "String")
                .toString()
    }

}
