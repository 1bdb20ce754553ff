/*
 * Drives an applet's launch inside FinAppHomeActivity as a sequence of state objects. Each start
 * or enter method builds the next state bound to the activity, logs the move from the current
 * state with logAppletStatus, stores it and usually calls execute(); enterSuccess and enterFailure
 * store without executing. The success, failure and page failure entries set transitionDone. The
 * service start and ready entries set the load flags and cancel the ten-second timer from
 * startLoadTimer, which otherwise turns a stalled load into a FailureState.
 */
package com.syvonix.lib.applet.main.state

import android.os.Handler
import android.os.Looper

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.backgroundfetch.BackgroundFetcher
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppContext
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.checkupdate.AppletUpdateChecker
import com.syvonix.lib.applet.main.checkupdate.CacheDownloadState
import com.syvonix.lib.applet.main.checkupdate.CachedAppletLoader
import com.syvonix.lib.applet.main.checkupdate.NormalDownloadState
import com.syvonix.lib.applet.main.checkupdate.ParallelDownloadState
import com.syvonix.lib.applet.main.checkupdate.PreloadAppletLoader
import com.syvonix.lib.applet.main.checkupdate.PreloadDownloadState
import com.syvonix.lib.applet.main.checkupdate.RemoteAppletLoader
import com.syvonix.lib.applet.main.checkupdate.RestartAppletLoader
import com.syvonix.lib.applet.main.checkupdate.SplashAppletLoader
import com.syvonix.lib.applet.main.checkupdate.TabAppletLoader
import com.syvonix.lib.applet.main.checkupdate.WebAppletLoader
import com.syvonix.lib.applet.main.o.home.HomeLaunchState
import com.syvonix.lib.applet.main.o.loadstate.AppletLoadState
import com.syvonix.lib.applet.main.o.loadstate.ColdStartState as GameServiceLoadState
import com.syvonix.lib.applet.main.o.loadstate.HotStartState as PageLoadState
import com.syvonix.lib.applet.main.o.loadstate.ServiceLoadState
import com.syvonix.lib.applet.main.o.loadstate.ServiceReadyState
import com.syvonix.lib.applet.main.o.loadstate.ServiceStartState
import com.syvonix.lib.applet.main.state.result.FailureState
import com.syvonix.lib.applet.main.state.result.PageFailureState
import com.syvonix.lib.applet.main.state.result.SuccessState
import com.syvonix.lib.applet.main.launchstate.ColdStartState
import com.syvonix.lib.applet.main.launchstate.HotStartState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log.logAppletStatus
import com.syvonix.lib.applet.page.PageView2

class AppletStateManager(private val activity: FinAppHomeActivity) : AppletStateController {

    private val appContext: FinAppContext
        get() = activity.finAppletContainer.getAppContext()

    /**
     * Volatile so a state stored on one thread is seen by reads on another; the flag fields below
     * carry no such marking. The launch starts in HomeLaunchState, which isInProgress counts as in
     * progress.
     */
    @Volatile
    private var currentState: AppletState = HomeLaunchState(activity)

    /**
     * Set by enterServiceStart; together with pageLoaded it decides whether the load timer still
     * fires a failure.
     */
    private var serviceLoaded = false
    /**
     * Set by enterServiceReady or through setPageLoaded; either flag being true keeps the timeout
     * from failing the launch.
     */
    private var pageLoaded = false
    private var transitionDone = false
    private var timeoutHandler: Handler? = null

    override fun getState(): AppletState = currentState

    /**
     * Stores without calling logAppletStatus or execute, so a direct caller gets only the debug
     * log line; the transition methods below log first and then call this.
     */
    fun setState(value: AppletState) {
        currentState = value
        FLog.d(TAG, "currentFinAppletState is ${currentState.getName()}")
    }

    override fun isServiceLoaded(): Boolean {
        return serviceLoaded
    }

    override fun isPageLoaded(): Boolean {
        return pageLoaded
    }

