/*
 * Carries out navigation between applets for the home activity: going back to the applet that
 * opened this one, opening another applet by id, by id with a path and extra data, or by QR code,
 * and closing the current applet. Each request first checks its JSON parameters, then hands the
 * work to the remote server interface through invokeAidlServerApi and reports the outcome on the
 * ICallback. The appContext taken from the listener at construction supplies the current appId and
 * FinAppInfo. Back navigation reads that FinAppInfo's fromAppId and then clears it. A Gson
 * instance is built lazily and only when start parameters must be serialized.
 */
package com.syvonix.lib.applet.api.applet

import android.app.Activity
import android.content.Intent
import android.os.RemoteException
import android.text.TextUtils
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.isJsonObjectEmpty
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.json.JSONObject

internal class NavigateModuleHandler(
    private val activity: FinAppHomeActivity,
    private val apiListener: ApiListener
) {

    /**
     * The GsonFactory object is the lazy initializer, so one Gson is built on the first getGson
     * call and reused afterwards.
     */
    private val gsonLazy = lazy(GsonFactory)
    /**
     * Captured once at construction; every method reads this same context, so the fromAppId
     * cleared in navigateBackMiniProgram stays cleared for later calls.
     */
    private val appContext = apiListener.getAppContext()

    fun navigateBackMiniProgram(param: JSONObject, callback: ICallback) {
        FLog.d(TAG, String.format("invoke event:%s, param:%s", "navigateBackMiniProgram", param))
        val fromAppId = appContext.finAppInfo.fromAppId
        // A null or blank fromAppId means no other applet opened this one, so there is nothing to
        // return to.
        if (fromAppId.isNullOrBlank()) {
            FLog.d(TAG, "navigateBackMiniProgram fromAppId is $fromAppId")
            callback.fail("not MiniProgram can navigate back")
            return
        }

        // Any JSON type is accepted and sent as its toString() text; when the key is absent the
        // server receives "{}".
        val extraData: Any? = param.opt("extraData")
        apiListener.invokeAidlServerApi("navigateBackApp") {
            try {
                it.navigateBackApp(appContext.appId ?: "", extraData?.toString() ?: "{}", fromAppId)
                // Cleared only after the remote call returns, so a second back call fails the
                // fromAppId check; if the call throws RemoteException, fromAppId is kept and the
                // applet stays open.
                appContext.finAppInfo.fromAppId = null
                callback.onSuccess(null)
                // Closes the applet after success has been reported to the caller.
                activity.closeApplet()
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback.fail("fail to navigate")
            }
        }
    }

    fun navigateToMiniProgram(param: JSONObject, callback: ICallback) {
        FLog.d(TAG, String.format("invoke event:%s, param:%s", "navigateToMiniProgram", param))
        if (param.isJsonObjectEmpty()) {
            callback.fail("param is null")
            return
        }

        // optString yields "" for a missing key, so a missing appId also fails here.
        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            callback.fail("invalid appId")
            return
        }

        val myAppId = appContext.appId ?: ""
        // Rejects navigation to the current applet; if the current appId is null, myAppId is "",
        // and a non-empty appId can never match it.
        if (appId == myAppId) {
            callback.fail("can not navigate to  myself")
            return
        }

        val info = param.optString("info")
        // The info string is forwarded as-is to the server, and an empty or missing one is
        // rejected.
        if (TextUtils.isEmpty(info)) {
            callback.fail("info is null")
            return
        }

        apiListener.invokeAidlServerApi("navigateToApp") {
            try {
                // Passes the container's source info and options so the target applet can tell
                // where it was opened from.
                it.navigateToApp(
                    appId,
                    info,
                    activity.finAppletContainer.navigationSourceInfo(),
                    activity.finAppletContainer.navigationSourceOptions()
                )
                // Success means only that the remote call returned without RemoteException, not
                // that the target applet has opened.
                callback.onSuccess(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback.fail("fail to navigate")
            }
        }
    }

    fun navigateToMiniProgramWithPath(param: JSONObject, callback: ICallback) {
        FLog.d(TAG, String.format("invoke event:%s, param:%s", "navigateToMiniProgram", param))
        if (param.isJsonObjectEmpty()) {
            callback.fail("param is null")
            return
        }

        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            callback.fail("invalid appId")
            return
        }

        val myAppId = appContext.appId ?: ""
        if (appId == myAppId) {
            callback.fail("can not navigate to  myself")
            return
        }

        var path = param.optString("path")
        if (path == "null") { // 有时候, JsonObject的optString()会返回null字符串
            path = ""
        }
        val startParams = hashMapOf<String, String>()

        // Splits at the first "?": for "pages/index?id=3&x=1" the path becomes "pages/index" and
        // the query "id=3&x=1"; with no "?" the whole string is the path and no query is stored,
        // so startParams["query"] stays null.
        startParams["path"] = path.substringBefore("?", path)
        val query = path.substringAfter("?", "")

        if (query.isNotEmpty()) {
            startParams["query"] = query
        }

        // The start parameters carry the caller's appId (possibly "") and any extraData, converted
        // from an org.json value to a Gson tree by printing it and parsing the text.
        val startParam = JsonObject().apply {
            add("appId", JsonPrimitive(myAppId))
            val extraData = param.opt("extraData")
            if (extraData != null) {
                val json = getGson().fromJson(extraData.toString(), JsonElement::class.java)
                add("extraData", json)
            }
        }

        val startAppParams =
            FinAppInfo.StartParams(startParams["path"], startParams["query"], null, startParam)

        apiListener.invokeAidlServerApi("navigateToApp") { server ->
            try {
                val apiServer = appContext.finAppInfo.finStoreConfig.apiServer
                val appInfo = appContext.finAppInfo
                // An empty apiServer in the store config selects the plain call; otherwise the
                // variant that also takes the apiServer and the caller's appId is used.
                if (TextUtils.isEmpty(apiServer))
                    server.navigateToAppWithStartParams(
                        appInfo.requestType,
                        appId,
                        getGson().toJson(startAppParams),
                        appInfo.extraData,
                        activity.finAppletContainer.navigationSourceInfo(),
                        activity.finAppletContainer.navigationSourceOptions(), object :
                            IpcCallback.IpcCallbackListener() {
                            // Results come through this IPC listener rather than right after the
                            // remote call, and each one is posted to the UI thread before the
                            // callback is invoked.
                            override fun onFailure(code: Int, message: String?) {
                                activity.runOnUiThread {
                                    callback.fail(message ?: "")
                                }
                            }

                            override fun onSuccess(param: String?) {
                                activity.runOnUiThread {
                                    // A null, empty or non-object result fails JSONObject parsing
                                    // and is reported as success with a null payload.
                                    callback.onSuccess(try {
                                        JSONObject(param ?: "")
                                    } catch (ignore: Exception) {
                                        null
                                    })
                                }
                            }

                            // A cancel invokes no callback, so the caller hears nothing in that
                            // case.
                            override fun onCancel() {
                            }
                        })
                else
                    server.navigateToAppWithApiServer(
                        appInfo.requestType,
                        apiServer,
                        appId,
                        getGson().toJson(startAppParams),
                        myAppId,
                        appInfo.extraData,
                        activity.finAppletContainer.navigationSourceInfo(),
                        activity.finAppletContainer.navigationSourceOptions(), object :
                            IpcCallback.IpcCallbackListener() {
                            // Same UI-thread handling as the plain branch, for the apiServer
                            // variant.
                            override fun onFailure(code: Int, message: String?) {
                                activity.runOnUiThread {
                                    callback.fail(message ?: "")
                                }
                            }

                            override fun onSuccess(param: String?) {
                                activity.runOnUiThread {
                                    callback.onSuccess(try {
                                        JSONObject(param ?: "")
                                    } catch (ignore: Exception) {
                                        null
                                    })
                                }
                            }

                            // As in the other branch, a cancel leaves the callback uncalled.
                            override fun onCancel() {
                            }
                        })
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback.fail("fail to navigate")
            }
        }
    }

    /**
     * The callback may be null, and the QR code string is passed to the server without any check.
     */
    fun navigateToAppletFromQrCode(qrCode: String, callback: ICallback?) {
        FLog.i(TAG, "invoke navigateToAppletFromQrCode, qrCode: $qrCode")
        apiListener.invokeAidlServerApi("navigateToAppByQrCode") {
            try {
                it.navigateToAppByQrCode(
                    qrCode,
                    activity.finAppletContainer.navigationSourceInfo(),
                    activity.finAppletContainer.navigationSourceOptions()
                )
                callback?.onSuccess(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback?.fail("fail to navigate")
            }
        }
    }

    fun closeApplet(callback: ICallback) {
        FLog.e(TAG, "invoke mini-close")
        // Closes the activity at once, then after 500 ms asks the server, through the activity's
        // own invokeAidlServerApi, to finish the applet's running record.
        activity.closeApplet()
        MainThreadHandler.getHandler().postDelayed({
            activity.invokeAidlServerApi("finishRunningApplet") {
                try {
                    it.finishRunningApplet(appContext.appId)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }, 500)
        // Success is reported immediately, before the delayed call runs; a RemoteException in that
        // call is only printed.
        callback.onSuccess(null)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // Only a result other than RESULT_OK reaches the callback, as a cancel-style failure;
        // RESULT_OK leaves the callback uncalled here.
        if (Activity.RESULT_OK != resultCode) {
            callback.cancelAsFail()
        }
    }

    private fun getGson(): Gson {
        return gsonLazy.value
    }

    /**
     * A function object handed to lazy; each invoke creates a Gson with default settings.
     */
    private object GsonFactory : (() -> Gson) {
        override fun invoke() = Gson()
    }

    companion object {

        private const val TAG = "AppletNavigateModuleHandler"

    }

}
