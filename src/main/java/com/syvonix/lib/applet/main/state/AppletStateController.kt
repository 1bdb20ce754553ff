/*
 * Defines the contract a launch driver offers to the rest of the applet. Start and enter methods
 * move it to a new step, query methods read the current step or the load flags, and a timer pair
 * guards against a load that never finishes. The default queries are all derived from getState(),
 * so they follow whatever state the implementation last stored.
 */
package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.checkupdate.AppletUpdateChecker
import com.syvonix.lib.applet.main.o.loadstate.ServiceStartState
import com.syvonix.lib.applet.main.state.result.FailureState
import com.syvonix.lib.applet.main.state.result.PageFailureState
import com.syvonix.lib.applet.main.state.result.SuccessState
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.page.PageView2

/**
 * 用于控制FinApplet状态流转逻辑
 */
interface AppletStateController {

    /**
     * 小程序是否正在启动中，包括状态检查、下载、解压、校验、启动API Service及加载小程序页面线程，启动未结束即表示：正在启动中
     */
    fun isInProgress(): Boolean {
        // 需要加完所有的非in progress状态
        return getState() !is SuccessState &&
                getState() !is FailureState &&
                getState() !is PageFailureState &&
                getState() !is AppletUpdateChecker
    }

    /**
     * 小程序启动是否失败
     */
    fun isFailed(): Boolean {
        // Only FailureState counts; a PageFailureState leaves this false, even though isInProgress
        // also reports false for it.
        return getState() is FailureState
    }

    /**
     * 小程序service是否已加载完成
     */
    fun isServiceLoaded(): Boolean

    /**
     * 小程序页面是否已加载完成
     */
    fun isPageLoaded(): Boolean

    /**
     * 判断当前是service start还是service ready
     */
    fun isServiceStarting(): Boolean {
        // True only for ServiceStartState, so a ServiceReadyState or any other state reads as
        // false.
        return getState() is ServiceStartState
    }

    /**
     * 启动流转是否已经可以停止
     */
    fun isTransitionDone(): Boolean

    /**
     * 获取当前状态
     */
    fun getState(): AppletState

    /**
     * 开始执行检查更新逻辑
     */
    fun startCheckUpdate(finAppInfo: FinAppInfo, localApplet: FinApplet, finAppletEventCallback: AppletEventCallback)

    /**
     * 开始执行下载逻辑
     */
    fun startNormalDownload(finAppInfo: FinAppInfo, finAppletEventCallback: AppletEventCallback)

    /**
     * 开启直接下载
     */
    fun startDirectDownload(finAppInfo: FinAppInfo, finAppletEventCallback: AppletEventCallback)

    /**
     * 开始执行解密下载逻辑
     */
    fun startCryptDownload(finAppInfo: FinAppInfo, finAppletEventCallback: AppletEventCallback)

    /**
     * 开始冷启动逻辑
     */
    fun startColdStart(info: FinAppInfo?)

    /**
     * 开始热启动逻辑
     */
    fun startHotStart()

    /**
     * 开始页面加载
     */
    fun startPageLoad(isHitCache: Boolean)

    /**
     * 使用本地缓存的小程序启动
     */
    fun startAppletWithInfo(finAppInfo: FinAppInfo, localApplet: FinApplet, finAppletEventCallback: AppletEventCallback)

    /**
     * 启动小程序
     */
    fun startApplet()

    /**
     * In AppletStateManager this also marks the service loaded and cancels the load timer, which
     * is what stops the timeout failure.
     */
    fun enterServiceStart(eventListener: OnEventListener, gameJscoreUrl: String?)

    fun enterServiceReady(eventListener: OnEventListener, gameJscoreUrl: String?)

    fun enterSuccess(startType: String, pagePath: String)

    /**
     * AppletStateManager ignores a second call while already failed, so the first error and its
     * showDialog choice are the ones kept.
     */
    fun enterFailure(error: Error, showDialog: Boolean)

    fun enterPageFailure(pageCore: PageView2, error: Error)

    fun setPageLoaded(loaded: Boolean)

    /**
     * Maps a progress event name to a download or unzip state; AppletStateManager leaves the state
     * unchanged for names it does not know.
     */
    fun handleEvent(event: String)

    fun clearTimeout()

    /**
     * 启动加载超时计时器
     */
    fun startLoadTimer()
}
