/*
 * A base class for launch states. It exposes the activity's container, loader host, storage and
 * managers as getters that read through to the activity on every access. It also drives each
 * state's entry through a chain of open hooks. AppletStateMachine, declared alongside, wraps the
 * loader as a state controller to reach the success, failure and page-failure states.
 */
package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.data.store.DomainCrtCache
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.load.AppletLoadHost
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.page.PageView2
import com.syvonix.lib.applet.storage.store.DomainCrtStoreManager

/**
 * The base of the launch states and loaders of one FinAppHomeActivity: it names the screen's parts
 * the way the states use them, and enters a state through execute().
 */
abstract class AppletBase(val activity: FinAppHomeActivity) : AppletState {

    /**
     * The name comes from AppletState.getName, the same lookup AppletStateNames uses.
     */
    override fun getName(): String = AppletState.getName(this)

    /**
     * The state's entry, as the state manager runs it. Each state overrides one of the hooks below
     * and calls super first; each base hook hands on to the next, so the override runs once.
     */
    fun execute() = start()

    /**
     * The chain runs execute, start, launch, onShow, onPrepare, onStateEnter, then syncShow; an
     * override that does not call super cuts off every later hook.
     */
    open fun start() = launch()

    open fun launch() = onShow()

    open fun onShow() = onPrepare()

    open fun onPrepare() = onStateEnter()

    open fun onStateEnter() = syncShow()

    /** Shows what the state shows; the base shows nothing. */
    open fun syncShow() {}

    /** Takes down what syncShow put up; the base put up nothing. */
    open fun syncHide() {}

    /**
     * Every getter below reads through activity.finAppletContainer at call time, so its value
     * follows whatever container the activity holds at that moment.
     */
    val finAppletContainer get() = activity.finAppletContainer

    val container get() = finAppletContainer

    val appContext get() = finAppletContainer.getAppContext()

    val finAppInfo get() = activity.mFinAppInfo

    val finAppConfig get() = finAppletContainer.finAppConfig

    val appConfig get() = finAppletContainer.appConfig

    val finStoreConfig get() = finAppletContainer.finStoreConfig

    val loadHost: AppletLoadHost get() = finAppletContainer.loadHost()

    /**
     * appletHandler, pageLoader, loadingHandler and state all return the same loadHost.
     */
    val appletHandler get() = loadHost

    /**
     * A new AppletStateMachine wraps the loader on every read, so it holds no state of its own.
     */
    val stateMachine get() = AppletStateMachine(loadHost.appletLoader)

    val appService get() = loadHost.appService

    val rootLayout get() = activity.rootLayout

    val capsuleView get() = finAppletContainer.getCapsuleView()

    val appletView get() = finAppletContainer.containerView

    val loadingPage get() = finAppletContainer.getLoadingPage()

    val pageView get() = loadingPage

    val pageLoader get() = loadHost

    val pageHost get() = finAppletContainer

    val pageManager get() = finAppletContainer.pageManager

    val activePageManager get() = finAppletContainer.pageManager

    /**
     * Null when the container has no current page.
     */
    val currentWebView get() = finAppletContainer.currentPage()?.pageCore

    val lifecycleManager get() = finAppletContainer.lifecycleManager

    /**
     * Taken from the application-wide DomainCrtStoreManager, not from the screen's container.
     */
    val appletDbManager: DomainCrtCache
        get() = DomainCrtStoreManager.getInstance(activity.application).getDomainCrtCache()

    val reporter get() = finAppletContainer.reporter

    val stateHelper get() = finAppletContainer.stateHelper

    /** The screen, as the Context the launchers hand on. */
    val context get() = activity

    /** The loader host, under the names the launchers use for it. */
    val loadingHandler get() = loadHost

    val state get() = loadHost

    /** The loader's downloader of applet archives and packages. */
    val downloader get() = loadHost.appletStore

    /** Where the applet's files lie. */
    val storage get() = finAppletContainer.appletStorage()

    /** The screen takes [finAppInfo] as the applet it runs, then [block] runs. */
    fun checkAppInfo(finAppInfo: FinAppInfo, block: () -> Unit) {
        // The info is applied before block runs, so block sees the new applet.
        finAppletContainer.applyAppInfo(finAppInfo)
        block()
    }

    /**
     * Starts the applet from its stored copy (AppletLoadState, when the store holds it), then
     * [block] runs.
     */
    fun startApplet(finAppInfo: FinAppInfo, block: () -> Unit) {
        // When the store has no copy the start is skipped, but block still runs.
        downloader.queryApplet(finAppInfo.appId, finAppInfo.appType)?.let {
            loadHost.appletLoader.startAppletWithInfo(finAppInfo, it, loadHost.eventCallback)
        }
        block()
    }

    /** The applet runs from [applet]'s version now: the archives of its other versions go. */
    fun applyApplet(applet: FinApplet) = downloader.deleteOldArchives(applet)

    /**
     * Does only what applyApplet does: it deletes old archives and starts nothing.
     */
    fun startApplet(applet: FinApplet) = applyApplet(applet)
}

/**
 * The screen's state manager under the names the load states use: a started first page ends in
 * success, a failure in the failure state.
 */
class AppletStateMachine(private val controller: AppletStateController) {

    /** startType is "cold_start" or "hot_start". */
    fun onStart(startType: String, pagePath: String) = controller.enterSuccess(startType, pagePath)

    /**
     * showDialog is passed to enterFailure unchanged.
     */
    fun onError(error: Error, showDialog: Boolean) = controller.enterFailure(error, showDialog)

    fun onPageError(pageCore: PageView2, error: Error) = controller.enterPageFailure(pageCore, error)
}
