/*
 * Runs the applet service's JavaScript in a J2V8 runtime owned by a separate executor, posting the
 * V8-facing overrides to that executor instead of running them on the caller's thread. init builds
 * the executor, a game or thread variant chosen by the "isGame" flag, and its setupRuntime hook
 * registers the messageHandler Java callback, initialises the runtime and sets isV8Initialized.
 * Scripts travel as postMessage("executeScript", js[, id]) into MessageHandler, which runs them
 * and sends the result through MessageDispatchHandler to the ValueCallback stored under that id in
 * postMessageValueCallbacks. Script requests made before the runtime is ready are polled on the
 * handler, and onDestroy shuts the executor down and clears that flag.
 */
package com.syvonix.lib.applet.service.j2v8

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.webkit.ValueCallback
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.page.view.webview.initUserAgent
import com.syvonix.lib.applet.service.AppService

class J2V8AsyncEngine(appService: AppService) : J2V8Engine(appService) {

    companion object {
        private const val TAG = "J2V8AsyncEngine"
        /**
         * The only message code MessageDispatchHandler acts on; other codes are ignored.
         */
        private const val MSG_POST_MESSAGE_VALUE_CALLBACK = 1
    }

    /**
     * Callbacks waiting for a script result, keyed by the callback's hashCode as a string; an
     * entry leaves the map when its result is delivered or when onDestroy clears it.
     */
    private lateinit var postMessageValueCallbacks: MutableMap<String, ValueCallback<String>>
    private lateinit var v8Executor: J2V8Executor
    private lateinit var handler: MessageDispatchHandler
    /**
     * Set only in afterSetupRuntime and cleared in onDestroy; the script retry loops poll it.
     */
    private var isV8Initialized = false

    /**
     * Registered in afterSetupRuntime as the JavaScript-callable "messageHandler", so it runs
     * whenever script in the runtime calls that function.
     */
    class MessageHandler(private val engine: J2V8AsyncEngine) {

