/*
 * Serves four mini program navigation events by passing each one to a NavigateModuleHandler built
 * on first use from the host activity and the ApiListener. invoke only selects the handler method,
 * and activity results are forwarded to the same handler so it can finish navigations that go
 * through another screen.
 */
package com.syvonix.lib.applet.api.applet

import android.content.Intent
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class AppletNavigateApi(activity: FinAppHomeActivity, apiListener: ApiListener) : BaseApi(activity) {

    /**
     * These hold the same strings that apis lists literally, so both places must change together.
     */
    companion object {
        private const val API_NAVIGATE_TO_MINI_PROGRAM = "navigateToMiniProgram"
        private const val API_NAVIGATE_BACK_MINI_PROGRAM = "navigateBackMiniProgram"
        private const val API_GO_TO_MINI_PROGRAM = "goToMiniProgram"
        private const val API_EXIT_MINI_PROGRAM = "exitMiniProgram"
    }

    /**
     * Created on the first invoke or onActivityResult, so the one instance keeps any state across
     * navigation and its result.
     */
    private val navigateModuleHandler by lazy {
        NavigateModuleHandler(activity, apiListener)
    }

    override fun apis(): Array<String> {
        return arrayOf(
                "navigateToMiniProgram",
                "navigateBackMiniProgram",
                "goToMiniProgram",
                "exitMiniProgram"
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // Every result is forwarded without checking requestCode, so the handler filters codes
        // itself.
        navigateModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // goToMiniProgram is served by navigateToMiniProgram, and navigateToMiniProgram by the
        // WithPath variant. An unknown event gets no callback.
        when (event) {
            API_NAVIGATE_TO_MINI_PROGRAM -> {
                navigateModuleHandler.navigateToMiniProgramWithPath(param, callback)
            }
            API_NAVIGATE_BACK_MINI_PROGRAM -> {
                navigateModuleHandler.navigateBackMiniProgram(param, callback)
            }
            API_GO_TO_MINI_PROGRAM -> {
                navigateModuleHandler.navigateToMiniProgram(param, callback)
            }
            API_EXIT_MINI_PROGRAM -> {
                // param is not used when exiting; only the callback is passed.
                navigateModuleHandler.closeApplet(callback)
            }
        }
    }

}
