/*
 * Bridges the applet's JavaScript service layer and the native container. Calls from script arrive
 * through invoke, publish and webPublish; they are logged, then routed to the APIs manager, the
 * event listener, the game controller or the applet state controller. The companion builds the
 * globals that are injected into H5 pages and the launch-options object. The instance methods
 * resolve which package script files still need loading, using packageManager's loaded set as
 * shared state so that a file is handed out only once. The no-argument injectPackageJss() resolves
 * the start page, fetches packages in the background, and then calls the abstract
 * injectPackageJss(list) on the UI thread.
 */
package com.syvonix.lib.applet.service

import android.content.Context
import android.webkit.ValueCallback
import com.syvonix.lib.applet.canvas.compat.CanvasCompat
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.debugmode.store.DebugModeStore
import com.syvonix.lib.applet.core.debug.AppletDebugUtil
import com.syvonix.lib.applet.packages.PackageManager2
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.AppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.GameController
import com.syvonix.lib.applet.main.state.AppletStateController
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.getCurrentNetworkStatus
import com.syvonix.lib.applet.modules.common.getWeakNetworkInfo
import com.syvonix.lib.applet.modules.ext.castOrElse
import com.syvonix.lib.applet.modules.ext.jsonArrayToList
import com.syvonix.lib.applet.modules.ext.parseToIntArray
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logServiceToSdk
import com.syvonix.lib.applet.page.view.vconsole.standalone.useStandaloneVConsole
import com.syvonix.lib.applet.page.view.webview.WebViewUserAgents
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.cache.manager.AppletCacheManager
import com.syvonix.lib.applet.utils.AppFileUtils
import org.json.JSONObject
import java.io.File

/**
 * Every context property below is a getter that walks appService.activity.finAppletContainer on
 * each read, so each read returns whatever container the activity currently holds. In this class,
 * loadJavaScript, evaluateJavascript, loadService and setWebViewBackgroundColor do nothing, so the
 * JavaScript that callback and webCallback build only runs where a subclass overrides
 * loadJavaScript.
 */
abstract class AbsJSEngine constructor(val appService: AppService) : IJSEngine {