        /**
         * args[0] picks the command: "add" takes [name, value] and binds a global of one of the
         * listed types, and "executeScript" takes [script, optional callbackId]; any other command
         * does nothing.
         */
        fun messageHandler(args: V8Array) {
            val size = args.length()
            val type = args[0]
            if (type == "add") {
                if (size < 3) {
                    return
                }
                args[1]?.toString()?.apply {
                    // For example ["add", "foo", 3] becomes v8.add("foo", 3); a value of an
                    // unlisted type is skipped without error.
                    when (val value = args[2]) {
                        is V8Object -> engine.v8.add(this, value)
                        is String -> engine.v8.add(this, value)
                        is Int -> engine.v8.add(this, value)
                        is Double -> engine.v8.add(this, value)
                        is Boolean -> engine.v8.add(this, value)
                    }
                }
            } else if (type == "executeScript") {
                if (size < 2) {
                    return
                }
                val script = args[1]?.toString()
                if (script.isNullOrBlank()) {
                    return
                }
                val result: Any?
                try {
                    result = engine.v8.executeScript(script)

                    // With only [type, script] no callback is waiting, so the result is dropped
                    // here.
                    if (size <= 2) return
                } catch (e: Exception) {
                    e.printStackTrace()
                    return
                }
                val valueCallbackId = args[2]?.toString();
                if (valueCallbackId == null || valueCallbackId.isBlank()) {
                    return
                }
                // Arrays go through the runtime's own JSON.stringify, so the callback gets JSON
                // text, e.g. [1,2] arrives as "[1,2]"; other results arrive as their toString.
                if (result is V8Array) {
                    val json = engine.v8.getObject("JSON")
                    val _args = V8Array(engine.v8)
                    _args.push(result)
                    val resultStr = json.executeFunction("stringify", _args)

                    val finalResult = mapOf(
                            "valueCallbackId" to valueCallbackId,
                            "result" to resultStr?.toString())
                    // Only the id and the string cross to the handler's thread, where the callback
                    // is invoked.
                    engine.handler.obtainMessage(MSG_POST_MESSAGE_VALUE_CALLBACK, finalResult).sendToTarget()

                    // All three V8 handles are released once the message has been queued; only the
                    // stringified copy leaves the runtime.
                    json.release()
                    _args.release()
                    result.release()
                } else {
                    val finalResult = mapOf(
                            "valueCallbackId" to valueCallbackId,
                            "result" to result?.toString())
                    engine.handler.obtainMessage(MSG_POST_MESSAGE_VALUE_CALLBACK, finalResult).sendToTarget()
                }
            }
        }

    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates it, which
     * is the thread calling init.
     */
    private class MessageDispatchHandler(private val engine: J2V8AsyncEngine) : Handler() {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_POST_MESSAGE_VALUE_CALLBACK) {
                // remove makes each id fire at most once; an id already delivered or cleared by
                // onDestroy finds nothing and calls nothing.
                val finalResult = msg.obj as? Map<*, *> ?: return
                val valueCallbackId = finalResult["valueCallbackId"] as String?
                engine.postMessageValueCallbacks.remove(valueCallbackId)?.apply {
                    onReceiveValue(finalResult["result"] as String?)
                }
            }
        }
    }

    /**
     * cancel, post and postDelay hand tasks straight to the executor's queue.
     */
    override fun cancel(task: Runnable) {
        v8Executor.cancel(task)
    }

    override fun createAudioDataBuffer(length: Int) {
        // The buffer overrides wrap the base-class work in a task, so it runs on the executor's
        // thread rather than the caller's.
        v8Executor.post(Runnable {
            super.createAudioDataBuffer(length)
        })
    }

    override fun createBigDataBuffer(length: Int) {
        v8Executor.post(Runnable {
            super.createBigDataBuffer(length)
        })
    }

    override fun createZipDataBuffer(key: String, l: Int) {
        v8Executor.post(Runnable {
            super.createZipDataBuffer(key, l)
        })
    }

    override fun evaluateJavascript(js: String, valueCallback: ValueCallback<String>?) {
        // A blank script is answered with null at once, without waiting for the runtime.
        if (js.isBlank()) {
            valueCallback?.onReceiveValue(null)
            return
        }

        fun evaluateScript() {
            try {
                if (valueCallback == null) {
                    v8Executor.postMessage("executeScript", js)
                } else {
                    // The callback is stored before the message is posted, so the map already
                    // holds it when the result comes back.
                    val valueCallbackId = valueCallback.hashCode().toString()
                    postMessageValueCallbacks[valueCallbackId] = valueCallback
                    v8Executor.postMessage("executeScript", js, valueCallbackId)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // Retries every 20 ms until the V8 runtime is ready.
        fun tryEvaluateScript() {
            if (isV8Initialized) {
                evaluateScript()
            } else {
                handler.postDelayed(::tryEvaluateScript, 20)
            }
        }
        tryEvaluateScript()
    }

    /**
     * super.init runs first, and the handler is created before the executor starts, because the
     * retry loops post to it.
     */
    override fun init(params: Bundle) {
        super.init(params)
        postMessageValueCallbacks = mutableMapOf()
        handler = MessageDispatchHandler(this)
        // The user agent is filled in from the WebView when empty, so a value is ready to pass to
        // the runtime.
        if (TextUtils.isEmpty(FinAppEnv.userAgent)) {
            finAppDataSource.getWebView().initUserAgent()
        }
        val userAgent = FinAppEnv.userAgent

        // Called from the executor's setupRuntime; the flag is raised only after init(runtime,
        // userAgent), so polled scripts never run before that setup, and preLoadService follows.
        fun afterSetupRuntime(runtime: V8) {
            runtime.registerJavaMethod(MessageHandler(this), "messageHandler", "messageHandler", arrayOf(V8Array::class.java))
            init(runtime, userAgent)
            isV8Initialized = true
            preLoadService()
        }

        v8Executor =
                if (params.getBoolean("isGame", false)) {
                    object : J2V8GameExecutor(activity, "messageHandler") {
                        override fun setupRuntime(runtime: V8) {
                            afterSetupRuntime(runtime)
                        }
                    }
                } else {
                    object : J2V8ThreadExecutor(activity, "messageHandler") {
                        override fun setupRuntime(runtime: V8) {
                            afterSetupRuntime(runtime)
                        }
                    }
                }
        // Starting the executor leads to setupRuntime; until afterSetupRuntime finishes,
        // isV8Initialized stays false.
        v8Executor.start()
    }

    override fun injectArrayBufferMap(target: String, map: Map<String, Any>, encoding: String, id: String) {
        v8Executor.post(Runnable {
            super.injectArrayBufferMap(target, map, encoding, id)
        })
    }

    override fun injectArrayBufferTriple(target: String, tripleList: List<Triple<String, out Any, String>>, id: String) {
        v8Executor.post(Runnable {
            super.injectArrayBufferTriple(target, tripleList, id)
        })
    }

    override fun injectAudioDataBuffer(target: String, buffer: ByteArray, isEos: Boolean) {
        v8Executor.post(Runnable {
            super.injectAudioDataBuffer(target, buffer, isEos)
        })
    }

    override fun injectBigDataBuffer(target: String, buffer: ByteArray, ts: Int, eof: Int) {
        v8Executor.post(Runnable {
            super.injectBigDataBuffer(target, buffer, ts, eof)
        })
    }

    /**
     * Uses the same polling as evaluateJavascript but posts no callback id, so the script's result
     * is discarded.
     */
    override fun loadJavaScript(js: String) {
        fun evaluateScript() {
            try {
                v8Executor.postMessage("executeScript", js)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun tryEvaluateScript() {
            if (isV8Initialized) {
                evaluateScript()
            } else {
                handler.postDelayed(::tryEvaluateScript, 20L)
            }
        }
        tryEvaluateScript()
    }

    /**
     * Pending callbacks are dropped without being called, and removing the handler's callbacks
     * stops any retry loops still waiting for the runtime.
     */
    override fun onDestroy() {
        super.onDestroy()
        v8Executor.shutdown()
        postMessageValueCallbacks.clear()
        handler.removeCallbacksAndMessages(null)
        isV8Initialized = false
    }

    override fun post(task: Runnable) {
        v8Executor.post(task)
    }

    override fun postDelay(delay: Long, task: Runnable) {
        v8Executor.postDelayed(delay, task)
    }

    override fun releaseAudioDataBuffer() {
        v8Executor.post(Runnable {
            super.releaseAudioDataBuffer()
        })
    }

    override fun releaseBigDataBuffer() {
        v8Executor.post(Runnable {
            super.releaseBigDataBuffer()
        })
    }

    override fun releaseZipDataBuffer() {
        v8Executor.post(Runnable {
            super.releaseZipDataBuffer()
        })
    }

    /**
     * Behaves like the single-argument overload: it polls for the runtime, then posts the script
     * with no callback id.
     */
    override fun loadJavaScript(js: String, url: String) {
        fun evaluateScript() {
            try {
                v8Executor.postMessage("executeScript", js)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        fun tryEvaluateScript() {
            if (isV8Initialized) {
                evaluateScript()
            } else {
                handler.postDelayed(::tryEvaluateScript, 20L)
            }
        }
        tryEvaluateScript()
    }


}
