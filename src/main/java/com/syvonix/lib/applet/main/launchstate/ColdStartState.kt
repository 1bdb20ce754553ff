/*
 * Runs a cold launch of an applet inside FinAppHomeActivity when the state is entered.
 * onStateEnter delegates to launchApplet, which validates the launch info, installs the content
 * layout the activity supplies, initializes logging and builds the window: insets, orientation,
 * status bar, title bar and loading page. Only after that does it call the base onStateEnter to
 * record the start event. If the intent carries no launch error, it checks the session id, starts
 * any task handler, registers receivers and refreshes title and icon; otherwise it hands the error
 * to the applet loader. Both paths end by reporting onAppCreate through invokeAidlServerApi.
 */
package com.syvonix.lib.applet.main.launchstate

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.res.Configuration
import android.graphics.Color
import android.net.ConnectivityManager
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.updatePadding
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.ipc.AppCreateParams
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.ext.appletTaskHandlers
import com.syvonix.lib.applet.modules.ext.enableDisplayCutout
import com.syvonix.lib.applet.modules.ext.fullScreenOnBySystemUiFlags
import com.syvonix.lib.applet.modules.ext.nullToEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.registerReceiverCompat
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.modules.ext.setStatusBarTransparent
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.log_delegate.LogConfigurator
import com.syvonix.lib.applet.modules.log_delegate.LogInitializer
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.NetworkChangeCallback
import com.syvonix.lib.applet.utils.ThemeModeUtil