    companion object {
        private const val TAG = "AbsJSEngine"

        /**
         * Only the first literal "<head>" is replaced, and the match is case-sensitive, so
         * "<HEAD>" or "<head lang=..>" counts as no match. With no match the HTML is returned
         * unchanged and the whole content is logged.
         */
        fun injectJsIntoHtml(
            context: Context,
            htmlContent: String,
            liveComponentUseNative: Boolean?,
            tongceng: String?,
            pageCountLimit: Int?,
            launchOption: JSONObject?,
            enableDebug: Boolean?
        ): String {
            var injectJsToWindowScript: String
            return if (htmlContent.contains("<head>")) {
                injectJsToWindowScript = buildWindowScript(
                    context,
                    liveComponentUseNative,
                    tongceng,
                    pageCountLimit,
                    launchOption,
                    enableDebug
                )
                // The script block is placed right after the opening head tag, so its globals are
                // assigned before any later script in the document runs.
                val script = "<head>\n                            <script> \n                           " +
                        injectJsToWindowScript +
                        "               \n                           </script>"
                val replaceFirst = htmlContent.replaceFirst("<head>", script, false)
                replaceFirst
            } else {
                FLog.d(TAG, " getInjectJsToWindow  htmlContent = $htmlContent")
                htmlContent
            }
        }

        /**
         * Builds a single line of semicolon-terminated window assignments. The two rendering flags
         * are emitted only when set, while the remaining globals are always written, even when
         * their argument is null.
         */
        private fun buildWindowScript(
            context: Context,
            liveComponentUseNative: Boolean?,
            tongceng: String?,
            pageCountLimit: Int?,
            launchOption: JSONObject?,
            enableDebug: Boolean?
        ): String {
            // 增加一个参数来控制激活live-component时用web_view还是原生
            val jsFun = StringBuilder()

            // 同层渲染
            if (liveComponentUseNative == true) jsFun.append(
                "window.__fcjs_liveComponetUseNative = true; "
            )

            // 是否启用同层渲染
            if (!tongceng.isNullOrBlank()) jsFun.append(
                "window.isSupportFinclipTongceng = $tongceng; "
            )

            // The network status is read at the moment the script is built. Its toString() is
            // inserted unquoted, so the page evaluates that text as a JavaScript expression.
            val currentStatus = getCurrentNetworkStatus(context)
            val curNetworkStatus = getWeakNetworkInfo(currentStatus).toString()

            jsFun.append("window.__fcjs_user_data_path ='finfile://usr'; ")
            jsFun.append("window.isSupportFinclipWebsocket='${true}'; ")
            // A null enableDebug produces "window.__enableDebug = null;", and a null
            // pageCountLimit below likewise yields null.
            jsFun.append("window.__enableDebug = ${enableDebug}; ")
            jsFun.append("window.__fcjs_environment = 'miniprogram'; ") //在H5页面注入标记当前环境为小程序环境
            //在H5页面JS初始化前注入空的对象，防止某些页面保存了对该对象的引用而出现 finchat bridge is not defined 的错误
            jsFun.append("if(!window.FinchatJSBridge) { window.FinchatJSBridge = {subscribeHandle: function() {}}}; ")
            // A JSONObject's toString() is a JSON literal, which is also valid JavaScript; a null
            // launchOption becomes an empty object.
            jsFun.append("window._launchOption = ${launchOption ?: "{}"}; ")
            jsFun.append("window.__pageCountLimit = $pageCountLimit; ")
            //初始化网络状态在jsbridge初始化前
            jsFun.append("window.__networkStatus  = $curNetworkStatus; ")
            // The canvas flag is added only for a live home activity, so in every other case the
            // page sees it as undefined. When present it is a quoted string 'true' or 'false', not
            // a boolean.
            if (context is FinAppHomeActivity && !context.isDestroyed) {
                jsFun.append("window.isNewCanvasSupported = '${CanvasCompat.of(context).isNewCanvasSupported()}';")
            }
            FLog.d(TAG, "jsFun = $jsFun")
            return jsFun.toString()
        }

        /**
         * Each statement carries its own "javascript:" prefix and all of them are concatenated
         * into one string. The external view type additionally sets the user data path and the
         * page count limit.
         */
        fun buildTypeScript(type: ViewType, pageCountLimit: Int?): String {
            val jsFun = StringBuilder()
            when (type) {
                ViewType.TYPE_H5_VIEW -> {
                    jsFun.append("javascript:window.__fcjs_environment = 'miniprogram'; ") //在H5页面注入标记当前环境为小程序环境
                    //在H5页面JS初始化前注入空的对象，防止某些页面保存了对该对象的引用而出现 finchat bridge is not defined 的错误
                    jsFun.append("javascript:if(!window.FinchatJSBridge) { window.FinchatJSBridge = {subscribeHandle: function() {}}}; ")
                }

                ViewType.TYPE_EXTERNAL_H5_VIEW -> {
                    jsFun.append("javascript:window.__fcjs_environment = 'miniprogram'; ") //在H5页面注入标记当前环境为小程序环境
                    jsFun.append("javascript:window.__fcjs_user_data_path = 'finfile://usr'; ")
                    //在H5页面JS初始化前注入空的对象，防止某些页面保存了对该对象的引用而出现 finchat bridge is not defined 的错误
                    jsFun.append("javascript:if(!window.FinchatJSBridge) { window.FinchatJSBridge = {subscribeHandle: function() {}}}; ")
                    jsFun.append("javascript:window.__pageCountLimit = $pageCountLimit; ")
                }
            }
            FLog.d(TAG, "type_load_js = $type  jsFun = $jsFun")
            return jsFun.toString()
        }

        /**
         * Example: pageURL "pages/a/a.html" and launchParams "x=1&y=2" give
         * {"path":"pages/a/a","query":{"x":"1","y":"2"}}. Query values always stay strings, and
         * appConfig.rootPath serves as the castOrElse fallback for the path.
         */
        fun buildLaunchParams(startParams: FinAppInfo.StartParams?, appConfig: AppConfig): JSONObject {
            val jsonObject = JSONObject()
            if (startParams != null) {
                // path
                val path = startParams.pageURL.castOrElse { appConfig.rootPath }
                        .removeSuffix(".html")
                jsonObject.put("path", path)
                // query参数
                val launchParams = startParams.launchParams
                if (!launchParams.isNullOrBlank()) {
                    val launchParamsArray = launchParams.split("&")
                    val queryJsonObject = JSONObject()
                    launchParamsArray.forEach {
                        // Requires '=' after at least one character, so "flag" and "=v" are
                        // skipped. "k=" stores k with an empty string, and a repeated key keeps
                        // the last value.
                        if (it.indexOf("=") > 0) {
                            val launchStrArray = it.split("=")
                            queryJsonObject.put(launchStrArray[0], launchStrArray[1])
                        }
                    }
                    jsonObject.put("query", queryJsonObject)
                }
                // referrerInfo
                val referrerInfo = startParams.referrerInfo
                // referrerInfo is added only when present; "query" is likewise omitted when
                // launchParams is blank.
                if (referrerInfo != null) {
                    jsonObject.put("referrerInfo", referrerInfo)
                }
            } else {
                // path
                val rootPath = appConfig.rootPath
                jsonObject.put("path", rootPath.removeSuffix(".html"))
            }

            return jsonObject
        }
    }

