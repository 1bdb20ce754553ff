/*
 * Base screen for an applet running in its own process, which talks to the host's AIDL server.
 * onCreate binds to the server; until onServiceConnected fires, every invokeAidlServerApi call is
 * queued. On connection the queue is replayed, the ServerCallback stub is registered so the server
 * can call back into this activity, and syncApp runs. Most applet-specific operations are open
 * hooks with empty bodies here, and the remote stub dispatches into them. Launch intents for the
 * library's own activities are stamped with the applet id, and task moves use transition
 * animations fetched from the server.
 */
package com.syvonix.lib.applet.main

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import android.webkit.ValueCallback
import android.widget.FrameLayout
import androidx.core.app.ActivityOptionsCompat
import com.syvonix.lib.applet.ipc.AidlServer
import com.syvonix.lib.applet.ipc.AidlServerApi
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.mop.plugins.maps.base.BaseActivity2 as BaseActivity
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.isOneOf
import com.syvonix.lib.applet.modules.ext.unsafeCast
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.prepareMoveTaskToBack
import com.syvonix.lib.applet.widget.ToastView
import org.json.JSONObject

open class FinAppBaseActivity : BaseActivity(), FinAppContextProvider {

    companion object {
        private const val TAG = "FinAppBaseActivity"
        /**
         * Extra key that fillIntent adds to intents launching the library's own activities; its
         * value is getAppId().
         */
        const val KEY_APP_ID = "fin_app_id"

        const val EXTRA_IS_SINGLE_TASK = "isSingleTask"
        const val EXTRA_IS_SINGLE_PROCESS = "isSingleProcess"
        const val EXTRA_FIN_HOST_APP_NIGHT_MODE = "hostAppNightMode"

        const val EXTRA_FIN_APP_INFO = "finAppInfo"
        const val EXTRA_FIN_APP_CONFIG = "finAppConfig"
        const val EXTRA_FIN_FROM_REQUESTED_ORIENTATION = "requestedOrientation"
        const val EXTRA_FIN_APP_EXTENSION_API_WHITE_LIST = "finAppExtensionWhiteList"

        const val EXTRA_ERROR = "error"

        /**
         * These four keys name entries both in activityTransitionAnim and in the map returned by
         * the server's getActivityTransitionAnim.
         */
        const val MAP_KEY_TO_FRONT_ENTER_ANIM = "toFrontEnterAnim"
        const val MAP_KEY_TO_FRONT_EXIT_ANIM = "toFrontExitAnim"
        const val MAP_KEY_TO_BACK_ENTER_ANIM = "toBackEnterAnim"
        const val MAP_KEY_TO_BACK_EXIT_ANIM = "toBackExitAnim"

        const val EXTRA_SESSION_ID = "sessionId"

        private const val TAG_TOAST_VIEW = "finToastView"

        const val ACTION_SERVICE_SUBSCRIBE_COOKIE_SET = "ACTION_SERVICE_SUBSCRIBE_COOKIE_SET"
        const val ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE = "ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE"
        const val ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER = "ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER"
    }

    /**
     * Holds calls made before the connection exists, in arrival order; onServiceConnected replays
     * and then clears them.
     */
    private var toBeInvokedAidlServerApis = arrayListOf<AidlServerApi>()
    /**
     * Set true on connect and false on disconnect. It decides whether invokeAidlServerApi runs a
     * call now or queues it, and whether onDestroy unbinds.
     */
    private var isServiceConnected: Boolean = false
    /**
     * Proxy to the remote server; it is non-null only after onServiceConnected has run.
     */
    private var appAidlServer: AidlServer? = null

    // 记录初始时的 bindService 的时间，超过1000ms后再次调用 bindService ，
    // 防止出现需要调用的 api 加入队列但是 onServiceConnected 回调不再执行的情况
    private var initialBindServiceTime: Long = 0
    /**
     * 用于保存开屏和关屏动画资源id
     */
    private val activityTransitionAnim: MutableMap<String, Int> = mutableMapOf(
        MAP_KEY_TO_FRONT_ENTER_ANIM to 0,
        MAP_KEY_TO_FRONT_EXIT_ANIM to 0,
        MAP_KEY_TO_BACK_ENTER_ANIM to 0,
        MAP_KEY_TO_BACK_EXIT_ANIM to 0
    )

