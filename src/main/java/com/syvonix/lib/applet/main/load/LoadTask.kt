/*
 * A builder-style loader for one applet: the with methods store the fetcher, the downloader, a
 * preset FrameworkInfo and the framework task, and withCallback starts the work, so it must be
 * called last. The fetcher's success moves the rest onto a new thread. That thread waits on a
 * latch for the download and the framework task, then posts one callback to the main thread. A
 * fetch failure goes straight to onAppletException on whatever thread the fetcher reports on.
 */
package com.syvonix.lib.applet.main.load

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.MainThreadHandler
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/**
 * Fetches the applet info, then downloads the package and resolves the framework side by side
 * (each counts the latch down once), and reports the outcome on the main thread. Setting the
 * callback, the last step of building the task, starts it.
 */
class LoadTask {

    /** Loads the applet info. */
    interface Fetcher<T, E> {
        fun load(onSuccess: (T) -> Unit, onFailure: (E) -> Unit)
    }

    /** Downloads the applet's package; must count [cd] down once. */
    interface DownloadTask {
        fun download(params: FinApplet, appletDownloadResult: AppletDownloadResult, cd: CountDownLatch)
    }

    /** Receives the package download's outcome. */
    interface AppletDownloadResult {
        fun onResult(result: LoadResult<DownloadStats, ApiError>)
    }

    /** Resolves the framework for the applet; must count [cd] down once. */
    interface FrameworkTask<T> {
        fun fetch(params: T, frameworkCallback: FrameworkCallback, cd: CountDownLatch)
    }

    /** Receives the framework's outcome. */
    interface FrameworkCallback {
        fun onSuccess(result: LoadResult<FrameworkInfo, ApiError>)
        fun onFailure(result: LoadResult<FrameworkInfo, ApiError>)
    }

    /** Told the task's outcome. */
    interface LoadCallback {
        fun onAppletException(apiError: ApiError)
        fun onFrameworkException(apiError: ApiError)
        fun onLoaded(applet: FinApplet, info: FrameworkInfo?, stats: DownloadStats)
    }

    /** Where the package came from and the file it is in. */
    class DownloadStats(val fromCache: Boolean, val file: File?)

    private var fetcher: Fetcher<FinApplet, ApiError>? = null
    private var downloader: DownloadTask? = null
    private var frameworkTask: FrameworkTask<FinApplet>? = null
    private var frameworkInfo: FrameworkInfo? = null

    fun withFetcher(fetcher: Fetcher<FinApplet, ApiError>) = apply { this.fetcher = fetcher }

    fun withDownloader(downloader: DownloadTask) = apply { this.downloader = downloader }

    fun withFrameworkInfo(info: FrameworkInfo) = apply { frameworkInfo = info }

    fun withFrameworkTask(task: FrameworkTask<FinApplet>) = apply { frameworkTask = task }

    fun withCallback(callback: LoadCallback) = apply {
        // Without a fetcher nothing starts and the callback is never called.
        val fetcher = fetcher ?: return@apply
        fetcher.load({ applet -> thread { load(applet, callback) } }, { callback.onAppletException(it) })
    }

    private fun load(applet: FinApplet, callback: LoadCallback) {
        val task = frameworkTask
        // One count is for the download; a second is added only when a framework task exists.
        val cd = CountDownLatch(if (task == null) 1 else 2)
        var download: LoadResult<DownloadStats, ApiError>? = null
        // A preset FrameworkInfo stands as the framework result unless the framework task reports
        // its own.
        var framework: LoadResult<FrameworkInfo, ApiError>? = frameworkInfo?.let { LoadResult(it, null) }
        // With no downloader its count is taken right here and download stays null, which ends in
        // onAppletException with code 9000.
        downloader?.download(applet, object : AppletDownloadResult {
            override fun onResult(result: LoadResult<DownloadStats, ApiError>) {
                download = result
            }
        }, cd) ?: cd.countDown()
        task?.fetch(applet, object : FrameworkCallback {
            override fun onSuccess(result: LoadResult<FrameworkInfo, ApiError>) {
                framework = result
            }

            override fun onFailure(result: LoadResult<FrameworkInfo, ApiError>) {
                framework = result
            }
        }, cd)
        // Blocks this worker thread until all counts are down. Each task must store its result
        // before counting down, or the check below sees null.
        cd.await()
        MainThreadHandler.getInstance().post {
            val stats = download?.data
            val frameworkError = framework?.error
            when {
                // A missing download is checked first, so it wins over a framework error. A
                // download with data plus a failed framework task gives onFrameworkException, and
                // no framework result at all gives onLoaded with null info.
                stats == null -> callback.onAppletException(download?.error ?: ApiError.withError("", 9000))
                frameworkError != null -> callback.onFrameworkException(frameworkError)
                else -> callback.onLoaded(applet, framework?.data, stats)
            }
        }
    }
}