    /**
     * Lazy, so the activity's flag is read once, on the first publish, and then kept for the life
     * of this engine.
     */
    private val useStandaloneVConsole by lazy {
        activity.useStandaloneVConsole
    }
    /**
     * The getter builds a new DebugModeStore on every read.
     */
    private val mAppletDebugManager get() = DebugModeStore(appService.context, finAppInfo.appId)

    /**
     * When a package config lists this entry, it is renamed per package by getPackageJss and keyed
     * per package by the stream variant.
     */
    val APP_SERVICE_APP_JS_FILE = "appservice.app.js"

    val activity: FinAppHomeActivity
        get() = appService.activity

    val finAppConfig: FinAppConfig
        get() = finAppletContainer.finAppConfig

    val appConfig: AppConfig
        get() = finAppletContainer.appConfig

    val eventListener: OnEventListener
        get() = appService.mEventListener

    val finAppInfo: FinAppInfo
        get() = finAppletContainer.finAppInfo

    internal val finAppDataSource: AppDataSource
        get() = finAppletContainer.finAppDataSource

    internal val packageManager: PackageManager2
        get() = finAppDataSource.packageManager

    internal val webViewManager: WebViewUserAgents
        get() = finAppDataSource.webViewManager

    internal val finAppletContainer: FinAppletContainer
        get() = activity.finAppletContainer

    internal val finAppletStateManager: AppletStateController
        get() = finAppletContainer.stateHolder.stateManager

    private fun onEventApplyUpdate() {
        eventListener.onApplyUpdate()
    }

    private fun onEventLaunchCalled() {
        eventListener.onLaunchCalled()
    }

    private fun onEventPageDataChanged(event: String?, params: String?, viewIds: String?) {
        eventListener.notifyPageSubscribeHandler(
            event, params, viewIds.parseToIntArray()
        )
    }

    /**
     * The isServiceReady flag is shared with onGameServiceReady, so whichever ready event comes
     * first wins and any later one returns here.
     */
    private fun onEventServiceReady(params: String?) {
        FLog.d(TAG, "onEventServiceReady params=$params")
        if (appService.isServiceReady) {
            return
        }
        appService.isServiceReady = true

        finAppletContainer.notifyServiceReady()
        // The container is notified before the state controller enters the service-ready state.
        finAppletStateManager.enterServiceReady(eventListener, params)

        if (this is WebViewEngine && finAppInfo.appType == "remoteDebug") {
            RemoteDebugManager.switchRuntimePage(getEngineId())
        }
    }