    /**
     * A single stub instance, so the object unregistered in onDestroy is the same one registered
     * on connect.
     */
    private val callback = ServerCallback(this)
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            isServiceConnected = false
            Log.d(TAG, "onServiceDisconnected")
        }

        override fun onServiceConnected(name: ComponentName?, b: IBinder?) {
            appAidlServer = AidlServer.Stub.asInterface(b)
            b?.let {
                try {
                    // If the server process dies, the recipient unlinks itself and lets a subclass
                    // re-check its binding through checkBindAppletWithMainProcess. It then binds
                    // again, which leads to a fresh onServiceConnected.
                    it.linkToDeath(object : IBinder.DeathRecipient {
                        override fun binderDied() {
                            it.unlinkToDeath(this, 0)
                            FLog.d(TAG, "binderDied, Binder remote service once again")
                            checkBindAppletWithMainProcess()
                            bindService()
                        }
                    }, 0)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
            // The flag is set before the replay below, so each replayed invokeAidlServerApi runs
            // at once instead of being added back to the list being iterated.
            isServiceConnected = true
            // syncApp runs on every connection, including reconnects after the binder died.
            syncApp()
            try {
                appAidlServer?.registerCallback(callback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            Log.d(TAG, "onServiceConnected toBeInvokedAidlServerApi : ${toBeInvokedAidlServerApis.toString()}")

            toBeInvokedAidlServerApis.forEach {
                // Queued registerListener and unregisterListener calls are dropped rather than
                // replayed. Every other queued call runs, and a replayed openRoom also triggers
                // closeApplet.
                if (it.apiName != "unregisterListener" && it.apiName != "registerListener") {
                    invokeAidlServerApi(it.apiName) { appAidlServer ->
                        it.api(appAidlServer)
                    }
                }
            }
            // Emptying the queue after the replay keeps a later reconnect from repeating the same
            // calls.
            toBeInvokedAidlServerApis.clear()
        }
    }

    /**
     * The base body ignores action, so ServerCallback requests routed through it do nothing unless
     * a subclass overrides this.
     */
    open fun checkFinAppProcess(finAppProcess: FinAppProcess, action: () -> Unit) {
    }

    private fun bindService() {
        Log.d(TAG, "bindService")
        // Uses an implicit intent restricted to this app's package, with an action built from
        // packageName; BIND_AUTO_CREATE starts the service if it is not running.
        bindService(
            Intent().setPackage(packageName).setAction("$packageName.action.APP_AIDL_SERVER"),
            serviceConnection, BIND_AUTO_CREATE
        )
    }

    override fun startActivityForResult(intent: Intent?, requestCode: Int) {
        fillIntent(intent)
        super.startActivityForResult(intent, requestCode)
    }

    override fun startActivity(intent: Intent?) {
        fillIntent(intent)
        super.startActivity(intent)
    }

    private fun fillIntent(intent: Intent?) {
        // Only explicit intents whose target class lies under com.syvonix.lib.applet get the app
        // id. Implicit intents, which have no component, pass through unchanged.
        if (intent?.component?.className?.startsWith("com.syvonix.lib.applet") != true) {
            // none syvonix applets
            return
        }
        intent?.putExtra(KEY_APP_ID, getAppId())
    }

    override fun setRequestedOrientation(requestedOrientation: Int) {
        // 当Oreo 打开一些特殊的window时，由于透明限制，可能会触发系统问题
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            FLog.d(TAG, "avoid calling setRequestedOrientation when Oreo.")
            return
        }

        // Any throwable from the framework is printed, so a rejected orientation request does not
        // crash the activity.
        try {
            super.setRequestedOrientation(requestedOrientation)
        } catch(throwable: Throwable) {
            throwable.printStackTrace()
        }
    }

    private fun isTranslucentOrFloating(): Boolean {
        var result = false
        // Reads the hidden Window styleable array and calls the hidden
        // ActivityInfo.isTranslucentOrFloating by reflection on this activity's styled attributes.
        // If any lookup or call fails, false is returned and the orientation request goes ahead.
        try {
            val styleableRes = Class.forName("com.android.internal.R\$styleable")
            val windowField = styleableRes.getField("Window")
            val ints = windowField.get(null) as IntArray
            val ta = obtainStyledAttributes(ints)
            val m: java.lang.reflect.Method =
                ActivityInfo::class.java.getMethod("isTranslucentOrFloating", TypedArray::class.java)
            m.setAccessible(true)
            result = m.invoke(null, ta) as Boolean
            m.setAccessible(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    private fun fixOrientation(): Boolean {
        try {
            val field = Activity::class.java.getDeclaredField("mActivityInfo")
            field.setAccessible(true)
            val o = field.get(this) as ActivityInfo
            o.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            field.setAccessible(false)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    fun moveTaskToFront() {
        FLog.d(TAG, "onMoveTaskToFront")
        // If the ActivityManager service is unavailable, the move is skipped silently. The
        // animation ids stay at 0 until the server has supplied them.
        var am = (getSystemService(ACTIVITY_SERVICE) as? ActivityManager)
        am?.moveTaskToFront(
            taskId,
            ActivityManager.MOVE_TASK_NO_USER_ACTION,
            ActivityOptionsCompat.makeCustomAnimation(
                this,
                activityTransitionAnim[MAP_KEY_TO_FRONT_ENTER_ANIM]
                    ?: 0,
                activityTransitionAnim[MAP_KEY_TO_FRONT_EXIT_ANIM] ?: 0
            ).toBundle()
        )
    }

    fun moveTaskToBack(nonRoot: Boolean, swipeBack: Boolean = false): Boolean {
        // prepareMoveTaskToBack runs before the task moves; the returned Boolean is the platform's
        // result for moving the task.
        prepareMoveTaskToBack(this)
        val result = super.moveTaskToBack(nonRoot)
        // With swipeBack, 0, 0 means no pending transition plays; otherwise the back animations
        // from the server are used, which are still 0 if none were fetched.
        if (swipeBack) {
            overridePendingTransition(0, 0)
        } else {
            overridePendingTransition(
                activityTransitionAnim[MAP_KEY_TO_BACK_ENTER_ANIM] ?: 0,
                activityTransitionAnim[MAP_KEY_TO_BACK_EXIT_ANIM] ?: 0)
        }
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The connection is not yet established here, so the request below is queued.
        // initialBindServiceTime is recorded just after bindService and the request follows within
        // milliseconds, well under 1000 ms, so it does not trigger a second bind.
        bindService()
        initialBindServiceTime = System.currentTimeMillis()
        invokeAidlServerApi("getActivityTransitionAnim",
            {
                val map = it.getActivityTransitionAnim()
                // Each value is cast to Int. A missing or non-Int entry throws inside the lambda,
                // which invokeAidlServerApi catches and logs, leaving that entry and the later
                // ones at their previous values (0 by default).
                activityTransitionAnim[MAP_KEY_TO_FRONT_ENTER_ANIM] = map[MAP_KEY_TO_FRONT_ENTER_ANIM] as Int
                activityTransitionAnim[MAP_KEY_TO_FRONT_EXIT_ANIM] = map[MAP_KEY_TO_FRONT_EXIT_ANIM] as Int
                activityTransitionAnim[MAP_KEY_TO_BACK_ENTER_ANIM] = map[MAP_KEY_TO_BACK_ENTER_ANIM] as Int
                activityTransitionAnim[MAP_KEY_TO_BACK_EXIT_ANIM] = map[MAP_KEY_TO_BACK_EXIT_ANIM] as Int
            }
        )
    }

    open fun killDuplicateApplet(finAppProcess: FinAppProcess) {
    }

    open fun syncApp() {
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering is attempted only while the remote binder reports itself alive. Unbinding
        // depends on the connected flag, so it is skipped after a disconnect.
        if (appAidlServer?.asBinder()?.isBinderAlive == true) {
            try {
                appAidlServer?.unregisterCallback(callback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        if (isServiceConnected) {
            unbindService(serviceConnection)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) {
            return
        }
        // NFC discovery intents do not replace the activity's intent, so getIntent() keeps the
        // extras the applet was launched with; any other new intent becomes the current one.
        if (intent.action.isOneOf(arrayOf(
                NfcAdapter.ACTION_NDEF_DISCOVERED,
                NfcAdapter.ACTION_TECH_DISCOVERED,
                NfcAdapter.ACTION_TAG_DISCOVERED
            ))) return
        setIntent(intent)
    }

    fun invokeAidlServerApi(apiName: String, api: (AidlServer) -> Any?) {
        Log.d(TAG, "invokeAidlServerApi $apiName isServiceConnected : $isServiceConnected")
        // Runs after each call that executes immediately, including a replayed one; only openRoom
        // closes the applet afterwards.
        val afterInvoke = {
            if (listOf("openRoom").contains(apiName)) {
                closeApplet()
            }
        }
        when(isServiceConnected) {
            true -> {
                Log.d(TAG, "invokeAidlServerApi $apiName invoked")
                // 避免奔溃
                try {
                    // Exceptions from the remote call, including RemoteException or a
                    // NullPointerException from a null proxy, are logged, and afterInvoke still
                    // runs.
                    api(appAidlServer!!)
                } catch (e: Exception) {
                    Log.e(TAG, "invokeAidlServerApi:$apiName", e)
                }
                afterInvoke()
            }

            else -> {
                // Example: a call made 300 ms after onCreate's bind is only queued. One made 1500
                // ms after is queued and also calls bindService again. The start time is never
                // reset, so every queued call after the first second rebinds.
                toBeInvokedAidlServerApis.add(AidlServerApi(apiName, api))
                if (System.currentTimeMillis() - initialBindServiceTime > 1000) {
                    bindService()
                }
            }
        }
    }

    open fun closeApplet(swipeBack: Boolean = false) {
        // do nothing
    }

    fun getCurrentWebViewURL(valueCallback: ValueCallback<String>?) {
        // Adapts the platform ValueCallback to OnValueCallback for the Compat hook; with a null
        // valueCallback the value is dropped.
        getCurrentWebViewURLCompat(object : OnValueCallback<String> {
            override fun onReceiveValue(t: String?) {
                valueCallback?.onReceiveValue(t)
            }
        })
    }

    open fun serviceEvaluateJavascript(js: String, callback: FinSimpleCallback<String>) {
        // do nothing
    }

    open fun serviceSubscribeCallbackHandlerCompat(event: String?, params: String?, viewId: Int, valueCallback: OnValueCallback<String>?) {
        // do nothing
    }

    open fun webSubscribeCallbackHandlerCompat(event: String?, params: String?, viewId: Int, valueCallback: OnValueCallback<String>?) {
        // do nothing
    }

    open fun getCurrentWebViewURLCompat(valueCallback: OnValueCallback<String>?) {
        // do nothing
    }

    open fun getCurrentWebViewUserAgent(): JSONObject {
        // do nothing
        return JSONObject()
    }

    open fun ifLoadingStatusMoveTaskToFront(appId : String?): Boolean {
        // do nothing
        return false
    }

    fun serviceSubscribeCallbackHandler(event: String?, params: String?, viewId: Int, callback: ValueCallback<String>?) {
        // Same adaptation for the service subscribe hook; a null callback drops the reply.
        serviceSubscribeCallbackHandlerCompat(event, params, viewId, object : OnValueCallback<String> {
            override fun onReceiveValue(t: String?) {
                callback?.onReceiveValue(t)
            }
        })
    }

    fun webSubscribeCallbackHandler(event: String?, params: String?, viewId: Int, valueCallback: ValueCallback<String>?) {
        // Same adaptation for the web subscribe hook; a null valueCallback drops the reply.
        webSubscribeCallbackHandlerCompat(event, params, viewId, object : OnValueCallback<String> {
            override fun onReceiveValue(t: String?) {
                valueCallback?.onReceiveValue(t)
            }
        })
    }

    open fun checkBindAppletWithMainProcess() {
        // do none
    }

    open fun capturePicture(snapShotWholePage: Boolean, onGet: (Bitmap) -> Unit) {
        // do none
    }

    open fun capturePicture(onGet: (Bitmap) -> Unit) {
        // do none
    }

    open fun reportEvent(eventId: String, data: String) {
        // do nothing
    }

    open fun showGlobalTip(title: String, icon: String) {
        // Looks up an existing toast by tag on the decor view, so repeated tips reuse one
        // ToastView instead of stacking new ones. The decor view is cast to FrameLayout to add it.
        var toastView: FrameLayout? = window.decorView.findViewWithTag(TAG_TOAST_VIEW)
        if (toastView == null) {
            toastView = ToastView(this)
            toastView.tag = TAG_TOAST_VIEW
            window.decorView.unsafeCast<FrameLayout>().addView(toastView)
        }
        toastView.unsafeCast<ToastView>().showForever(title, icon)
    }

    open fun onNavigateBackApp(appId: String, result: String?) {
        // By default this brings the applet's task to the front; appId and result are not used
        // here.
        moveTaskToFront()
    }

    open fun getAppId(): String {
        // fillIntent stamps this empty default id on launch intents unless a subclass overrides
        // it.
        return ""
    }

    override fun getAppContext(): FinAppContext {
        // Throws in this base class, so the ServerCallback methods that read the app context
        // (getFinAppInfo, getPerformanceList, setUserId, tracePerformance) fail unless a subclass
        // supplies one.
        throw NotImplementedError()
    }
}
