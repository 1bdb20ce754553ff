/*
 * Brings an already loaded applet to the front or delivers its first start parameters. start hides
 * the default loading and failure layouts unless a custom loading callback shows its own content,
 * then branches on hotStart. A hot start decides whether to reLaunch with the new parameters.
 * Otherwise the parameters are applied and the AIDL server is told the applet is active.
 * buildStartJson turns the parameters into path, query and referrerInfo entries and fires
 * appLaunch or reLaunch. reportHotStart reports either a hot start or a page error.
 */
package com.syvonix.lib.applet.main.o.loadstate

import android.view.View
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.ext.isJsonElementEmpty
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.google.gson.JsonObject
import org.json.JSONObject

internal class HotStartState(activity: FinAppHomeActivity, private val hotStart: Boolean) :
    BaseState(activity) {

    private fun hideFailureLayout() {
        loadingPage.failureLayout.visibility = View.GONE
    }

    private fun hideLoadingLayout() {
        loadingPage.loadingLayout.visibility = View.GONE
    }

    private fun launchPage() {
        FinAppProcessClient.appletLoadingCallback.let {
            if (it != null && it.shouldShowCustomContent(finAppInfo)) {
                // 此时显示的是自定义的内容。
                return@let
            }
            //隐藏默认的内容
            hideLoadingLayout()
            hideFailureLayout()
        }
        if (hotStart) {
            checkReLaunch()
        } else {
            applyStartParams()
            activity.invokeAidlServerApi("onActive") {
                it.onActive(finAppInfo.appId)
            }
        }
    }

    /**
     * With start parameters, a copy goes into the app context and buildStartJson fires appLaunch
     * and builds the status JSON. Without them, the context is cleared, appLaunch fires for the
     * root path and the status is null.
     */
    private fun applyStartParams() {
        val startParams = finAppInfo.startParams
        val startJson = startParams?.let {
            appContext.startParams = it.deepCopy()
            buildStartJson(false)
        } ?: run {
            appContext.startParams = null
            sendLaunchEvent("appLaunch", appConfig.rootPath)
            null
        }
        appletHandler.setStatus(startJson?.toString(), false)
    }

    private fun checkReLaunch() {
        // Stores a copy of the new parameters and fires reLaunch. onServiceReadyDone is sent only
        // when the JSON has an entry, meaning a non-blank page URL or launch params, or a non-null
        // referrerInfo.
        val reLaunch = {
            appContext.startParams = finAppInfo.startParams?.deepCopy()
            val json = buildStartJson(true)
            if (json.entrySet().size > 0) {
                appletHandler.notifyServiceSubscribeHandler("onServiceReadyDone", json.toString(), 0)
            }
        }
        val app = container.pageManager
        // Without a loaded page (and not a game) always reLaunch, otherwise follow the reLaunch mode
        if (app?.currentPage != null || appContext.isGame) {
            // valueOf throws if reLaunchMode does not name a ReLaunchMode constant.
            val mode = IFinAppletRequest.ReLaunchMode.valueOf(finAppInfo.reLaunchMode)
            val should = when (mode) {
                // True when any of page URL, launch params or referrerInfo is set; false when
                // there are no start params at all.
                IFinAppletRequest.ReLaunchMode.PARAMS_EXIST -> {
                    finAppInfo.startParams?.let {
                        it.pageURL.isNullOrBlank().not()
                                || it.launchParams.isNullOrBlank().not()
                                || it.referrerInfo.isJsonElementEmpty().not()
                    } ?: false
                }
                IFinAppletRequest.ReLaunchMode.ONLY_PARAMS_DIFF -> {
                    when (finAppInfo.startParams) {
                        null -> false
                        else -> {
                            val pageURL = finAppInfo.startParams?.pageURL
                            val launchParams = finAppInfo.startParams?.launchParams
                            val referrerInfo = finAppInfo.startParams?.referrerInfo
                            // 新参数有值才执行reLaunch
                            if (pageURL.isNullOrBlank() && launchParams.isNullOrBlank() && referrerInfo.isJsonElementEmpty()) {
                                false
                            } else {
                                // Compares against the parameters stored by the previous launch;
                                // if none were stored, any non-empty new set relaunches. Example:
                                // an unchanged page URL and launch params with a different
                                // referrerInfo still relaunches.
                                val attachedParams = appContext.startParams
                                when {
                                    attachedParams == null -> true
                                    pageURL != attachedParams.pageURL
                                            || launchParams != attachedParams.launchParams
                                            || referrerInfo != attachedParams.referrerInfo -> true
                                    else -> false
                                }
                            }
                        }
                    }
                }
                IFinAppletRequest.ReLaunchMode.ALWAYS -> true
                IFinAppletRequest.ReLaunchMode.NEVER -> false
            }
            // Skipping the relaunch reports a hot start with no framework message.
            if (should) reLaunch() else reportHotStart(null)
        } else {
            reLaunch()
        }
    }

    override fun start() {
        super.start()
        launchPage()
    }

    /**
     * Example: pageURL "/pages/a" with launchParams "x=1&y" gives path "pages/a", event url
     * "pages/a.html?x=1&y" and query {"x":"1"}. The "y" entry has no '=' and is dropped. A blank
     * pageURL uses the root path, adds no path entry and leaves showBackToHomePage as it was.
     */
    private fun buildStartJson(reLaunch: Boolean): JsonObject {
        val startParams = finAppInfo.startParams
        val json = JsonObject()
        var formatPageURL: String? = startParams?.pageURL
        if (formatPageURL.isNullOrBlank()) {
            formatPageURL = appConfig.rootPath
        } else {
            val pageURL = if (formatPageURL.startsWith("/")) formatPageURL.substring(1) else formatPageURL
            formatPageURL = if (pageURL.endsWith(".html")) pageURL else "$pageURL.html"
            json.addProperty("path", formatPageURL.removeSuffix(".html"))
            appConfig.showBackToHomePage = !appConfig.isRootPath(formatPageURL)
        }
        val launchParams = startParams?.launchParams
        val url = formatPageURL + (launchParams?.run { "?$launchParams" } ?: "")
        if (reLaunch) {
            sendLaunchEvent("reLaunch", url)
        } else {
            sendLaunchEvent("appLaunch", url)
        }
        if (!launchParams.isNullOrBlank()) {
            val split = launchParams.split("&")
            val query = JsonObject()
            split.forEach {
                val index = it.indexOf("=")
                if (index > 0) {
                    // Splitting on every '=' keeps only the text up to the second one, so "a=b=c"
                    // stores a as "b".
                    val kv = it.split("=")
                    val key = kv[0]
                    val value = kv[1]
                    query.addProperty(key, value)
                }
            }
            json.add("query", query)
        }
        if (startParams?.referrerInfo != null) {
            json.add("referrerInfo", startParams.referrerInfo)
        }
        return json
    }

    /**
     * Deactivates the active page, then reports hot_start unless the current page's core holds an
     * error, in which case that error goes to the state machine instead.
     */
    private fun reportHotStart(frameworkStatusMsg: String?) {
        activePageManager?.setActive(false)
        val finAppPageManager = container.pageManager
        val pageCore = finAppPageManager?.currentPage?.pageCore
        val error = pageCore?.error
        if (error == null) {
            stateMachine.onStart(
                "hot_start", frameworkStatusMsg ?: ""
            )
        } else {
            stateMachine.onPageError(pageCore, error)
        }
    }

    private fun sendLaunchEvent(event: String, url: String) {
        container.dispatchEvent(event, JSONObject().put("url", url).toString(), true, null)
    }
}