    private fun onEventServiceStart(params: String?) {
        FLog.d(TAG, "onEventServiceStart params=$params")
        finAppletStateManager.enterServiceStart(eventListener, params)
    }

    private fun onEventWebDataChanged(event: String?, params: String?, viewIds: String?) {
        eventListener.notifyWebSubscribeHandler(event, params, viewIds.parseToIntArray())
    }

    /**
     * Stores the start params in the data source as a side effect before building the JSON.
     */
    fun getLaunchParams(startParams: FinAppInfo.StartParams?): JSONObject {
        finAppDataSource.startParams = startParams
        return buildLaunchParams(startParams, appConfig)
    }

    /**
     * For each package it reads the config JSON from appLibDir and picks "lazyCodes" or "links".
     * It swaps the service entry for the package-specific name, drops names already loaded, marks
     * the rest loaded and concatenates the results in package order. A package whose config fails
     * to read or parse contributes an empty list while the others continue.
     */
    fun getPackageJss(packages: List<Package>): List<String> {
        val packageManager = this.packageManager
        val appLibDir = packageManager.appLibDir
        val isLazyLoading = finAppInfo.isLazyLoading
        return packages.map {
            try {
                val fileName = PackageManager2.getPackageConfigName(it)
                val text = File("$appLibDir/$fileName").readText()
                val packageContent = JSONObject(text)
                val codesKey = if (isLazyLoading) {
                    "lazyCodes"
                } else {
                    "links"
                }
                val jsFileNames = packageContent.optJSONArray(codesKey)?.jsonArrayToList()?.map { name ->
                    if (name == APP_SERVICE_APP_JS_FILE) {
                        PackageManager2.getAppServiceJsName(it)
                    } else {
                        name
                    }
                }?.filter { name ->
                    !packageManager.isPackageLoaded(name)
                }
                FLog.d(TAG, "loadPackageJs $codesKey : $jsFileNames")
                // Marking happens inside the map, before the next package is filtered, so a name
                // listed by two packages in one call is returned only for the first of them.
                packageManager.addLoadedPackages(jsFileNames)
                jsFileNames ?: emptyList()
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList<String>()
            }
        }.flatten()
    }

