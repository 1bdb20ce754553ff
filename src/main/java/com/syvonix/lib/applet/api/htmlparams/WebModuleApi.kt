/*
 * Routes requests from web content in the applet to native features, then reports each result
 * through the caller's callback. onInvokeAsync handles two entry names: "invokeMiniProgramAPI"
 * goes to dispatch, which reads the "name" field and calls the matching private method, and
 * "jssdkConfig" is fetched over IPC. Most private methods require an "arg" object, fail at once
 * without it, and hand a rebuilt argument to one of the lazily created module handlers. Names not
 * handled here go to the plugin that registered them in apiByName. Activity lifecycle events go to
 * every plugin, and so do activity results that the image handler does not own.
 */
package com.syvonix.lib.applet.api.htmlparams

import android.content.Intent
import android.os.RemoteException
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi2
import com.syvonix.lib.applet.api.BaseApi2.ApiCallback
import com.syvonix.lib.applet.api.apiMsg
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.applet.NavigateModuleHandler
import com.syvonix.lib.applet.api.camera.ImageModuleHandler
import com.syvonix.lib.applet.api.download.FileDownloader
import com.syvonix.lib.applet.api.download.RequestDispatcher
import com.syvonix.lib.applet.api.bridge.WebViewCallback
import com.syvonix.lib.applet.api.file.FileModuleHandler
import com.syvonix.lib.applet.api.storage.StorageModuleHandler
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.IpcCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.WebViewBridge
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONException
import org.json.JSONObject

