/*
 * Runs the applet's JavaScript service in a J2V8 runtime on its own thread while relaying DevTools
 * protocol messages between a remote debugger and that runtime. A main-looper handler receives
 * coded messages: one starts the V8 thread, and the others carry DevTools requests, V8 replies,
 * the debugger-enable signal and disconnects. Each request is routed by its method name: straight
 * to V8Messenger, through DevToolsDispatcher, or onto the V8 thread's queue. Calls that touch the
 * runtime are posted to that thread, and script loading is retried every 20 ms until the runtime
 * is initialized and, for package scripts and loadJavaScript, the debugger is enabled.
 */
package com.syvonix.lib.applet.service.j2v8

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.webkit.ValueCallback
import com.eclipsesource.v8.V8
import com.syvonix.lib.applet.debugger.devtools.DevToolsDispatcher
import com.syvonix.lib.applet.debugger.devtools.CdpMethods
import com.syvonix.lib.applet.debugger.devtools.V8Messenger
import com.syvonix.lib.applet.debugger.devtools.runtime.RuntimeMethodNames
import com.syvonix.lib.applet.debugger.engine.DebugEngineCallback
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.view.webview.initUserAgent
import com.syvonix.lib.applet.service.AppService
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.SoLibraryNames
import com.syvonix.lib.applet.rest.model.Package
import org.json.JSONObject

class J2V8DebuggerEngine(appService: AppService) : J2V8Engine(appService) {
    /**
     * Assigned on the V8 thread by the first task queued in initV8, so only work queued behind
     * that task can rely on it.
     */
    lateinit var v8Messenger: V8Messenger
    lateinit var handlerThread: HandlerThread
    private var mainHandler: Handler? = null
    lateinit var v8ThreadHandler: Handler
    /**
     * Set on the V8 thread once init and preLoadService have finished; the main-thread retry loops
     * poll it.
     */
    private var isV8Initialized = false
    /**
     * Turned on by a MSG_DEBUGGER_ENABLE message and never turned off in this class; script
     * loading waits for it.
     */
    private var isDebuggerEnabled = false

    /**
     * If loading the native library throws, the error is only logged and initHandler is skipped,
     * so mainHandler stays null.
     */
    init {
        try {
            System.load(AppFileUtils.getLibraryPath(activity.applicationContext, SoLibraryNames.libraryName()))
            initHandler()
        } catch (t: Throwable) {
            FLog.e(TAG, "load j2v8 so failed", t)
        }
    }

