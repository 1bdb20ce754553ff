/*
 * Holds the one shared pool that background tasks go to. submit wraps a Kotlin function in a
 * Callable and hands back its Future.
 */
package com.syvonix.lib.applet.modules.ext

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The thread pool that runAsync's tasks run on; its threads are daemons, so they never keep the
 * process alive.
 */
internal object BackgroundExecutor {

    /**
     * The size is fixed at twice the CPU count, so 4 cores give 8 threads, and further tasks wait
     * in the queue.
     */
    private val executor: ExecutorService =
        Executors.newFixedThreadPool(2 * Runtime.getRuntime().availableProcessors()) { runnable ->
            Thread(runnable, "fin-applet-async").apply { isDaemon = true }
        }

    fun <T> submit(task: () -> T): Future<T> = executor.submit(Callable { task() })
}
