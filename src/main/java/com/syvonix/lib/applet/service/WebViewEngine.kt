/*
 * Runs the applet's service layer inside a WebView that has no pages of its own. It loads an HTML
 * shell with bootstrap JS injected, then adds package scripts to it as script tags and tracks when
 * they finish. init must run first to install the handler and clients and to attach the view.
 * After that, loadService, loadGameService or preLoadService loads the page, and onPageFinished
 * starts package injection. loadPackageJs and injectPackageJss read each package's config JSON,
 * build script tags and pass them to window.injectHtml. Two record maps hold the callbacks until
 * the package manager reports their scripts as executed, either through the injectHtmlCallback
 * event or through a delayed fallback.
 */
package com.syvonix.lib.applet.service

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebResourceResponse
import android.widget.LinearLayout
import com.syvonix.lib.applet.cache.manager.AppletCacheManager
import com.syvonix.lib.applet.packages.PackageManager2
import com.syvonix.lib.applet.modules.ext.jsonArrayToList
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.NativeGlobal
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.webview.ServiceWebView
import com.syvonix.lib.applet.tbs.IWebView
import com.syvonix.lib.applet.tbs.WebChromeClient
import com.syvonix.lib.applet.tbs.WebViewClient
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.AppFileUtils2
import com.syvonix.lib.applet.utils.FileUtils as FileUtil
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject
import java.io.File
import java.util.HashMap
import java.util.UUID
import kotlin.text.Charsets

/**
 * Engine backed by a ServiceWebView; post, postDelay and cancel are not supported and throw.
 */
class WebViewEngine(appService: AppService) : AbsJSEngine(appService) {
    /**
     * Created on first access with the app service context, so calling getEngineId or init is
     * enough to build the WebView.
     */
    private val serviceWebView by lazy { ServiceWebView(appService.context) }
    /**
     * Fixed shell that preLoadService writes to disk; it only references service.js relative to
     * the page base URL, so that script must sit in the same directory as the written file.
     */
    private val serviceHtmlContent by lazy {
        """<!DOCTYPE html>
<html>
<head>
  <meta http-equiv="Content-Type" content="text/html; charset=utf-8" />
  <script charset="utf-8" src="service.js"></script>
</head>
<body>
</body>
</html>"""
    }
    /**
     * Active injections keyed by the random id embedded in the injectHtml call; an entry is
     * removed once the injectHtmlCallback event returns its id.
     */
    private val injectHtmlRecords by lazy { HashMap<String, ServiceInjectPackageJsRecord>() }
    /**
     * Requests whose scripts were all marked loaded by earlier calls but had not yet executed;
     * each is answered with null once arePackagesJsLoaded holds for its list.
     */
    private val pendingInjectPackageJsRecords by lazy { HashMap<String, ServiceInjectPackageJsRecord>() }

    /**
     * Combines the engine kind with the view id, for example "webview:3" when viewId is 3; in
     * remote debug mode this string is also forced into document.title.
     */
    override fun getEngineId(): String {
        return "webview:${serviceWebView.viewId}"
    }

    /**
     * Reads service.html from the applet source directory and injects the launch scripts. The file
     * URL of that directory is used as the base, so relative script paths in the page resolve
     * there; readText throws if the file is missing.
     */
    override fun loadService() {
        val serviceFile = File(appConfig.getMiniAppSourcePath(activity), "service.html")
        val content: String = serviceFile.readText()
        val itemContent = getNewHtmlContent(content)
        val path = FileUtil.getFileUrl(serviceFile.parentFile) + File.separator
        serviceWebView.loadDataWithBaseURL(path, itemContent, "text/html", "UTF-8", null)
    }

    /**
     * NativeGlobal is exposed to page JS before the page loads, so it is available to
     * game-service.js from the start.
     */
    override fun loadGameService() {
        serviceWebView.addJavascriptInterface(NativeGlobal.getInstance(activity), "NativeGlobal")
        // Base URL for the inline page; the script src climbs three directory levels from here to
        // reach framework/script/game-service.js, so the source path depth must match.
        val illegalPath =
            FileUtil.getPathUrl(appConfig.getMiniAppSourcePath(activity)) + File.separator
        val content = getNewHtmlContent(
            """<!DOCTYPE html>
<html>
<head>
  <meta name="content-type" content="text/html; charset=utf-8">
  <meta http-equiv="Content-Type" content="text/html; charset=utf-8" />
  <meta id="viewport" name="viewport" content="width=device-width,user-scalable=no,initial-scale=1,maximum-scale=1,minimum-scale=1,viewport-fit=cover">
  <style>
    html, body { width: 100%;height: 100%;padding: 0;margin: 0; }
    canvas { width: 100%;height: 100%; }
  </style>
  <script charset="utf-8" src="../../../framework/script/game-service.js"></script>
</head>
<body>
</body>
</html>"""
        )
        serviceWebView.loadDataWithBaseURL(illegalPath, content, "text/html", "UTF-8", null)
    }