    private fun initHandler() {
        // Because this handler is bound to the main looper, every coded message is processed on
        // the main thread, whichever thread sends it, including the one that creates the V8
        // thread.
        mainHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                when (msg.what) {
                    MSG_FROM_DEV_TOOL -> {
                        // Payloads of MSG_FROM_DEV_TOOL and MSG_FROM_V8 must be Strings; any other
                        // obj type throws ClassCastException here.
                        val msgObj = msg.obj as String
                        onReceivedMessageFromDevTools(msgObj)
                    }

                    MSG_FROM_V8 -> {
                        val msgObj = msg.obj as String
                        DevToolsDispatcher.sendMessageToDevTools(msgObj)
                    }

                    // The V8 runtime is not started in the constructor; it waits for this message.
                    MSG_INIT_V8 -> {
                        initV8()
                    }

                    MSG_DEBUGGER_ENABLE -> {
                        isDebuggerEnabled = true
                    }

                    MSG_ON_DISCONNECT -> {
                        DevToolsDispatcher.onDevToolsDisconnect()
                    }
                }
            }
        }
    }

    private fun initV8() {
        handlerThread = HandlerThread("v8Thread")
        handlerThread.start()
        // Only MSG_FROM_DEV_TOOL_V8_HANDLER is handled here; runnables posted to this handler run
        // on the thread without going through handleMessage.
        v8ThreadHandler = object : Handler(handlerThread.looper) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                when (msg.what) {
                    MSG_FROM_DEV_TOOL_V8_HANDLER -> {
                        val msgObj = msg.obj as String
                        v8Messenger.onReceiveMessageFromDevTools(msgObj)
                    }
                }
            }
        }
        DevToolsDispatcher.init(DebugEngineCallback(this))
        // The runtime is created on the new thread because J2V8 binds a runtime to the thread that
        // created it; the messenger also receives mainHandler.
        v8ThreadHandler.post {
            v8 = V8.createV8Runtime(null, AppFileUtils.getLibraryPath(activity.applicationContext, SoLibraryNames.libraryName()))
            v8Messenger = V8Messenger(v8, mainHandler)
            DevToolsDispatcher.setV8Messenger(v8Messenger, v8ThreadHandler)
        }

        // The user agent is read on the main thread before posting; if it is empty, initUserAgent
        // fills FinAppEnv.userAgent and the value is read again.
        var userAgent = FinAppEnv.userAgent
        if (TextUtils.isEmpty(FinAppEnv.userAgent)) {
            finAppDataSource.getContext().initUserAgent()
            userAgent = FinAppEnv.userAgent
        }

        // This task is queued on the same looper after the creation task, so v8 already exists
        // when init runs. The flag is raised last, so the retry loops post no work before
        // preLoadService has finished.
        v8ThreadHandler.post {
            init(v8, userAgent)
            preLoadService()
            isV8Initialized = true
        }
    }

    override fun init(params: Bundle) {
        super.init(params)
        // Remote debugging connects RemoteDebugManager to mainHandler; the !! requires the native
        // library to have loaded, because initHandler runs only then.
        if (finAppInfo.appType == "remoteDebug") {
            val debugInfo = finAppInfo.debugInfo
            val manager = RemoteDebugManager
            manager.start(activity, debugInfo?.channelId, debugInfo?.url)
            manager.setHandler(mainHandler!!)
        }
    }

    private fun onReceivedMessageFromDevTools(msgObj: String) {
        // Empty text is dropped; any other text must be a JSON object with a string method, or
        // JSONObject or getString throws JSONException.
        if (msgObj == "") return
        val obj = JSONObject(msgObj)
        val method = obj.getString("method")
        if (method.startsWith("Runtime") && method == RuntimeMethodNames.ignoredMethod()) return
        // The direct method skips both the dispatcher and the V8 thread queue: it is invoked on
        // V8Messenger from the main thread, with id defaulting to 0 when absent and params
        // possibly null.
        if (method == CdpMethods.directMethod()) {
            val id = obj.optLong("id")
            val params = obj.optJSONObject("params")
            v8Messenger.callMethod(id, method, params)
            return
        }
        // These three checks are independent: a matching method is handed to the dispatcher and
        // still forwarded below, and every other method is forwarded unchanged.
        if (method == CdpMethods.mirroredMethod()) {
            DevToolsDispatcher.handleDevToolsMethod(method, obj)
        }
        if (method == CdpMethods.observedMethod()) {
            DevToolsDispatcher.handleDevToolsMethod(method, obj)
        }
        if (method == CdpMethods.trackedMethod()) {
            DevToolsDispatcher.handleDevToolsMethod(method, obj)
        }
        // Forwarding goes through the V8 thread handler, so V8Messenger processes the text on the
        // runtime's thread.
        v8ThreadHandler.sendMessage(v8ThreadHandler.obtainMessage(MSG_FROM_DEV_TOOL_V8_HANDLER, msgObj))
    }

    /**
     * Task scheduling is not offered by this engine: post, postDelay and cancel all throw
     * UnsupportedOperationException.
     */
    override fun post(task: Runnable) {
        throw UnsupportedOperationException("Not support yet")
    }

    override fun postDelay(delay: Long, task: Runnable) {
        throw UnsupportedOperationException("Not support yet")
    }

    override fun cancel(task: Runnable) {
        throw UnsupportedOperationException("Not support yet")
    }

    /**
     * Each buffer operation is posted rather than run inline, so the parent's work runs on the V8
     * thread in the order the calls were made.
     */
    override fun createAudioDataBuffer(size: Int) {
        v8ThreadHandler.post { super.createAudioDataBuffer(size) }
    }

    override fun releaseAudioDataBuffer() {
        v8ThreadHandler.post { super.releaseAudioDataBuffer() }
    }

    override fun injectAudioDataBuffer(target: String, buffer: ByteArray, flag: Boolean) {
        v8ThreadHandler.post { super.injectAudioDataBuffer(target, buffer, flag) }
    }

    override fun createBigDataBuffer(maxByteSize: Int) {
        v8ThreadHandler.post { super.createBigDataBuffer(maxByteSize) }
    }

    override fun releaseBigDataBuffer() {
        v8ThreadHandler.post { super.releaseBigDataBuffer() }
    }

    override fun injectBigDataBuffer(target: String, buffer: ByteArray, offset: Int, size: Int) {
        v8ThreadHandler.post { super.injectBigDataBuffer(target, buffer, offset, size) }
    }

    override fun createZipDataBuffer(key: String, maxByteSize: Int) {
        v8ThreadHandler.post { super.createZipDataBuffer(key, maxByteSize) }
    }

    override fun releaseZipDataBuffer() {
        v8ThreadHandler.post { super.releaseZipDataBuffer() }
    }

    override fun injectArrayBufferMap(target: String, map: Map<String, Any>, encoding: String, id: String) {
        v8ThreadHandler.post { super.injectArrayBufferMap(target, map, encoding, id) }
    }

    override fun injectArrayBufferTriple(target: String, tripleList: List<Triple<String, Any, String>>, id: String) {
        v8ThreadHandler.post { super.injectArrayBufferTriple(target, tripleList, id) }
    }

    override fun evaluateJavascript(js: String, resultCallback: ValueCallback<String>?) {
        // Retries on the main thread every 20 ms until V8 is ready
        fun dispatch() {
            if (isV8Initialized) {
                // The first check runs on the caller's thread. If mainHandler is null, nothing is
                // retried and the script is dropped. For example, a call made 50 ms before the
                // runtime is ready is checked again about three times.
                v8ThreadHandler.post { super.evaluateJavascript(js, resultCallback) }
            } else {
                mainHandler?.postDelayed({ dispatch() }, 20)
            }
        }

        dispatch()
    }

    override fun injectPackageJss(result: List<Package>) {
        fun dispatch() {
            // Unlike evaluateJavascript, package scripts also wait for the debugger-enable
            // message, so none run before it arrives. Until it arrives, the check repeats every 20
            // ms until onDestroy clears the main handler's queue.
            if (isV8Initialized && isDebuggerEnabled) {
                v8ThreadHandler.post { super.injectPackageJss(result) }
            } else {
                mainHandler?.postDelayed({ dispatch() }, 20)
            }
        }

        dispatch()
    }

    override fun loadJavaScript(js: String) {
        fun dispatch() {
            // Same two-flag gate as injectPackageJss, so plain scripts also wait for the debugger
            // to be enabled.
            if (isV8Initialized && isDebuggerEnabled) {
                v8ThreadHandler.post { super.loadJavaScript(js) }
            } else {
                mainHandler?.postDelayed({ dispatch() }, 20)
            }
        }

        dispatch()
    }

    override fun loadJavaScript(js: String, url: String) {
        fun dispatch() {
            if (isV8Initialized && isDebuggerEnabled) {
                v8ThreadHandler.post { super.loadJavaScript(js, url) }
            } else {
                mainHandler?.postDelayed({ dispatch() }, 20)
            }
        }

        dispatch()
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Queued V8 work is cleared first, and then close is posted so it runs on the
            // runtime's own thread; quitSafely lets that already-queued close finish before the
            // looper stops.
            v8ThreadHandler.removeCallbacksAndMessages(null)
            v8ThreadHandler.post { v8.close() }
            handlerThread.quitSafely()
        } catch (t: Throwable) {
            FLog.e(TAG, "quit handler", t)
        }
        // Cancels pending 20 ms retries, so no deferred script is posted to a quitting thread;
        // isDebuggerEnabled is left unchanged.
        mainHandler?.removeCallbacksAndMessages(null)
        isV8Initialized = false
    }

    companion object {
        private const val TAG = "J2V8DebuggerEngine"

        /**
         * Codes 1 to 5 are dispatched by mainHandler on the main thread; 6 is used only by
         * v8ThreadHandler for DevTools text forwarded to V8Messenger.
         */
        const val MSG_FROM_DEV_TOOL = 1
        const val MSG_FROM_V8 = 2
        const val MSG_INIT_V8 = 3
        const val MSG_DEBUGGER_ENABLE = 4
        const val MSG_ON_DISCONNECT = 5
        const val MSG_FROM_DEV_TOOL_V8_HANDLER = 6
    }
}
