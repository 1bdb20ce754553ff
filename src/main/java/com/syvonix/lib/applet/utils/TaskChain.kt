/*
 * Holds one unit of work and the handlers attached by its fluent setters, then runs it either
 * inline through execute or on BackgroundExecutor through start. start captures the bound screen,
 * runs the work off the main thread and posts the outcome to MainHandler, dropping it if that
 * screen has finished. then builds a new chain whose work runs both functions back to back; it
 * carries the bound screen but not the handlers. Handlers are read only when the outcome is
 * delivered.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import com.syvonix.lib.applet.modules.ext.BackgroundExecutor
import com.syvonix.lib.applet.modules.ext.MainHandler
import com.syvonix.lib.applet.modules.log.FLog

/**
 * A piece of work run off the main thread, its result or error handed over on the main thread.
 * Bound to a screen with [withActivity], the work is given that screen, and its outcome is dropped
 * when the screen is finishing or gone by then.
 */
class TaskChain<T> private constructor(private val work: (Activity?) -> T) {

    private var resultHandler: ((T) -> Unit)? = null
    private var errorHandler: ((Throwable) -> Unit)? = null
    /**
     * Null means unbound: the work gets null and start always delivers the outcome.
     */
    private var activity: Activity? = null
    /**
     * Only execute calls the start and finally handlers; start skips both.
     */
    private var startHandler: (() -> Unit)? = null
    private var finallyHandler: (() -> Unit)? = null

    /** Told the work's result. */
    fun onResult(handler: (T) -> Unit): TaskChain<T> = apply { resultHandler = handler }

    /** Told what the work threw; without it the error is only logged. */
    fun onError(handler: (Throwable) -> Unit): TaskChain<T> = apply { errorHandler = handler }

    /**
     * Binds the screen that the work receives and whose state gates delivery in start; then copies
     * it to the chained task.
     */
    fun withActivity(activity: Activity): TaskChain<T> = apply { this.activity = activity }

    /** Bound to the screen [activity], as [withActivity]. */
    fun bindTo(activity: Activity): TaskChain<T> = withActivity(activity)

    /** Told what the work threw, as [onError]. */
    fun onFailure(handler: (Throwable) -> Unit): TaskChain<T> = onError(handler)

    /** The work followed, on the same thread, by [next] given its result; bound to the same screen. */
    fun <R> then(next: (T) -> R): TaskChain<R> {
        // The new chain wraps this chain's work function, so this chain's handlers are not called.
        // With of { 2 }.then { it * 3 }, the new chain's result handler gets 6.
        val chained = TaskChain { next(work(it)) }
        activity?.let { chained.withActivity(it) }
        return chained
    }

    /** Told before the work starts (by [execute]). */
    fun onStart(handler: () -> Unit): TaskChain<T> = apply { startHandler = handler }

    /** Told the work's result, as [onResult]. */
    fun onSuccess(handler: (T) -> Unit): TaskChain<T> = onResult(handler)

    /** Told once the work has ended, after its result or error (by [execute]). */
    fun onFinally(handler: () -> Unit): TaskChain<T> = apply { finallyHandler = handler }

    /**
     * Runs the work on the calling thread, now: the start handler, the work, then its result's or
     * error's handler, then the finally handler, all on this thread.
     */
    fun execute() {
        startHandler?.invoke()
        try {
            val result = work(activity)
            resultHandler?.invoke(result)
        } catch (e: Throwable) {
            // With no error handler the safe call yields null, and the elvis operator falls
            // through to logging. A throw from the result handler also lands here.
            errorHandler?.invoke(e) ?: FLog.e(TAG, "task failed", e)
        } finally {
            // Runs whether the work succeeded, failed or a handler threw.
            finallyHandler?.invoke()
        }
    }

    fun start() {
        // Captured before submitting, so a later withActivity doesn't change the screen this run
        // uses.
        val screen = activity
        BackgroundExecutor.submit {
            // runCatching holds the result or the throwable until it can be handed over on the
            // main thread.
            val outcome = runCatching { work(screen) }
            MainHandler.handler.post {
                // For a finishing or destroyed screen, the outcome is dropped silently: neither
                // handler runs and nothing is logged.
                if (screen != null && (screen.isFinishing || screen.isDestroyed)) {
                    return@post
                }
                outcome.onSuccess { resultHandler?.invoke(it) }.onFailure { e ->
                    errorHandler?.invoke(e) ?: FLog.e(TAG, "task failed", e)
                }
            }
        }
    }

    companion object {
        private const val TAG = "TaskChain"

        /** The work [work]. */
        @JvmStatic
        fun <T> of(work: () -> T): TaskChain<T> = TaskChain { work() }

        /** The work [work], as [of]. */
        @JvmStatic
        fun <T> create(work: () -> T): TaskChain<T> = of(work)

        /** The work [work] on [input]; it is given the bound screen (null when none) and [input]. */
        @JvmStatic
        fun <I, T> of(input: I, work: (Activity?, I) -> T): TaskChain<T> = TaskChain { work(it, input) }
    }
}
