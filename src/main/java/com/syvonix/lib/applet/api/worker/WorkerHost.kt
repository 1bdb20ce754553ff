/*
 * Runs a worker script inside its own FinWebView, using a generated HTML page that loads the
 * framework's worker.js followed by the given source. Messages travel both ways. The page calls
 * the bridge with postWorkerMessage, which tags each message with workerId and forwards it to the
 * app service on the main thread. postToWorker delivers messages into the page through
 * WorkerBridge.subscribeHandler. Until onPageFinished fires, outgoing messages wait in
 * postWorkerMsgTasks and are replayed in order.
 */
package com.syvonix.lib.applet.api.worker

import android.webkit.WebResourceResponse
import com.syvonix.lib.applet.cache.manager.AppletCacheManager
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.tbs.IWebView
import com.syvonix.lib.applet.tbs.WebViewClient
import com.syvonix.lib.applet.utils.AppFileUtils2
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.MainThreadHandler
import org.json.JSONObject
import java.io.File
import java.util.Collections
import java.util.LinkedList

internal class WorkerHost(
    private val activity: FinAppHomeActivity,
    private val workerId: Long,
    source: String,
    private val readyCallback: WorkerCallback
) {

    private val webViewLazy by lazy {
        FinWebView(activity)
    }

    // Messages posted before the page has finished loading
    private val postWorkerMsgTasks by lazy {
        // Tasks are appended at the end and taken from index 0, so queued messages run in the
        // order they were posted.
        Collections.synchronizedList<Runnable>(LinkedList())
    }

    /**
     * Set to true only in onPageFinished and never reset; once true, postToWorker delivers
     * directly instead of queuing.
     */
    private var pageReady = false

    fun getCallback(): WorkerCallback {
        return readyCallback
    }

    fun getFinAppInfo() = activity.finAppletContainer.getFinAppInfo()

    private fun getAppService() = activity.finAppletContainer.getAppServiceHost().getAppService()

    private fun getPendingTasks() = postWorkerMsgTasks

    private fun getWebView() = webViewLazy

    private val bridge = object : IBridge {

        override fun invoke(event: String?, param: String?): String? {
            when (event) {
                "postWorkerMessage" -> {
                    if (param != null) {
                        val params = JSONObject(param)
                        // Each forwarded message carries this host's workerId. A null param
                        // forwards nothing, and the method always returns null.
                        params.put("workerId", workerId)
                        MainThreadHandler.getInstance().post {
                            getAppService().subscribeHandler("onWorkerMessage", params.toString())
                        }
                    }
                }
            }
            return null
        }

        override fun invoke(event: String?, param: String?, callBackID: String?) {
        }

        override fun webInvoke(event: String?, param: String?, callBackID: String?) {
        }

        override fun callback(callBackID: String?, res: String?) {
        }

        override fun webCallback(callBackID: String?, res: String?) {
        }

        override fun publish(event: String?, param: String?, viewIDs: String?) {
        }

        override fun webPublish(event: String?, param: String?, viewIDs: String?) {
        }

    }

    init {
        // $source is inserted as is into the script src, so a relative path resolves against the
        // base URL set below, as does the framework worker.js path.
        val content = """
            <!DOCTYPE html>
            <html>
            <head>
              <meta name="content-type" content="text/html; charset=utf-8">
              <meta http-equiv="Content-Type" content="text/html; charset=utf-8" />
              <meta id="viewport" name="viewport" content="width=device-width,user-scalable=no,initial-scale=1,maximum-scale=1,minimum-scale=1,viewport-fit=cover">
              <script charset="utf-8" src="../../../framework/script/worker.js" type="text/javascript"></script>
              <script charset="utf-8" src="$source" type="text/javascript"></script>
            </head>
            <body>
                Worker
            </body>
            </html>
        """
        // The client and JS handler are bound before the load starts, so onPageFinished and
        // request interception apply to this page.
        bindWebViewClient()
        val baseUrl =
            "${FileUtils.getPathUrl(activity.mAppConfig.getMiniAppSourcePath(activity))}${File.separator}"
        getWebView().loadDataWithBaseURL(baseUrl, content, "text/html", "UTF-8", null)
    }

    private fun bindWebViewClient() {
        getWebView().setWebViewClient(object : WebViewClient() {

            override fun onPageFinished(view: IWebView, url: String?) {
                super.onPageFinished(view, url)
                // The owner is notified first. pageReady is then set so new posts skip the queue,
                // and the earlier queued messages run from the front until the list is empty.
                getCallback().onPageReady()
                pageReady = true
                while (getPendingTasks().isNotEmpty()) {
                    getPendingTasks().removeAt(0).run()
                }
            }

            override fun shouldInterceptRequest(
                view: IWebView,
                url: String?
            ): WebResourceResponse? {
                val appConfig = activity.mAppConfig
                val appletPath = appConfig.getMiniAppSourcePath(activity)
                if (url != null) {
                    val frameworkPath = appConfig.getFrameworkDir(activity).absolutePath
                    val availableEncryptFramework =
                        AppFileUtils2.isStreamLoad(getFinAppInfo(), activity)
                    // Framework files other than service.html are served from the stream-load
                    // framework file when stream loading is available and that file exists and is
                    // non-empty; otherwise the default handling applies.
                    if (url.contains(frameworkPath) && !url.endsWith("service.html") && availableEncryptFramework) {
                        val frameworkSourceFile = appConfig.getStreamLoadFrameworkFile(activity)
                        return if (frameworkSourceFile.exists() && frameworkSourceFile.length() > 0) {
                            AppFileUtils2.getStreamLoadResponse(activity, url, appConfig)
                        } else {
                            return super.shouldInterceptRequest(view, url)
                        }
                    } else if (url.contains(appletPath) && AppletCacheManager.isAppletCached(appConfig.appId)) {
                        return AppFileUtils2.getCachedAppResponse(activity, url, appConfig)
                    }
                    super.shouldInterceptRequest(view, url)
                }
                return super.shouldInterceptRequest(view, url)
            }

        })
        getWebView().setJsHandler(bridge)
    }

    fun postToWorker(msg: JSONObject) {
        fun action(msg: JSONObject) {
            // workerId is removed from the caller's own JSONObject before delivery, whether the
            // message is sent now or later.
            msg.remove("workerId")
            evaluateSubscribeHandler("onWorkerMessage", msg)
        }
        if (pageReady) {
            action(msg)
            return
        }
        getPendingTasks().add(Runnable {
            action(msg)
        })
    }

    private fun evaluateSubscribeHandler(event: String, params: JSONObject) {
        // params is inlined via JSONObject.toString(), which yields a JS object literal; the event
        // name is placed inside single quotes as is.
        getWebView().evaluateJavascript(
            "javascript:window.WorkerBridge.subscribeHandler('$event', ${params})",
            null
        )
    }

    /**
     * onPageReady is called from onPageFinished before the queued messages are flushed.
     */
    internal interface WorkerCallback {

        fun onPageReady()

    }

}
