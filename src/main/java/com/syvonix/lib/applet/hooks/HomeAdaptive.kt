/*
 * Extends the configuration watcher for the applet home activity with hooks for app-config
 * readiness and for the loading page's start, error and success. initAppConfig wires this up: it
 * obtains the AppConfig, registers for page events and puts an attach listener on the loading
 * page. The loading page attaching to a window counts as start and its detaching as success. A
 * layout pass in which the failure layout turns visible counts as error.
 */
package com.syvonix.lib.applet.hooks

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.AppletEventDispatcher
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageView
import com.syvonix.lib.applet.utils.MainThreadHandler

open class HomeAdaptive(val homeActivity: FinAppHomeActivity) : ConfigWatcher(homeActivity), AppletEventDispatcher.PageListener {

    /**
     * Assigned only from an OnInitializeCallback; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var appConfig: AppConfig

    open fun onAppConfigReady(appConfig: AppConfig) {
    }

    open fun onAppletLoadingError() {
        FLog.d("MainAdaptive", "onAppletLoadingError")
    }

    open fun onAppletLoadingStart() {
        FLog.d("MainAdaptive", "onAppletLoadingStart")
    }

    open fun onAppletLoadingSuccess() {
        FLog.d("MainAdaptive", "onAppletLoadingSuccess")
    }

    val appletLoadingPage: IFinAppletLoadingPage
        get() = homeActivity.finAppletContainer.getLoadingPage()

    val rootLayout: ViewGroup
        get() = homeActivity.findViewById<RelativeLayout>(R.id.root)!!

    override fun initAppConfig() {
        // On first use, asks the container for the config, posts registration as a page listener
        // to the main thread, and caches the config once it reports initialized; otherwise it only
        // registers a new initialization callback on the cached instance.
        if (!::appConfig.isInitialized) {
            homeActivity.finAppletContainer.requestAppConfig(object : FinAppletContainer.AppConfigCallback {
                override fun onAppConfig(appConfig: AppConfig) {
                    MainThreadHandler.getHandler().post {
                        homeActivity.finAppletContainer.eventDispatcher?.addPageListener(this@HomeAdaptive)
                    }
                    appConfig.addOnInitializeCallback(object : AppConfig.OnInitializeCallback {
                        override fun onInitialized(config: AppConfig) {
                            this@HomeAdaptive.appConfig = config
                            onAppConfigReady(config)
                        }
                    })
                }
            })
        } else {
            appConfig.addOnInitializeCallback(object : AppConfig.OnInitializeCallback {
                override fun onInitialized(config: AppConfig) {
                    appConfig = config
                    onAppConfigReady(config)
                }
            })
        }
        // Reached on both branches; the listener's attach and detach events drive the start, error
        // and success hooks.
        appletLoadingPage.addOnAttachStateChangeListener(attachStateListener)
    }

    override fun onPageCreated(page: PageView) {

    }

    private var loadingVisibility: Int = View.VISIBLE
    private var failureVisibility: Int = View.VISIBLE

    private val globalLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val newVisibility = appletLoadingPage.failureLayout.visibility
            // Fires only when the failure layout changes to VISIBLE from the recorded value; e.g.
            // recorded GONE then VISIBLE calls onAppletLoadingError once, and because only VISIBLE
            // is recorded, later layouts do not repeat it until the next attach takes a new
            // snapshot.
            if (newVisibility != failureVisibility && newVisibility == View.VISIBLE) {
                onAppletLoadingError()
                failureVisibility = newVisibility
            }
        }
    }

    private val attachStateListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
            // Snapshots the current visibilities so that a failure layout already visible at
            // attach is not reported as a new error.
            loadingVisibility = appletLoadingPage.loadingLayout.visibility
            failureVisibility = appletLoadingPage.failureLayout.visibility
            onAppletLoadingStart()

            v.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
        }

        override fun onViewDetachedFromWindow(v: View) {
            onAppletLoadingSuccess()
            v.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        }

    }

    open fun onDetached() {
    }

    override fun onPageChanged(page: PageView, topPage: PageView) {

    }

    override fun onPageDestroyed(page: PageView) {

    }

    companion object
}
