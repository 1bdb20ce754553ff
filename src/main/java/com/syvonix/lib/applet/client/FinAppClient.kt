/*
 * Holds the SDK's process-wide state in the host. init stores the application and config, then
 * builds and initializes the FinAppManager, then starts the background fetch, and only then sets
 * initSuccess and calls back. The two extension API managers and appletApiManager exist from the
 * object's first use, so APIs can be registered before init. appletHandler must be assigned before
 * anything reads it. The process and X5 checks are worked out again on each call.
 */
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.os.Process
import com.syvonix.lib.applet.backgroundfetch.BackgroundFetcher
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.utils.ProcessUtil
import com.tencent.smtt.sdk.QbSdk

/**
 * The SDK's entry in the host process: [init] with the host's config, then the extension APIs,
 * the applet handler and the applet API manager.
 */
object FinAppClient {

    /** The applet screens run in a process whose name ends with this. */
    const val APPLET_PROCESS_SUFFIX = ":FinApp"

    var application: Application? = null
        private set

    var finAppConfig: FinAppConfig? = null
        private set

    /**
     * Set only at the end of init, so it stays false if FinAppManager.initialize or the fetch
     * start throws.
     */
    var initSuccess = false
        private set

    /** Starts applets and keeps their records; made by [init]. */
    var finAppManager: FinAppManager? = null
        private set

    /**
     * Reading it before the host assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var appletHandler: IAppletHandler

    val appletApiManager = AppletApiManager()

    private val extensionApiManager = ExtensionApiManager()
    /**
     * Two separate managers, one for native extension APIs and one for those the web views call,
     * so the same name can be registered in each.
     */
    private val extensionWebApiManager = ExtensionApiManager()

    /**
     * Takes the host's [config] and makes the [finAppManager], which sets up a store for the
     * configured server and checks the applets used before for updates (at most once a day, on
     * Wi-Fi), and starts the applets' periodic background fetch. The SDK key is checked when an
     * applet starts.
     */
    fun init(application: Application, config: FinAppConfig, callback: FinCallback<Any?>?) {
        this.application = application
        this.finAppConfig = config
        finAppManager = FinAppManager(application, config).also { it.initialize() }
        // The used applets' background data is fetched here, in the host, on the configured period
        // (0: never); the applets read it back through getBackgroundFetchData.
        BackgroundFetcher().startPeriodicFetch(config.backgroundFetchPeriod, application)
        initSuccess = true
        callback?.onSuccess(null)
    }

    /** The config [init] was given, or null before it. */
    @JvmName("currentFinAppConfig")
    fun getFinAppConfig(): FinAppConfig? = finAppConfig

    /**
     * True in a process the SDK started for applet screens, by the process name.
     */
    fun isFinAppProcess(context: Context): Boolean =
        ProcessUtil.getProcessName(context, Process.myPid())?.contains(APPLET_PROCESS_SUFFIX) == true

    /** True once this process's X5 (TBS) web view environment is set up. */
    fun isX5InitFinished(context: Context): Boolean = QbSdk.getIsInitX5Environment()

    fun getExtensionApiManager() = extensionApiManager

    fun getExtensionWebApiManager() = extensionWebApiManager
}