    /**
     * Creates the parent directories and an empty file when they are missing, then always
     * overwrites the file with the fixed shell before reading it back, so any existing content is
     * replaced.
     */
    override fun preLoadService() {
        val finStoreConfig = finAppInfo.finStoreConfig
        var file = AppFileUtils.getServiceHtmlFile(
            activity,
            finStoreConfig.storeName,
            finAppInfo.frameworkVersion
        )
        if (!file.exists()) {
            if (!file.parentFile?.exists()!!) {
                file.parentFile?.mkdirs()
            }
            file.createNewFile()
        }
        val filePath = file.absolutePath

        writeServiceHtmlFile(filePath)

        val content: String = file.readText()
        val itemContent = getNewHtmlContent(content)
        val path = FileUtil.getFileUrl(file.parentFile) + File.separator
        serviceWebView.loadDataWithBaseURL(path, itemContent, "text/html", "UTF-8", null)
    }

    /**
     * Passes UI, page limit, debug and launch settings to AbsJSEngine.injectJsIntoHtml; on any
     * exception it logs and returns the input unchanged, so the page still loads without the
     * injected parts.
     */
    private fun getNewHtmlContent(htmlContent: String): String {
        return try {
            val uiConfig = finAppConfig.uiConfig
            val useNativeLiveComponent = uiConfig.isUseNativeLiveComponent
            val enableAppletDebug = isEnableAppletDebug()
            val pageCountLimit = finAppConfig.pageCountLimit
            AbsJSEngine.injectJsIntoHtml(
                activity,
                htmlContent,
                useNativeLiveComponent,
                null,
                pageCountLimit,
                getLaunchParams(finAppDataSource.startParams),
                enableAppletDebug
            )
        } catch (e: Exception) {
            FLog.e(TAG, "getNewHTMLContent error", e)
            htmlContent
        }
    }

    private fun writeServiceHtmlFile(filePath: String) {
        File(filePath).writeText(serviceHtmlContent)
    }

    override fun setWebViewBackgroundColor(color: Int) {
        serviceWebView.setBackgroundColor(color)
    }

    /**
     * The base engine sees the script first, then it runs in the WebView on the calling thread.
     */
    override fun evaluateJavascript(js: String, valueCallback: ValueCallback<String>?) {
        super.evaluateJavascript(js, valueCallback)
        serviceWebView.evaluateJavascript(js, valueCallback)
    }

    /**
     * Posted to the main thread because Android WebView methods must be called there.
     */
    override fun loadJavaScript(js: String) {
        super.loadJavaScript(js)
        MainThreadHandler.getHandler().post {
            serviceWebView.loadJavaScript(js)
        }
    }

    /**
     * For a cached applet the file comes from the applet cache and is decoded as UTF-8; otherwise
     * it is read as a plain file relative to the source directory.
     */
    override fun loadJsFile(path: String): String {
        val serviceFilePath = appConfig.getMiniAppSourcePath(activity)
        return if (AppletCacheManager.isAppletCached(appConfig.appId)) {
            AppFileUtils2.readCachedAppFile(activity, path, serviceFilePath).toString(Charsets.UTF_8)
        } else {
            val serviceFile = File(serviceFilePath, path)
            FileUtil.readContent(serviceFile)
        }
    }