    /**
     * The stream-load variant reads each package's config as encrypted bytes and decrypts them
     * with PackageManager2.encryptKey(). Entry names are kept as listed, not renamed, and the
     * result maps package name to its still-unloaded names. Packages with a null name, or whose
     * config fails, are absent from the map.
     */
    fun getPackageJssForStreamLoad(packages: List<Package>): Map<String, List<String>> {
        val packageManager = this.packageManager
        val appLibDir = packageManager.appLibDir
        val isLazyLoading = finAppInfo.isLazyLoading
        val map = HashMap<String, List<String>>()
        packages.forEach {
            try {
                val cacheKey = PackageManager2.encryptKey()
                val text = AppletCacheManager.decrypt(
                    AppletCacheManager.readBytes(
                        appLibDir.absolutePath + File.separator + it.name + AppFileUtils.PACKAGE_CONFIG_SUFFIX
                    ), cacheKey
                ).toString(Charsets.UTF_8)
                val packageContent = JSONObject(text)
                val codesKey = if (isLazyLoading) {
                    "lazyCodes"
                } else {
                    "links"
                }
                val jsFileNames = packageContent.optJSONArray(codesKey)?.jsonArrayToList()?.filter { name ->
                    if (name.contains(APP_SERVICE_APP_JS_FILE)) {
                        // Example: in package "sub1", the entry "appservice.app.js" is checked as
                        // "sub1_appservice.app.js", so each package's service script is tracked
                        // separately.
                        !packageManager.isPackageLoaded("${it.name}_$name")
                    } else {
                        !packageManager.isPackageLoaded(name)
                    }
                }
                FLog.d(TAG, "loadPackageJs $codesKey : $jsFileNames")
                if (jsFileNames != null) {
                    // Service script entries are marked under the same package-joined key checked
                    // above; all other entries are marked by their bare name.
                    jsFileNames.filter { name -> name.contains(APP_SERVICE_APP_JS_FILE) }.forEach { name ->
                        packageManager.markPackageLoaded("${it.name}_$name")
                    }
                    packageManager.addLoadedPackages(jsFileNames.filterNot { name -> name.contains(APP_SERVICE_APP_JS_FILE) })
                }
                val name = it.name
                if (name != null) {
                    map[name] = jsFileNames ?: emptyList()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList<String>()
            }
        }
        return map
    }

    //处理接口调用
    override fun invoke(event: String?, params: String?, callbackId: String?) {
        logServiceToSdk(finAppInfo.appId, "invoke", event, params)
        // applyUpdate is handled locally; its callbackId is ignored and it never reaches the APIs
        // manager.
        if ("applyUpdate" == event) {
            onEventApplyUpdate()
            return
        }

        // Passing this lets the APIs manager reply through callback on this engine.
        appService.mApisManager.invoke(Event(event, params, callbackId), this)
    }

    override fun isEnableAppletDebug(): Boolean {
        return AppletDebugUtil.enableAppletDebug(activity, finAppConfig, finAppInfo)
    }

    fun notifyServiceSubscribeHandler(event: String?, params: String?) {
        appService.subscribeHandler(event, params)
    }

    /**
     * A null payload is ignored.
     */
    override fun onGameConfigUpdate(params: String?) {
        if (params != null) {
            GameController.obtain(activity).updateGameConfig(params)
        }
    }

    /**
     * Uses the same flag as onEventServiceReady, so a game and a regular ready signal cannot both
     * take effect.
     */
    override fun onGameServiceReady() {
        if (appService.isServiceReady) {
            return
        }
        appService.isServiceReady = true
        GameController.obtain(activity).onGameServiceReady()
    }

    fun onGetPackageFailed(path: String, pack: Package?, code: Int, error: String?) {
        eventListener.onGetPackageFailed(path, pack, code, error)
    }

    override fun publish(event: String?, params: String?, viewIds: String?) {
        logServiceToSdk(finAppInfo.appId, "publish", event, params)
        // The standalone vConsole gets the first look at each event, and a true return consumes
        // it.
        if (useStandaloneVConsole) {
            if (finAppletContainer.vConsoleManager.subscribeHandler(event, params, viewIds)) {
                return
            }
        }
        // A null event is still forwarded to the page subscribers.
        val evt = event ?: run {
            onEventPageDataChanged(event, params, viewIds)
            return
        }
        // Events with no explicit case, including canvas events, all go to the page subscribers.
        when (evt) {
            "custom_event_H5_LOG_MSG" -> {
                FLog.d("AbsJSEngine", params)
            }
            "custom_event_gameConfigUpdate" -> {
                onGameConfigUpdate(params)
            }
            "custom_event_gameServiceReady" -> {
                onGameServiceReady()
            }
            "custom_event_appDataChange" -> {
                onEventPageDataChanged(event, params, viewIds)
            }
            "custom_event_serviceReady" -> {
                onEventServiceReady(params)
            }
            "custom_event_serviceStart" -> {
                onEventServiceStart(params)
            }
            "custom_event_onLaunchCalled" -> {
                onEventLaunchCalled()
            }
            "custom_event_initLogs" -> {
                onEventPageDataChanged(event, params, viewIds)
            }
            else -> {
                if (evt.contains("custom_event_canvas")) {
                    onEventPageDataChanged(event, params, viewIds)
                } else {
                    onEventPageDataChanged(event, params, viewIds)
                }
            }
        }
    }

    abstract fun injectPackageJss(packages: List<Package>)

    //供原生增加网页回调接口,方便原生调用
    override fun webCallback(callbackId: String?, result: String?) {
        logServiceToSdk(finAppInfo.appId, "webCallback", null, result)
        // callbackId and result are substituted raw, so result must already be a JavaScript
        // expression such as JSON; a null becomes the literal null.
        val javascript = String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", callbackId, result)
        loadJavaScript(javascript)
    }

    //供原生处理网页回调的通用接口,方便原生调用
    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
        // Only logs; nothing is dispatched.
        logServiceToSdk(finAppInfo.appId, "webInvoke", event, params)
    }

