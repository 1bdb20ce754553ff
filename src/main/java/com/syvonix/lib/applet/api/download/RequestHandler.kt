/*
 * Exposes the single "request" call. Each call goes to one dispatcher, built lazily the first time
 * it is used. That dispatcher also takes cancellation of one task by id and of every task when the
 * API is destroyed.
 */
package com.syvonix.lib.applet.api.download

import android.app.Activity
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * Serves "request" through a [RequestDispatcher] of the applet's context; "taskAbort" of a
 * request reaches it through [abort].
 */
class RequestHandler(activity: Activity, apiListener: ApiListener) : BaseApi(activity) {

    /**
     * by lazy: the dispatcher, and the appContext read from the listener, come into being only on
     * first use.
     */
    private val dispatcher by lazy { RequestDispatcher(activity, apiListener.getAppContext()) }

    override fun apis(): Array<String> = arrayOf("request")

    /**
     * Every event is handed on unchanged, since "request" is the only name this API lists.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        dispatcher.sendRequest(event, param, callback)
    }

    /** Cancels the request [taskId]. */
    fun abort(taskId: String) {
        dispatcher.cancel(taskId)
    }

    override fun onDestroy() {
        dispatcher.cancelAll()
    }
}