    /**
     * Each package's config JSON lists script names under lazyCodes when lazy loading is on, and
     * under links otherwise. The name appservice.app.js is replaced with a per-package name. A
     * package whose config fails to read or parse contributes an empty list. Example: packages
     * listing [x.js] and [x.js, y.js] flatten to [x.js, x.js, y.js].
     */
    override fun loadPackageJs(packages: List<Package>, valueCallback: ValueCallback<String>) {
        val packageManager = this@WebViewEngine.packageManager
        val appLibDir = packageManager.appLibDir
        val commonModuleRelativePath = FileUtil.getFileUrl(appLibDir)
        val isLazyLoading = finAppInfo.isLazyLoading
        val allPackageJss = packages.map { pkg ->
            try {
                val innerPkg = if (AppletCacheManager.isAppletCached(appConfig.appId)) {
                    PackageManager2.getCachedPackageConfigName()
                } else {
                    PackageManager2.getPackageConfigName(pkg)
                }
                val json = if (AppletCacheManager.isAppletCached(appConfig.appId)) {
                    // For a cached applet the config is an entry named innerPkg inside the cache
                    // file <appLibDir>/<pkg.name> plus CACHE_PACKAGE_SUFFIX.
                    val innerAllCachePkgBytes = AppletCacheManager.readCacheEntry(AppletCacheManager.readCacheFile(appLibDir.absolutePath + File.separator + pkg.name + AppFileUtils.CACHE_PACKAGE_SUFFIX), innerPkg)
                    String(innerAllCachePkgBytes, Charsets.UTF_8)
                } else {
                    val appLibFile = File("$appLibDir/$innerPkg")
                    appLibFile.readText()
                }
                val pkgJson = JSONObject(json)
                val pkgJsName: String = if (isLazyLoading) "lazyCodes" else "links"
                val pkgJssJsonArray = pkgJson.optJSONArray(pkgJsName)
                val list = pkgJssJsonArray?.jsonArrayToList()?.map {
                    if (it == "appservice.app.js") PackageManager2.getAppServiceJsName(pkg) else it
                }
                FLog.d(TAG, "loadPackageJs $pkgJsName : $list")
                list ?: emptyList()
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList<String>()
            }
        }.flatten()

        FLog.d(TAG, "loadPackageJs allPackageJss: $allPackageJss")
        // No scripts at all: the callback is answered with null at once and nothing is injected.
        if (allPackageJss.isEmpty()) {
            FLog.d(TAG, "loadPackageJs allPackageJss is empty")
            valueCallback.onReceiveValue(null)
            return
        }


        // Keeps only names not yet marked loaded. The loaded set is updated only after this loop,
        // so a name listed by two packages appears twice here if it is unloaded.
        val packageJss = mutableListOf<String>()
        allPackageJss.forEach {
            if (!packageManager.isPackageLoaded(it)) {
                packageJss.add(it)
            }
        }

        Log.d(TAG, "loadPackageJs packageJss: $packageJss")
        // Every script was already requested by an earlier call. If they have all executed, the
        // callback is answered now; otherwise it is parked until that earlier injection completes.
        if (packageJss.isEmpty()) {
            FLog.d(TAG, "loadPackageJs packageJss is empty")
            if (packageManager.arePackagesJsLoaded(allPackageJss)) {
                FLog.d(TAG, "loadPackageJs all packages js is load completed")
                valueCallback.onReceiveValue(null)
            } else {
                createPendingInjectPackageJsRecord(allPackageJss, valueCallback)
            }
            return
        }
        // Marked before injection, so later calls skip these scripts even while they are still
        // executing.
        packageManager.addLoadedPackages(packageJss)

        // One script tag per name, with src under the file URL of appLibDir, joined by newlines.
        val content = packageJss.joinToString("\n") {
            "<script charset=\"utf-8\" src=\"$commonModuleRelativePath/$it\" type=\"text/javascript\"></script>"
        }
        FLog.d(TAG, "loadPackageJs content: $content")
        val json = JSONObject()
            .put("content", content)
            .toString()
        // JSONObject escapes the tag markup for the JS literal. The third argument is the record
        // id that checkInjectHtmlRecords later looks up.
        val execJs = "javascript:window.injectHtml(document.head, $json, \"${createInjectHtmlRecord(packageJss, valueCallback)}\")"
        injectPackagesJs(packageJss, execJs, valueCallback)
    }

    /**
     * Task scheduling is not supported by this engine; each of these calls throws.
     */
    override fun cancel(task: Runnable) {
        throw UnsupportedOperationException("Not support yet")
    }

    override fun post(task: Runnable) {
        throw UnsupportedOperationException("Not support yet")
    }

    override fun postDelay(delay: Long, task: Runnable) {
        throw UnsupportedOperationException("Not support yet")
    }

