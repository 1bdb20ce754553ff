/*
 * Runs work off the main thread and back on it: runAsync submits a task to BackgroundExecutor with
 * its receiver reached through an AsyncContext, and runOnUiThread runs on the main looper through
 * MainHandler.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.os.Looper
import java.lang.ref.WeakReference
import java.util.concurrent.Future

// Used when no error handler is given: the error is ignored.
private val defaultErrorHandler: (Throwable) -> Unit = { }

internal fun <T> T.runAsync(
                       onError: ((Throwable) -> Unit)? = defaultErrorHandler,
                       task: AsyncContext<T>.() -> Unit): Future<Unit> {
    // Holding the receiver weakly lets it be collected while the task is still queued or running.
    val context = AsyncContext(WeakReference(this))
    return BackgroundExecutor.submit {
        try {
            context.task()
        } catch (thr: Throwable) {
            onError?.invoke(thr)
        }
    }
}

fun Context.runOnUiThread(f: Context.() -> Unit) {
    // Already on the main thread the block runs at once; otherwise it is posted and runs later.
    if (Looper.getMainLooper() == Looper.myLooper()) this.f() else MainHandler.handler.post { this.f() }
}
