/*
 * Runs one V8 runtime on a private looper thread. start builds the thread and queues the runtime's
 * creation first, so every task or message posted later finds it ready. shutdown clears the queue
 * and queues the release last, and the runtime field is read and written only inside tasks on that
 * thread.
 */
package com.syvonix.lib.applet.service.j2v8

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array

/**
 * The worker thread of a J2V8 engine: it creates the engine's V8 runtime on its own thread (V8 is
 * bound to the thread that made it), hands it to [setupRuntime], then runs the work posted to it in
 * order; [postMessage] calls the runtime's [messageHandler] function with the strings as one array.
 */
abstract class J2V8Executor(
    private val context: Context,
    private val messageHandler: String,
    threadName: String,
    threadPriority: Int
) {
    private val thread = HandlerThread(threadName, threadPriority)
    /**
     * Set in start; calling post, postDelayed, cancel, postMessage or shutdown before start
     * throws, because this is still uninitialized.
     */
    private lateinit var handler: Handler
    private var runtime: V8? = null

    /** Called on the worker thread once the runtime exists, before any posted work runs. */
    protected abstract fun setupRuntime(runtime: V8)

    /** Starts the thread and creates the runtime on it (global object aliased as `window`). */
    fun start() {
        // The thread has to be running before its looper is asked for, and looper waits until the
        // thread has prepared it.
        thread.start()
        handler = Handler(thread.looper)
        handler.post {
            val v8 = V8.createV8Runtime("window", context.cacheDir.absolutePath)
            runtime = v8
            setupRuntime(v8)
        }
    }

    fun post(task: Runnable) {
        handler.post(task)
    }

    /**
     * Arguments come as delay then task, the reverse of Handler's order.
     */
    fun postDelayed(delay: Long, task: Runnable) {
        handler.postDelayed(task, delay)
    }

    fun cancel(task: Runnable) {
        handler.removeCallbacks(task)
    }

    /** Calls the runtime's [messageHandler] with [message] as its one (array) argument. */
    fun postMessage(vararg message: String) {
        handler.post {
            // After shutdown's release this is null, so a message that still runs then is dropped.
            val v8 = runtime ?: return@post
            val strings = V8Array(v8)
            message.forEach { strings.push(it) }
            // postMessage("a", "b") calls the function with one argument, the array ["a", "b"].
            val parameters = V8Array(v8).push(strings)
            try {
                v8.executeVoidFunction(messageHandler, parameters)
            } finally {
                // Both arrays hold native handles, and the finally block frees them even when the
                // script throws.
                parameters.release()
                strings.release()
            }
        }
    }

    /** Drops pending work, releases the runtime on its thread and ends the thread. */
    fun shutdown() {
        // This also removes the creation task if it has not run yet, in which case the release
        // below finds nothing to free.
        handler.removeCallbacksAndMessages(null)
        handler.post {
            runtime?.release(false)
            runtime = null
        }
        thread.quitSafely()
    }
}