    /**
     * Works like loadPackageJs, but nothing waits on the result. It first queues the base script,
     * which is common.app.js when lazy loading and pageframe.js otherwise, if that script is not
     * loaded. Each package script is marked loaded as it is added, so duplicates across packages
     * get one tag. Example: [x.js, x.js, y.js] yields tags for x.js and y.js only. The callback it
     * passes does nothing.
     */
    override fun injectPackageJss(result: List<Package>) {
        val packageManager = this@WebViewEngine.packageManager
        val appLibDir = packageManager.appLibDir
        val commonModuleRelativePath = FileUtil.getFileUrl(appLibDir)
        val packageJss = mutableListOf<String>()
        val isLazyLoading = finAppInfo.isLazyLoading
        var linksContent = ""
        if (isLazyLoading) {
            if (!packageManager.isPackageLoaded("common.app.js")) {
                packageManager.markPackageLoaded("common.app.js")
                packageJss.add("common.app.js")
                linksContent += "<script charset=\"utf-8\" src=\"$commonModuleRelativePath/common.app.js\" type=\"text/javascript\"></script>\n"
            }
        } else {
            if (!packageManager.isPackageLoaded("pageframe.js")) {
                packageManager.markPackageLoaded("pageframe.js")
                packageJss.add("pageframe.js")
                linksContent += "<script charset=\"utf-8\" src=\"$commonModuleRelativePath/pageframe.js\" type=\"text/javascript\"></script>\n"
            }
        }
        // Same config lookup as in loadPackageJs; failures give an empty list for that package.
        result.map { pkg ->
            try {
                val isAppletCached = AppletCacheManager.isAppletCached(appConfig.appId)
                val innerPkg = if (isAppletCached) {
                    PackageManager2.getCachedPackageConfigName()
                } else {
                    PackageManager2.getPackageConfigName(pkg)
                }
                val appLibFile = File("$appLibDir/$innerPkg")
                val json = if (isAppletCached) {
                    val innerAllCachePkgBytes = AppletCacheManager.readCacheEntry(AppletCacheManager.readCacheFile(appLibDir.absolutePath + File.separator + pkg.name + AppFileUtils.CACHE_PACKAGE_SUFFIX), innerPkg)
                    String(innerAllCachePkgBytes, Charsets.UTF_8)
                } else {
                    appLibFile.readText()
                }
                val pkgJson = JSONObject(json)
                val pkgJsName: String = if (isLazyLoading) "lazyCodes" else "links"
                val pkgJssJsonArray = pkgJson.optJSONArray(pkgJsName)
                val list = pkgJssJsonArray?.jsonArrayToList()?.map {
                    if (it == "appservice.app.js") PackageManager2.getAppServiceJsName(pkg) else it
                }
                FLog.d(TAG, "loadPackageJs $pkgJsName : $list")
                list ?: emptyList()
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList<String>()
            }

        }.flatten().forEach {
            if (!packageManager.isPackageLoaded(it)) {
                packageManager.markPackageLoaded(it)
                packageJss.add(it)
                linksContent += "<script charset=\"utf-8\" src=\"$commonModuleRelativePath/$it\" type=\"text/javascript\"></script>\n"
            }
        }
        FLog.d(TAG, "injectPackageJss content: $linksContent")
        // When every script is already loaded, the string stays empty and no JS is run.
        if (linksContent.isNotBlank()) {
            val json = JSONObject()
                .put("content", linksContent)
                .toString()
            // Does nothing; completion only updates the package manager and resolves pending
            // records.
            val injectCallback = ValueCallback<String> { }
            val execJs = "javascript:window.injectHtml(document.head, $json, \"${createInjectHtmlRecord(packageJss, injectCallback)}\")"
            injectPackagesJs(packageJss, execJs, injectCallback)
        }
    }


    /**
     * Gate for injection on page finish: true only when the package manager holds packages.
     */
    private fun isPackageManagerReady(): Boolean {
        return packageManager.hasPackages()
    }