    override fun setPageLoaded(loaded: Boolean) {
        pageLoaded = loaded
    }

    fun setServiceLoaded(loaded: Boolean) {
        serviceLoaded = loaded
    }

    override fun isTransitionDone(): Boolean {
        return transitionDone
    }

    fun setTransitionDone(done: Boolean) {
        transitionDone = done
    }

    init {
        FLog.d(TAG, "currentFinAppletState is ${getState().getName()}")
    }

    override fun startApplet() {
        if (appContext.finAppConfig.backgroundFetchPeriod != 0) {
            //启动后台拉取任务
            BackgroundFetcher().startPreFetch(activity.mFinAppInfo, appContext.finAppConfig.userId.orEmpty(), activity)
        }
        // GameServiceLoadState is the renamed loadstate ColdStartState and is used for games;
        // every other launch uses ServiceLoadState.
        val state = if (activity.mFinAppInfo.isGame) {
            GameServiceLoadState(activity)
        } else {
            ServiceLoadState(activity)
        }
        // Logging must come before setState, since getState() still returns the previous state
        // here and the log records the pair as from and to.
        logAppletStatus(appContext.appId, getState(), state)
        setState(state)
        // Executed after the state is stored, so if execute() itself triggers another transition
        // synchronously, that newer state is the one left in place.
        state.execute()
    }

    override fun startAppletWithInfo(finAppInfo: FinAppInfo, localApplet: FinApplet, finAppletEventCallback: AppletEventCallback) {
        val state = AppletLoadState(activity, finAppInfo, localApplet, finAppletEventCallback)
        logAppletStatus(appContext.appId, getState(), state)
        setState(state)
        state.execute()
    }

    override fun startCheckUpdate(finAppInfo: FinAppInfo, localApplet: FinApplet, finAppletEventCallback: AppletEventCallback) {
        val state = AppletUpdateChecker(activity, finAppInfo, localApplet, finAppletEventCallback)
        logAppletStatus(appContext.appId, getState(), state)
        setState(state)
        state.execute()
    }

    override fun startNormalDownload(finAppInfo: FinAppInfo, finAppletEventCallback: AppletEventCallback) {
        val state = NormalDownloadState(activity, finAppInfo, finAppletEventCallback)
        logAppletStatus(appContext.appId, getState(), state)
        setState(state)
        state.execute()
    }

    override fun startDirectDownload(finAppInfo: FinAppInfo, finAppletEventCallback: AppletEventCallback) {
        val state = CachedAppletLoader(activity, finAppInfo, finAppletEventCallback)
        logAppletStatus(appContext.appId, getState(), state)
        setState(state)
        state.execute()
    }

    override fun startCryptDownload(finAppInfo: FinAppInfo, finAppletEventCallback: AppletEventCallback) {
        val state = RemoteAppletLoader(activity, finAppInfo, finAppletEventCallback)
        logAppletStatus(appContext.appId, getState(), state)
        setState(state)
        state.execute()
    }

    override fun startColdStart(info: FinAppInfo?) {
        val state = ColdStartState(activity, info)
        logAppletStatus(appContext.appId, getState(), state)
        setState(state)
        state.execute()
    }

    override fun startHotStart() {
        val state = HotStartState(activity)
        logAppletStatus(appContext.appId, getState(), state)
        setState(state)
        state.execute()
    }

    override fun startPageLoad(isHitCache: Boolean) {
        val state = PageLoadState(activity, isHitCache)
        logAppletStatus(appContext.appId, getState(), state)
        setState(state)
        state.execute()
    }

    override fun enterServiceStart(eventListener: OnEventListener, gameJscoreUrl: String?) {
        val state = ServiceStartState(activity, eventListener, gameJscoreUrl)
        logAppletStatus(appContext.appId, getState(), state)
        setState(state)
        state.execute()
        setServiceLoaded(true)
        clearTimeout()
    }