internal class ColdStartState(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo?
) : BaseStartState(activity) {
    /**
     * Launch info given to the constructor; only startApplet reads it, while the rest of the class
     * uses the inherited finAppInfo.
     */
    private val appInfo = appInfo

    /**
     * 启动小程序
     */
    private fun startApplet(intent: Intent, finAppInfo: FinAppInfo?): Boolean {
        // Returns false and finishes the activity when the info is null or has no appId, so
        // launchApplet stops before touching the window; otherwise files are prepared for the
        // store name and appId pair and the container is initialized.
        if (finAppInfo == null) {
            FLog.e(TAG, "Invalid finAppInfo, start applet failed.")
            activity.finish()
            return false
        }

        if (finAppInfo.appId.isNullOrEmpty()) {
            FLog.e(TAG, "Invalid appId, start applet failed.")
            activity.finish()
            return false
        }

        AppFileUtils.prepareAppletFiles(
            activity,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.appId
        )

        // Null when the intent has no such extra; it is passed to initAppInfo as is.
        val finAppExtensionWhiteList =
            intent.getStringArrayListExtra("finAppExtensionWhiteList")

        finAppletContainer.initAppInfo(
            finAppInfo,
            finAppExtensionWhiteList,
            false
        )
        return true
    }

    /**
     * A non-null Error stored under "error" sends launchApplet down the failure path instead of
     * the normal start.
     */
    private fun getLaunchError(intent: Intent): Error? {
        return intent.getParcelableExtra("error")
    }

    /**
     * Registers the network monitor for connectivity broadcasts and the service-subscribe
     * receiver, both guarded by the activity's broadcast permission.
     */
    private fun registerReceivers() {
        val finAppNetworkMonitor = finAppletContainer.networkMonitor()
        activity.registerReceiverCompat(
            finAppletContainer.networkMonitor(),
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
            activity.broadcastPermission(),
            null
        )
        // Each connectivity change is forwarded to appletHandler with the availability flag and
        // the network type.
        finAppNetworkMonitor.setNetworkChangeCallback(object : NetworkChangeCallback {
            override fun onNetworkChanged(isNetworkAvailable: Boolean, networkType: String) {
                appletHandler.notifyAppletState(isNetworkAvailable, networkType)
            }
        })

        val appId = finAppInfo.appId
        // The cookie actions carry the appId as a suffix, so for appId "a1" the filter matches
        // ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.a1 but not another applet's cookie broadcasts.
        val subscribeFilter = IntentFilter("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER").apply {
            addAction("ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE.$appId")
            addAction("ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.$appId")
        }
        activity.registerReceiverCompat(
            finAppletContainer.serviceSubscribeReceiver(),
            subscribeFilter,
            activity.broadcastPermission(),
            null
        )
    }

    private fun setupTitleBar() {
        capsuleView.apply {
            // The more button is shown unless the container reports the menu hidden.
            setupButtons(false, !finAppletContainer.isMenuHidden())
            setOnMoreButtonClickListener(
                View.OnClickListener {
                    // With no current page, a click does nothing.
                    finAppletContainer.currentPage()?.onMoreButtonClick()
                }
            )
            setOnCloseButtonClickListener(
                View.OnClickListener {
                    finAppletContainer.closeApplet()
                }
            )

            // In dark theme the capsule buttons switch to the light style only when the UI config
            // auto-adapts dark mode and names no custom loading layout class.
            if (ThemeModeUtil.getCurrentThemeMode(activity) == "dark") {
                val uiConfig = finAppConfig.uiConfig
                if (uiConfig != null && uiConfig.isAutoAdaptDarkMode && uiConfig.loadingLayoutCls == null) {
                    setButtonStyle("light")
                }
            }
        }
    }

    private fun setupLoadingPage() {
        // Uses the activity's loading layout if it is ready; otherwise this thread polls every
        // millisecond until the layout appears or async inflation is reported as failed.
        val loadingPage = activity.loadingLayout
        if (loadingPage == null) {
            val startTime = System.currentTimeMillis()
            var hasInit = false
            var realLayout: IFinAppletLoadingPage? = null
            while (true) {
                // On inflation failure the page is built by reflection from the configured class
                // name, or the default page class; the class needs a public constructor taking a
                // Context.
                if (activity.loadingLayoutAsyncInflateFailure) {
                    hasInit = true
                    val v = finAppConfig.uiConfig?.loadingLayoutCls ?: FinAppletDefaultLoadingPage::class.java.name
                    finAppletContainer.setLoadingPage(
                        Class.forName(v)
                            .getConstructor(Context::class.java)
                            .newInstance(activity) as IFinAppletLoadingPage
                    )
                    break
                }
                try {
                    Thread.sleep(1L)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
                realLayout = activity.loadingLayout
                if (realLayout != null) {
                    break
                }
            }
            // hasInit stays false only when the loop ended because the layout appeared, so
            // realLayout is non-null here.
            if (!hasInit) {
                FLog.d(
                    TAG,
                    "set loading page waiting end, waiting time:${System.currentTimeMillis() - startTime}"
                )
                finAppletContainer.setLoadingPage(realLayout!!)
            }
        } else {
            finAppletContainer.setLoadingPage(loadingPage)
        }
        // Clears the activity's reference once the container holds the page.
        activity.loadingLayout = null
        // Index 1 makes the applet view the second child of rootLayout, filling it in both
        // directions (-1 is MATCH_PARENT).
        rootLayout.addView(appletView, 1, RelativeLayout.LayoutParams(-1, -1))
    }

    /**
     * The loading page must be set up and attached before it is updated and made visible.
     */
    private fun showLoadingPage() {
        setupLoadingPage()
        finAppletContainer.updateLoadingPage()
        appletView.getLoadingLayout().visibility = View.VISIBLE
    }

    private fun setupWindow() {
        ViewCompat.setOnApplyWindowInsetsListener(
            activity.findViewById<FrameLayout>(R.id.capsuleLayout),
            OnApplyWindowInsetsListener { v, insets ->
                val top = insets.systemWindowInsetTop
                // Status bar mode 2 drops the top inset: with a 63 px inset the capsule layout
                // gets 0 padding in mode 2 and 63 px in any other mode.
                val topHeight = if (finAppletContainer.statusBarMode() == 2) {
                    0
                } else {
                    top
                }
                v.updatePadding(top = topHeight)
                insets
            }
        )
        activity.enableDisplayCutout()
        // Float mode skips orientation and status bar styling; otherwise the orientation comes
        // from the intent extra, defaulting to portrait.
        if (!finAppConfig.isFloatModel) {
            activity.requestedOrientation =
                activity.intent.getIntExtra("requestedOrientation", SCREEN_ORIENTATION_PORTRAIT)

            val statusBarColor =
                if (ThemeModeUtil.getCurrentThemeMode(activity) == "dark") {
                    Color.BLACK
                } else {
                    Color.WHITE
                }

            // Portrait gets a transparent status bar and landscape goes full screen; any other
            // orientation value leaves the bars as they are here.
            when (activity.screenOrientation()) {
                Configuration.ORIENTATION_PORTRAIT -> {
                    activity.setStatusBarTransparent(null, statusBarColor)
                }
                Configuration.ORIENTATION_LANDSCAPE -> {
                    activity.fullScreenOnBySystemUiFlags(null, statusBarColor)
                }
            }
        }
        // The title bar and loading page are set up before onWindowCreated is signalled.
        activity.configFloatWindow(rootLayout)
        setupTitleBar()
        showLoadingPage()
        finAppletContainer.onWindowCreated()

        // Falls back to UI_MODE_NIGHT_NO when the configuration is null.
        finAppletContainer.updateNavigationBar(activity.resources.configuration?.uiMode ?: Configuration.UI_MODE_NIGHT_NO)
    }

    private fun launchApplet() {
        val intent = activity.intent
        // startApplet has already finished the activity when it returns false.
        if (startApplet(intent, appInfo).not()) {
            return
        }
        var finApplet: FinApplet? = null
        // The stored applet record is fetched only when the info lacks an avatar; its name and
        // icon are applied after the window is built.
        if (finAppInfo.appAvatar.isNullOrEmpty())
            runAsync {
                finApplet = appletDbManager.getApplet(finAppInfo.appId, finAppInfo.appType)
            }
        finAppletContainer.setSingleTask(intent.getBooleanExtra("isSingleTask", false))
        finAppletContainer.setSingleProcess(intent.getBooleanExtra("isSingleProcess", false))

        val appId = finAppInfo.appId
        // The session is created before the content view is set and before onAppletOpened is
        // reported.
        activity.finAppletContainer.sessionHelper().createSession()

        val captureLayout = activity.contentLayout
        // Same wait as for the loading page: if the activity has no content layout yet, this
        // thread polls every millisecond until one is set, then logs how long it waited.
        if (captureLayout != null) {
            activity.setContentView(captureLayout)
        } else {
            val startTime = System.currentTimeMillis()
            var realLayout: View? = null
            while (true) {
                try {
                    Thread.sleep(1L)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
                realLayout = activity.contentLayout
                if (realLayout != null) {
                    break
                }
            }
            FLog.d(
                TAG,
                "set content view waiting end, waiting time:${System.currentTimeMillis() - startTime}"
            )
            activity.setContentView(realLayout!!)
        }
        // Cleared after use, as with loadingLayout.
        activity.contentLayout = null

        // Environment and logging are initialized before the first FLog.d for this applet.
        FinAppEnv.onActivityCreate(appId, activity)
        FLog.init(activity, appId, finAppConfig)
        LogConfigurator.configure(finAppConfig)
        LogInitializer.initialize(finAppConfig)
        FLog.d(TAG, String.format("Applet [%s] open", appId))
        activity.finAppletContainer.sessionHelper().onAppletOpened()
        // The launch events and the favorite refresh run off this thread.
        runAsync {
            trackLaunch()
        }
        setupWindow()

        // Runs BaseStartState.onStateEnter, which records the "start" event; the override below
        // replaces it, so this is the only place this class triggers it.
        super.onStateEnter()

        val error = getLaunchError(intent)
        // Without a launch error: verify the session id, start any task handler registered for
        // this appId, register receivers and events, then refresh title and icon from the stored
        // record.
        if (error == null) {
            checkSessionId(intent)
            appletTaskHandlers()[appId]?.start(appId)
            registerReceivers()
            EventHelper.registerEvent(activity)
            // flag records whether a name or icon was applied, so the loading page is redrawn only
            // when something changed.
            var flag = false
            finApplet?.let {
                it.name?.let { name ->
                    flag = true
                    finAppInfo.appTitle = name
                }
                it.icon?.let { icon ->
                    flag = true
                    finAppInfo.appAvatar = icon
                }
                if (flag)
                    finAppletContainer.updateLoadingPage()
            }
            runAsync {
                appService.updateAppInfo(finAppInfo)
            }
        } else {
            // With a launch error only the failure is entered; notifyAppCreate still runs below.
            appletHandler.appletLoader.enterFailure(error, false)
        }
        notifyAppCreate()
    }

    /**
     * Reports the new applet instance through the AIDL server API with this process id, the task
     * id, the session id and the app fields; nullable string fields go through nullToEmpty.
     */
    private fun notifyAppCreate() {
        val appId = finAppInfo.appId
        val sessionId = finAppletContainer.sessionId()
        FLog.d(TAG, "onAppCreate : $appId, $sessionId")
        activity.invokeAidlServerApi("onAppCreate") {
            val myPid = android.os.Process.myPid()
            it.onAppCreate(
                AppCreateParams(
                    myPid,
                    activity.taskId,
                    sessionId,
                    finAppInfo.codeId,
                    appId,
                    finAppInfo.appType.nullToEmpty(),
                    finAppInfo.appVersion.nullToEmpty(),
                    finAppInfo.md5.nullToEmpty(),
                    finAppInfo.finStoreConfig.storeName.nullToEmpty(),
                    finAppInfo.frameworkVersion.nullToEmpty(),
                    finAppletContainer.isSingleTask(),
                    finAppletContainer.isSingleProcess(),
                    finAppInfo.fromAppId,
                    lifecycleManager.isRunningBackgroundTasks,
                    lifecycleManager.backgroundTime()
                )
            )
        }
    }

    /**
     * Does not call super directly; launchApplet does that after the window is set up, and only if
     * startApplet succeeds.
     */
    override fun onStateEnter() {
        launchApplet()
    }

    /**
     * check sessionId between process
     */
    private fun checkSessionId(intent: Intent) {
        // The intent's session id is compared with the one returned by the server API; equal ids
        // need no action.
        val extraSessionId = intent.getStringExtra("sessionId").nullToEmpty()
        activity.invokeAidlServerApi("getSessionId") {
            val sessionId = it.sessionId
            FLog.d(
                TAG,
                "sessionId:$sessionId,extraSessionId:$extraSessionId, ${extraSessionId == sessionId}"
            )
            if (sessionId != extraSessionId) {
                // When bound to the main process: mark the process killed, report it, and show a
                // non-cancelable dialog whose confirm button finishes the applet on the server
                // side and in the container. Otherwise the local session adopts the server's id.
                if (finAppConfig.isBindAppletWithMainProcess) {
                    finAppletContainer.setProcessKilled(true)
                    FLog.d(TAG, "onAppCreate,different sessionId ,kill process")
                    val appId = finAppInfo.appId
                    it.onAppletProcessKilled(appId)
                    // A configured notice takes precedence over the string resource.
                    val tip = finAppConfig.killAppletProcessNotice ?: activity.getString(R.string.fin_applet_app_closed_need_reopen_applet).orDefault()
                    AlertDialog.Builder(activity)
                        .setMessage(tip)
                        .setPositiveButton(
                            activity.getString(R.string.fin_picker_confirm)
                        ) { dialog, which ->
                            it.finishApplet(appId)
                            finAppletContainer.finishApplet()
                        }
                        .setCancelable(false)
                        .show()
                } else {
                    activity.finAppletContainer.syncSessionId(sessionId)
                }
            }
        }
    }

    companion object {
        private const val TAG = "ColdStartState"
    }
}