class WebModuleApi(
        private val activity: FinAppHomeActivity,
        private val delegatePlugins: List<IApi>,
        private val apiListener: ApiListener) : BaseApi2(activity) {

    /**
     * Each handler is built on its first use and then reused. The image handler must stay one
     * instance because it both starts image picking and receives the matching results in
     * onActivityResult.
     */
    private val mFileModuleHandler by lazy { FileModuleHandler(activity, this, apiListener) }
    private val mDownloadModuleHandler by lazy { FileDownloader(activity, apiListener) }
    private val imageModuleHandler by lazy { ImageModuleHandler(activity, apiListener) }
    private val appletNavigateModuleHandler by lazy { NavigateModuleHandler(activity, apiListener) }
    private val storageModuleHandler by lazy { StorageModuleHandler(activity, this, apiListener) }
    private val requestModuleHandler by lazy { RequestDispatcher(activity, apiListener.getAppContext()) }

    /**
     * Built once at construction from each plugin's apis() list. If two plugins register the same
     * name, put overwrites, so the later plugin in delegatePlugins wins.
     */
    private val apiByName = mutableMapOf<String, IApi>().apply {
        delegatePlugins.forEach { api ->
            api.apis().forEach { apiName ->
                put(apiName, api)
            }
        }
    }

    /**
     * Each null field is sent as an empty string, and "path" is empty when no page is current. Any
     * exception while building the response is reported through onFail instead of propagating.
     */
    private fun sendAppletInfo(callback: ICallback) {
        val mFinAppInfo = activity.mFinAppInfo
        try {
            val response = JSONObject()
            response.put("appId", mFinAppInfo.appId ?: "")
            response.put("appTitle", mFinAppInfo.appTitle ?: "")
            response.put("appAvatar", mFinAppInfo.appAvatar ?: "")
            response.put("appDescription", mFinAppInfo.appDescription ?: "")
            response.put("appThumbnail", mFinAppInfo.appThumbnail ?: "")
            response.put("userId", mFinAppInfo.userId ?: "")
            response.put("path", activity.currentPage?.pagePath ?: "")
            callback.onSuccess(response)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Reports only the flag miniprogram=true, so the web content can tell it is running inside the
     * applet container.
     */
    private fun sendEnv(callback: ICallback) {
        try {
            val response = JSONObject()
            response.put("miniprogram", true)
            callback.onSuccess(response)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Shares navigateToPage, which skips URL rewriting for this name and forwards "arg" unchanged.
     */
    private fun navigateBack(param: JSONObject, callback: ICallback) {
        navigateToPage("navigateBack", param, callback)
    }

    /**
     * Fails at once when "arg" is not a JSON object. Handler exceptions are caught and turned into
     * onFail.
     */
    private fun navigateBackMiniProgram(param: JSONObject, callback: ICallback) {
        param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }

        try {
            appletNavigateModuleHandler.navigateBackMiniProgram(param, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun navigateTo(param: JSONObject, callback: ICallback) {
        navigateToPage("navigateTo", param, callback)
    }

    /**
     * Only the "arg" object is passed on, so the handler never sees the outer "name" field.
     */
    private fun navigateToMiniProgram(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }

        try {
            appletNavigateModuleHandler.navigateToMiniProgramWithPath(arg, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Copies only filePath and fileType into a new object. optString turns a missing key into an
     * empty string, so the handler gets empty values rather than absent ones.
     */
    private fun openDocument(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }

        try {
            val open = JSONObject()
            open.put("filePath", arg.optString("filePath"))
            open.put("fileType", arg.optString("fileType"))
            mFileModuleHandler.openDocument(open, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * The target WebView id is found by unwrapping an ApiCallback to its inner callback and taking
     * the bridge of a WebViewCallback. If either step does not match, or the bridge is not a
     * WebViewBridge, the id is 0.
     */
    private fun postMessage(param: JSONObject, callback: ICallback) {
        val innerCallback = if (callback is ApiCallback) {
            callback.getCallback()
        } else {
            callback
        }

        val webViewId = if (innerCallback is WebViewCallback) {
            val bridge = innerCallback.getBridge()
            if (bridge is WebViewBridge) {
                bridge.getWebViewId()
            } else {
                0
            }
        } else {
            0
        }
        val arg = param.optString("arg")
        // For example, an arg of {"a":1} parses and is sent as the same text, while an arg of
        // hello fails to parse and becomes "hello" with quotes. A missing arg reads as an empty
        // string, fails to parse, and becomes a pair of quotes.
        val json = try {
            JSONObject(arg)
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
        // A payload that is not a JSON object is sent as a JSON string literal
        var postMessage = if (json == null) JSONObject.quote(arg) else arg
        // The callback succeeds as soon as the event is handed to the service layer, whatever
        // becomes of the message afterwards.
        activity.notifyServiceSubscribeHandler("onBindMessage", postMessage, webViewId)
        callback.onSuccess(null)
    }

    private fun reLaunch(param: JSONObject, callback: ICallback) {
        navigateToPage("reLaunch", param, callback)
    }

    private fun redirectTo(param: JSONObject, callback: ICallback) {
        navigateToPage("redirectTo", param, callback)
    }

    /**
     * The storage handler is given "invokeMiniProgramAPI" as the api name, so its results carry
     * that name instead of "removeStorage". The same holds for the other storage calls.
     */
    private fun removeStorage(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }

        apiListener.apply {
            storageModuleHandler.removeStorage("invokeMiniProgramAPI", arg, callback)
        }
    }

    private fun request(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }

        apiListener.apply {
            requestModuleHandler.sendRequest("invokeMiniProgramAPI", arg, callback)
        }
    }

    /**
     * Unlike the other page calls, this one passes the whole param, including "name", as a string
     * to the page API.
     */
    private fun setNavigationBarTitle(param: JSONObject, callback: ICallback) {
        activity.finAppletContainer.invokePageApi("setNavigationBarTitle", param.toString(), false, callback)
    }

    private fun setStorage(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }

        apiListener.apply {
            storageModuleHandler.setStorage("invokeMiniProgramAPI", arg, callback)
        }
    }

    private fun switchTab(param: JSONObject, callback: ICallback) {
        navigateToPage("switchTab", param, callback)
    }


    /**
     * These two names are the only entry points onInvokeAsync acts on; every dispatch name arrives
     * under "invokeMiniProgramAPI".
     */
    override fun apis(): Array<String> {
        return arrayOf(
                "invokeMiniProgramAPI",
                "jssdkConfig"
        )
    }

    /**
     * Request codes [ImageModuleHandler.REQUEST_CODE_CHOOSE_IMAGE] and
     * [ImageModuleHandler.REQUEST_CODE_DEFAULT_OPTION_PHOTO] belong to the image handler and are not
     * forwarded to plugins.
     * Every plugin receives every other code, so each plugin must ignore codes it does not own.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        when (requestCode) {
            ImageModuleHandler.REQUEST_CODE_CHOOSE_IMAGE,
            ImageModuleHandler.REQUEST_CODE_DEFAULT_OPTION_PHOTO -> {
                imageModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
            }
            else -> delegatePlugins.forEach {
                it.onActivityResult(requestCode, resultCode, data, callback)
            }
        }
    }

    /**
     * Lifecycle calls reach plugins in list order, and a plugin that throws stops the call for the
     * plugins after it.
     */
    override fun onCreate() {
        delegatePlugins.forEach { it.onCreate() }
    }

    override fun onDestroy() {
        delegatePlugins.forEach { it.onDestroy() }
    }

    override fun onNewIntent(intent: Intent) {
        delegatePlugins.forEach {
            it.onNewIntent(intent)
        }
    }

    override fun onPause() {
        delegatePlugins.forEach { it.onPause() }
    }

    override fun onResume() {
        delegatePlugins.forEach { it.onResume() }
    }

    /**
     * An empty param object, or a missing or blank "name", fails before any routing. The api
     * argument is used only by downloadFile.
     */
    private fun dispatch(api: String, param: JSONObject, callback: ApiCallback) {
        val length = param.length()
        if (length < 1) {
            callback.onFail()
            return
        }
        val name = param.optString("name")
        if (name.isNullOrBlank()) {
            callback.onFail()
            return
        }
        when (name) {
            "navigateTo" -> {
                navigateTo(param, callback)
            }
            "navigateBack" -> {
                navigateBack(param, callback)
            }
            "redirectTo" -> {
                redirectTo(param, callback)
            }
            "switchTab" -> {
                switchTab(param, callback)
            }
            "reLaunch" -> {
                reLaunch(param, callback)
            }
            "getEnv" -> {
                sendEnv(callback)
            }
            "postMessage" -> {
                postMessage(param, callback)
            }
            "getAppletInfo" -> {
                sendAppletInfo(callback)
            }
            "downloadFile" -> {
                downloadFile(api, param, callback)
            }
            "openDocument" -> {
                openDocument(param, callback)
            }
            "chooseImage" -> {
                chooseImage(param, callback)
            }
            "getLocalImgData" -> {
                getLocalImgData(param, callback)
            }
            "close",
            "exitMiniProgram" -> {
                close(callback)
            }
            "navigateToMiniProgram" -> {
                navigateToMiniProgram(param, callback)
            }
            "navigateBackMiniProgram" -> {
                navigateBackMiniProgram(param, callback)
            }
            "canGoBack" -> {
                canGoBack(param, callback)
            }
            "canNavigateBack" -> {
                canNavigateBack(param, callback)
            }
            "setNavigationBarTitle" -> {
                setNavigationBarTitle(param, callback)
            }
            "setStorage" -> {
                setStorage(param, callback)
            }
            "getStorageInfo" -> {
                getStorageInfo(callback)
            }
            "getStorage" -> {
                getStorage(param, callback)
            }
            "removeStorage" -> {
                removeStorage(param, callback)
            }
            "clearStorage" -> {
                clearStorage(callback)
            }
            "request" -> {
                request(param, callback)
            }
            else -> {
                // Names not matched above go to the registering plugin, and a name that no plugin
                // registered fails with no result.
                if (apiByName.keys.contains(name)) {
                    // The wrapper reshapes plugin results. Both cancel forms become failures, and
                    // success and failure results pass through assembleResult.
                    // startActivityForResult goes straight to the activity, so the result returns
                    // through onActivityResult, which forwards it to every plugin.
                    apiByName[name]?.invoke(name, param, object : ICallback {
                        override fun getEvent(): Event {
                            return callback.getEvent()
                        }

                        override fun onSuccess(result: JSONObject?) {
                            callback.onSuccess(assembleResult(result, name, "ok"))
                        }

                        override fun onCancel() {
                            onFail(null)
                        }

                        override fun onCancel(result: JSONObject?) {
                            onFail(result)
                        }

                        override fun onFail() {
                            onFail(null)
                        }

                        override fun onFail(result: JSONObject?) {
                            callback.onFail(assembleResult(result, name, "fail"))
                        }

                        override fun startActivity(intent: Intent) {
                            callback.startActivity(intent)
                        }

                        override fun startActivityForResult(intent: Intent, requestCode: Int) {
                            activity.startActivityForResult(intent, requestCode)
                        }
                    })
                } else {
                    callback.onFail()
                }
            }
        }
    }

    /**
     * Changes the plugin's own result object in place when one is given. Without an errMsg, status
     * "ok" yields "invokeMiniProgramAPI:ok". If errMsg is "getFoo:fail denied" and name is
     * "getFoo", it becomes "invokeMiniProgramAPI:fail denied", with every occurrence of name
     * replaced. A JSONException is only logged, and the object is returned as it stands.
     */
    private fun assembleResult(result: JSONObject?, name: String, status: String): JSONObject {
        val json = result ?: JSONObject()
        try {
            val errMsg: String
            if (!json.has("errMsg")) {
                errMsg = String.format("%s:%s", "invokeMiniProgramAPI", status)
                json.put("errMsg", errMsg)
            } else {
                errMsg = json.getString("errMsg").replace(name, "invokeMiniProgramAPI")
                json.put("errMsg", errMsg)
            }
        } catch (e: JSONException) {
            FLog.e("Api", "assemble result exception!")
        }
        return json
    }

    /**
     * Takes no argument object, so unlike getStorage it never fails for a missing "arg".
     */
    private fun getStorageInfo(callback: ICallback) {

        apiListener.apply {
            storageModuleHandler.getStorageInfo("invokeMiniProgramAPI", callback)
        }
    }

    /**
     * A null api or param returns without calling the callback at all. Any api name other than the
     * two listed is also ignored silently.
     */
    override fun onInvokeAsync(api: String?, param: JSONObject?, callback: ApiCallback) {
        param ?: return
        api ?: return
        when (api) {
            "invokeMiniProgramAPI" -> {
                dispatch(api, param, callback)
            }
            "jssdkConfig" -> {
                apiListener.apply {
                    // The IPC listener may be called off the main thread, so each outcome is
                    // posted to the main handler before the callback is touched. On success a null
                    // payload becomes an empty "data" object, and errMsg is set to
                    // "jssdkConfig:ok".
                    invokeAidlServerApi("getJSSDKConfig") {
                        it.getJSSDKConfig(param.toString(), object : IpcCallback.IpcCallbackListener() {
                            override fun onFailure(code: Int, message: String?) {
                                MainThreadHandler.getHandler().post {
                                    callback.onFail(apiMsg("code=$code, message=${message}"))
                                }
                            }

                            override fun onSuccess(data: String?) {
                                MainThreadHandler.getHandler().post {
                                    callback.onSuccess(JSONObject().put("errMsg", "jssdkConfig:ok")
                                            .put("data", if (data != null) JSONObject(data) else JSONObject()))
                                }
                            }

                            override fun onCancel() {
                                MainThreadHandler.getHandler().post {
                                    callback.cancelAsFail()
                                }
                            }
                        })
                    }
                }
            }
        }
    }

    /**
     * The outer api name ("invokeMiniProgramAPI") is passed on as the download's api name. The
     * header is read with optString, so an object header arrives as its JSON text, and a missing
     * header arrives as an empty string.
     */
    private fun downloadFile(api: String, param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }

        try {
            val download = JSONObject()
            download.put("url", arg.optString("url"))
            download.put("header", arg.optString("header"))
            mDownloadModuleHandler.downloadFile(api, download, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Missing "arg" fails at once. Otherwise the whole arg object goes to the storage handler
     * without being rebuilt.
     */
    private fun getStorage(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        apiListener.apply {
            storageModuleHandler.getStorage("invokeMiniProgramAPI", arg, callback)
        }
    }

    /**
     * Only "path" is forwarded, and a missing path becomes an empty string.
     */
    private fun getLocalImgData(param: JSONObject, callback: ICallback) {
        val arg = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        try {
            val get = JSONObject()
            get.put("path", arg.optString("path"))
            imageModuleHandler.getLocalImageData(get, callback)
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * A missing count becomes 0 through optInt. A missing sizeType or sourceType yields null, and
     * org.json's put removes the key for a null value, so the handler sees those keys as absent
     * rather than null.
     */
    private fun chooseImage(param: JSONObject, callback: ApiCallback) {
        FLog.d(TAG, "chooseImage param=$param")
        val arg = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        try {
            val image = JSONObject()
            val count = arg.optInt("count")
            image.put("count", count)
            val sizeTypes = arg.optJSONArray("sizeType")
            image.put("sizeType", sizeTypes)
            val sourceTypes = arg.optJSONArray("sourceType")
            image.put("sourceType", sourceTypes)
            apiListener.apply {
                imageModuleHandler.chooseImage("invokeMiniProgramAPI", image, callback)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Reports false when there is no current page.
     */
    private fun canGoBack(param: JSONObject, callback: ICallback) {
        val canGoBack = activity.currentPage?.canGoBack() ?: false
        callback.onSuccess(JSONObject().put("canGoBack", canGoBack))
    }

    private fun clearStorage(callback: ICallback) {
        apiListener.apply {
            storageModuleHandler.clearStorage("invokeMiniProgramAPI", callback)
        }
    }

    /**
     * Every navigation name except "navigateBack" must carry a non-blank "url" that resolves
     * through AppConfig, or the call fails before anything is sent to the container.
     */
    private fun navigateToPage(api: String, param: JSONObject, callback: ICallback) {

        val arg = param.optJSONObject("arg") ?: run {
            callback.onFail()
            return
        }
        if (api != "navigateBack") {
            val url = arg.optString("url")
            FLog.d(TAG, "onPageEvent url : $url")
            if (url.isNullOrBlank()) {
                callback.onFail()
                return
            }
            // Map the page route to its .html file, keeping whatever follows the route
            val suffix = url.removePrefix("/")
            // For example, with url "/pages/home?id=1" the suffix is "pages/home?id=1". If
            // getPath(suffix, true) returns "pages/home", then rest is "?id=1" and the final url
            // is getPath("pages/home", false) followed by ".html?id=1".
            val appConfig: AppConfig = apiListener.appConfig
            val path = appConfig.getPath(suffix, true)
            FLog.d(TAG, "onPageEvent path : $path")
            // A route with no matching path fails here, so an unknown page is never sent to the
            // container.
            if (path.isNullOrBlank()) {
                callback.onFail()
                return
            }
            val rest = suffix.removePrefix(path)
            FLog.d(TAG, "onPageEvent rest : $rest")
            val fullUrl = "${appConfig.getPath(path, false)}.html$rest"
            try {
                // If this put fails, the error is only logged and the original url is sent
                // unchanged.
                arg.put("url", fullUrl)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        activity.finAppletContainer.onPageEvent(api, arg.toString(), callback)
    }

    /**
     * Closes the applet at once, then after 500 ms asks the remote side to finish the running
     * applet by its appId. A RemoteException there is only logged.
     */
    private fun close(callback: ICallback) {
        FLog.e(TAG, "invoke mini-close")
        activity.closeApplet()
        MainThreadHandler.getHandler().postDelayed({
            activity.invokeAidlServerApi("finishRunningApplet") {
                try {
                    it.finishRunningApplet(activity.getAppContext().appId)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
        }, 500)
        // Success is reported right away, before the delayed finish request has run.
        callback.onSuccess(null)
    }

    /**
     * The answer comes from the applet container's page stack, not from the current page's own
     * history as in canGoBack.
     */
    private fun canNavigateBack(param: JSONObject, callback: ICallback) {
        val canNavigateBack = activity.finAppletContainer.canNavigateBack()
        callback.onSuccess(JSONObject().put("canNavigateBack", canNavigateBack))
    }

    companion object {
        private const val TAG = "WebModule"
    }
}