    override fun enterServiceReady(eventListener: OnEventListener, gameJscoreUrl: String?) {
        val state = ServiceReadyState(activity, eventListener, gameJscoreUrl)
        logAppletStatus(appContext.appId, getState(), state)
        //已处于SuccessState时不再切换状态，只执行ServiceReadyState的逻辑
        if (getState() !is SuccessState) {
            setState(state)
        }
        state.execute()

        // Setting pageLoaded here, not serviceLoaded, is enough to stop the timeout, because the
        // timer fails only when both flags are false.
        setPageLoaded(true)
        clearTimeout()
    }

    /**
     * Unlike most transitions, no execute() is called here; the SuccessState is only stored and
     * the launch is marked finished.
     */
    override fun enterSuccess(startType: String, pagePath: String) {
        val state = SuccessState(activity, startType, pagePath)
        logAppletStatus(appContext.appId, getState(), state)
        setState(state)
        setTransitionDone(true)
    }

    override fun enterFailure(error: Error, showDialog: Boolean) {
        // Repeated failures are ignored, so the first error and showDialog value win and only one
        // FailureState is created; a current PageFailureState does not block this.
        if (getState() is FailureState) {
            return
        }
        val state = FailureState(activity, error, showDialog)
        logAppletStatus(appContext.appId, getState(), state)
        setState(state)
        setTransitionDone(true)
    }

    override fun enterPageFailure(pageCore: PageView2, error: Error) {
        // The state being replaced is handed to PageFailureState, and there is no guard, so a
        // second page failure wraps the first.
        val state = PageFailureState(activity, getState(), pageCore, error)
        logAppletStatus(appContext.appId, getState(), state)
        setState(state)
        state.execute()
        setTransitionDone(true)
    }

    override fun startLoadTimer() {
        // Only applets that have not already failed get a timer; for anything else this does
        // nothing and leaves any earlier timer in place.
        if (activity.mFinAppInfo.isApplet && getState() !is FailureState) {
            // Cancels a pending timer first, so calling this again restarts the countdown: if it
            // is started at 0 s and again at 6 s, the deadline moves to 16 s.
            timeoutHandler?.removeCallbacksAndMessages(null)
            timeoutHandler = Handler(Looper.getMainLooper()).apply {
                postDelayed({
                    // Rechecked when the delay expires: a finishing or destroyed activity, a
                    // loaded service or page, or an existing failure all skip the timeout failure.
                    if (!activity.isFinishing && !activity.isDestroyed && !isServiceLoaded() && !isPageLoaded() && getState() !is FailureState) {
                        FLog.e(TAG, "service load timeout!")
                        enterFailure(Error(13010, "", activity.getString(R.string.fin_applet_service_timeout)), false)
                    }
                }, 10000L)
            }
        }
    }

    override fun clearTimeout() {
        // A null token removes every callback and message posted to this handler, not only the
        // timeout runnable.
        timeoutHandler?.removeCallbacksAndMessages(null)
        timeoutHandler = null
    }

    override fun handleEvent(event: String) {
        FLog.d(TAG, "transitionState event=$event")
        // Eight event names map to download or unzip states, each built fresh and never executed;
        // any other name falls through to the current state object itself.
        val state = when (event) {
            "unzip_framework_start" -> PreloadDownloadState(activity)
            "unzip_sub_package_start" -> CacheDownloadState(activity)
            "download_framework_start" -> RestartAppletLoader(activity)
            "download_applet_start" -> PreloadAppletLoader(activity)
            "get_applet_info_start" -> TabAppletLoader(activity)
            "get_framework_info_start" -> WebAppletLoader(activity)
            "unzip_applet_start" -> ParallelDownloadState(activity)
            "download_sub_package_start" -> SplashAppletLoader(activity)
            else -> getState()
        }
        // For an unknown event, the else branch returned the very same object, so this is false
        // and neither the log nor the state changes.
        if (getState() != state) {
            logAppletStatus(appContext.appId, getState(), state)
            setState(state)
        }
    }

    companion object {
        private const val TAG = "FinAppletStateManager"
    }
}