    //供原生处理网页回调的通用接口,方便原生调用
    override fun webPublish(event: String?, params: String?, viewIds: String?) {
        logServiceToSdk(finAppInfo.appId, "webPublish", event, params)
        // Routed to the web subscribers rather than the page subscribers that publish uses.
        onEventWebDataChanged(event, params, viewIds)
    }

    override fun loadService() {

    }

    override fun loadJavaScript(js: String) {

    }

    override fun loadJavaScript(js: String, url: String) {

    }

    /**
     * Synchronous counterpart to invoke: the APIs manager's result goes straight back to the
     * caller, and there is no callbackId.
     */
    override fun invoke(evt: String?, params: String?): String? {
        logServiceToSdk(finAppInfo.appId, "invoke", evt, params)
        return appService.mApisManager.invokeSync(Event(evt, params))
    }

    override fun setWebViewBackgroundColor(color: Int) {
    }

    override fun callback(id: String?, result: String?) {
        logServiceToSdk(finAppInfo.appId, "callback", null, result)
        // Same raw substitution as webCallback, but addressed to ServiceJSBridge on the service
        // side.
        val code = "javascript:ServiceJSBridge.invokeCallbackHandler(%s,%s)"
        val js = String.format(code, id, result)
        loadJavaScript(js)
    }

    enum class ViewType {
        //加载H5页面
        TYPE_H5_VIEW,
        // 加载外部H5页面，区别于TYPE_H5_VIEW的逻辑执行
        TYPE_EXTERNAL_H5_VIEW
    }

    override fun evaluateJavascript(js: String, valueCallback: ValueCallback<String>?) {
    }

    abstract fun injectJsIntoWindow()

    /**
     * Games skip package injection entirely. Example: pageURL "/pages/a/a" resolves to
     * "pages/a/a", while a blank or missing pageURL uses rootPath with its leading slash removed.
     */
    fun injectPackageJss() {

        if (finAppletContainer.isGame()) {
            FLog.d(TAG, "injectPackageJss is game return")
            return
        }
        val rootPath = appConfig.rootPath
        val defaultPath = rootPath.removePrefix("/")
        var path = defaultPath
        val startParams = finAppInfo.startParams
        FLog.d(TAG, "injectPackageJss startParams : $startParams")
        if (startParams != null) {
            val pageURL = startParams.pageURL
            if (pageURL != null && pageURL.isNotBlank()) {
                path = pageURL.removePrefix("/")
            }
        }
        val packageManager = this.packageManager
        var pack = packageManager.findPackageByPage(path)
        // When no package owns the page, the app package's first non-blank page replaces the path,
        // with defaultPath as the castOrElse fallback.
        if (pack == null) {
            pack = packageManager.appPackage
            path = pack?.pages?.first { !it.isNullOrBlank() }.castOrElse { defaultPath }
        }

        FLog.d(TAG, "injectPackageJss path : $path, pack : $pack")
        // The package fetch runs in the background. Both callbacks return to the UI thread,
        // because Android WebView calls must be made there.
        runAsync {
            packageManager.getPackages(path, object : FinSimpleCallback<List<Package>>() {
                override fun onSuccess(result: List<Package>) {
                    FLog.d(TAG, "injectPackageJss getPackages result : $result")
                    activity.runOnUiThread {
                        // Loaded-JS tracking is reset before injection, and the state controller
                        // is told only after injectPackageJss(result) returns.
                        webViewManager.resetLoadedJs()
                        injectPackageJss(result)
                        finAppletStateManager.onPackageJssInjected()
                    }
                }

                override fun onError(code: Int, error: String?) {
                    FLog.e(TAG, "getPageFile onError $code, $error")
                    activity.runOnUiThread {
                        // Reports the resolved path and the fallback package, either of which may
                        // differ from the requested start page.
                        onGetPackageFailed(path, pack, code, error)
                    }
                }
            })
        }
    }
}