    /**
     * The evaluated value is stripped of surrounding quotes. If it is null or blank, then 200 ms
     * later on the view the scripts are marked executed, pending records are rechecked and the
     * callback gets null. A non-blank value does nothing here, so completion depends on the
     * injectHtmlCallback event. Example: a value of two quote characters becomes empty and takes
     * the delayed path.
     */
    private fun injectPackagesJs(packageJss: List<String>, execJs: String, callback: ValueCallback<String>) {
        FLog.d(TAG, "injectPackagesJs $execJs")
        serviceWebView.evaluateJavascript(execJs, object: ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                FLog.d(TAG, "injectPackagesJs $execJs, $value")
                val result = value?.removePrefix("\"")?.removeSuffix("\"")
                if (result == null || result.isBlank()) {
                    serviceWebView.postDelayed(object : Runnable {
                        override fun run() {
                            packageManager.addJsLoadedPackages(packageJss)
                            checkPendingInjectPackageJsRecords()
                            callback.onReceiveValue(null)
                        }
                    }, 200)
                }
            }
        })
    }

    override fun onDestroy() {
        serviceWebView.destroy()
    }

    /**
     * Only injectHtmlCallback is handled locally; every other event goes to the base engine.
     */
    override fun invoke(event: String?, params: String?, callbackId: String?) {
        when(event) {
            "injectHtmlCallback" -> {
                onInjectHtmlCallback(params)
            }
            else -> {
                super.invoke(event, params, callbackId)
            }
        }
    }

    /**
     * No-op for this engine.
     */
    override fun injectJsIntoWindow() {}

    /**
     * Order matters: the matched record's scripts are marked executed first, so the pending check
     * that follows can see them.
     */
    private fun onInjectHtmlCallback(resultData: String?) {
        FLog.d(TAG, "onInjectHtmlCallback $resultData")
        checkInjectHtmlRecords(resultData)
        checkPendingInjectPackageJsRecords()
    }

    /**
     * Registers the callback under a fresh UUID and returns that id for embedding in the injection
     * JS.
     */
    private fun createInjectHtmlRecord(packageJss: List<String>, callback: ValueCallback<String>): String {
        val callbackId = UUID.randomUUID().toString()
        val injectHtmlRecord = ServiceInjectPackageJsRecord(callbackId, packageJss, callback)
        injectHtmlRecords[callbackId] = injectHtmlRecord
        FLog.d(TAG, "createInjectHtmlRecord: $injectHtmlRecord")
        return callbackId
    }

    /**
     * Expects JSON carrying a callbackId. Blank or unparsable input, a missing id or an unknown id
     * is ignored. On a match the scripts are marked executed, the callback receives the id, and
     * the record is removed, so a repeated event has no further effect.
     */
    private fun checkInjectHtmlRecords(resultData: String?) {
        FLog.d(TAG, "checkInjectHtmlRecords paramsString: $resultData")
        if (resultData == null || resultData.isBlank()) {
            return
        }
        val jsonObject = try {
            JSONObject(resultData)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (jsonObject != null) {
            val callbackId = jsonObject.optString("callbackId")
            if (callbackId.isBlank()) {
                return
            }
            FLog.d(TAG, "checkInjectHtmlRecords injectHtmlCallbacks: $injectHtmlRecords")
            val injectHtmlRecord = injectHtmlRecords[callbackId]
            FLog.d(TAG, "checkInjectHtmlRecords serviceInjectPackageJsRecord: $injectHtmlRecord")
            if (injectHtmlRecord == null) {
                return
            }
            packageManager.addJsLoadedPackages(injectHtmlRecord.packageJss)
            injectHtmlRecord.valueCallback.onReceiveValue(callbackId)
            injectHtmlRecords.remove(callbackId)
        }
    }

    /**
     * The id is not returned; these records are resolved only by
     * checkPendingInjectPackageJsRecords.
     */
    private fun createPendingInjectPackageJsRecord(packageJss: List<String>, callback: ValueCallback<String>) {
        val callbackId = UUID.randomUUID().toString()
        val injectHtmlRecord = ServiceInjectPackageJsRecord(callbackId, packageJss, callback)
        pendingInjectPackageJsRecords[callbackId] = injectHtmlRecord
        FLog.d(TAG, "createPendingInjectPackageJsRecord: $injectHtmlRecord")
    }

    /**
     * Uses explicit iterator removal so resolved entries can be dropped while the map is being
     * walked; each resolved callback receives null.
     */
    private fun checkPendingInjectPackageJsRecords() {
        FLog.d(TAG, "checkPendingInjectPackageJsRecords start: $pendingInjectPackageJsRecords")
        if (pendingInjectPackageJsRecords.isNotEmpty()) {
            val iterator = pendingInjectPackageJsRecords.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next().value
                if (packageManager.arePackagesJsLoaded(entry.packageJss)) {
                    entry.valueCallback.onReceiveValue(null)
                    iterator.remove()
                }
            }
        }
        FLog.d(TAG, "checkPendingInjectPackageJsRecords end: $pendingInjectPackageJsRecords")
    }

    /**
     * Clears history, form data and cache, then installs the JS handler and both clients before
     * the view is attached.
     */
    override fun init(params: Bundle) {
        serviceWebView.clearHistory()
        serviceWebView.clearFormData()
        serviceWebView.clearCache(true)

        // In remote debug mode the title is pinned to the engine id; onReceivedTitle sets it back
        // whenever the page changes it.
        val isRemoteDebug = finAppletContainer.getAppInfo().appType == "remoteDebug"
        if (isRemoteDebug) {
            serviceWebView.evaluateJavascript("document.title = '${getEngineId()}'", null)
        }

        serviceWebView.setJsHandler(this)
        serviceWebView.setWebChromeClient(object : WebChromeClient() {
            // Progress updates, page start and page finish all report loading to eventListener.
            override fun onProgressChanged(webView: IWebView, newProgress: Int) {
                eventListener.onServiceLoading()
                FLog.d(TAG, "onProgressChanged $newProgress")
            }

            override fun onReceivedTitle(webView: IWebView, title: String?) {
                if (isRemoteDebug) {
                    val engineId = getEngineId()
                    if (title != engineId) {
                        webView.evaluateJavascript("document.title = '${engineId}'", null)
                    }
                }
            }

            // Only ERROR-level console messages are logged; the result from the base client is
            // returned unchanged.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                val messageLevel = consoleMessage.messageLevel()
                if (messageLevel == ConsoleMessage.MessageLevel.ERROR) {
                    FLog.d(
                        TAG, "onConsoleMessage " + consoleMessage.lineNumber()
                            + ", " + messageLevel + ", " + consoleMessage.message() + ", " + consoleMessage.sourceId()
                    );
                }
                return super.onConsoleMessage(consoleMessage)
            }
        })
        serviceWebView.setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(webView: IWebView, url: String?, favicon: Bitmap?) {
                eventListener.onServiceLoading()
            }

            override fun onPageFinished(view: IWebView, url: String?) {
                eventListener.onServiceLoading()
                // Injects package scripts only when packages exist and the container does not ask
                // to skip injection.
                if (isPackageManagerReady() && !finAppletContainer.shouldSkipPackageInjection()) {
                    injectPackageJss()
                }
            }

            // Lookup order: FinFileResourceUtil first. Next, framework-directory URLs other than
            // service.html get a stream-load response when stream loading is on and the bundle
            // file is non-empty. Then source-path URLs get a cached response when the applet is
            // cached. Anything else gets default handling, and a null url goes straight to the
            // default.
            override fun shouldInterceptRequest(view: IWebView, url: String?): WebResourceResponse? {
                FLog.d(TAG, "shouldInterceptRequest $url")
                var ret = FinFileResourceUtil.getFinFileResource(activity, url)
                if (ret != null) {
                    return ret
                }
                if (url != null) {
                    val miniAppFrameworkPath = appConfig.getFrameworkDir(activity).absolutePath
                    val serviceFilePath = appConfig.getMiniAppSourcePath(activity)
                    val isStreamLoad = AppFileUtils2.isStreamLoad(finAppInfo, activity)
                    if (url.contains(miniAppFrameworkPath) && !url.endsWith("service.html") && isStreamLoad) {
                        //特定JS文件处理
                        val mainBundle = appConfig.getStreamLoadFrameworkFile(activity)
                        ret = if (mainBundle.exists() && mainBundle.length() > 0) {
                            AppFileUtils2.getStreamLoadResponse(activity, url, appConfig)
                        } else {
                            super.shouldInterceptRequest(view, url)
                        }
                    } else if (url.contains(serviceFilePath) && (AppletCacheManager.isAppletCached(appConfig.appId))) {
                        ret = AppFileUtils2.getCachedAppResponse(serviceWebView.context, url, appConfig)
                    } else {
                        super.shouldInterceptRequest(view, url)
                        ret = super.shouldInterceptRequest(view, url)
                    }
                } else {
                    return super.shouldInterceptRequest(view, url)
                }
                return ret
            }
        })
        // -1 for width and height is MATCH_PARENT, so the view fills the app service container.
        appService.addView(serviceWebView, LinearLayout.LayoutParams(-1, -1))
    }

    companion object {
        private const val TAG = "WebViewEngine"
    }

}
