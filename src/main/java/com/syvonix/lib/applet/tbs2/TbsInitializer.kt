/*
 * Gets the X5 web engine (TBS) ready for the app and reports each stage to a TbsInstallListener.
 * checkInit is the only entry point. It stops early when the config disables TBS or when a core is
 * already installed. Otherwise it either downloads a core file from a configured URL and installs
 * it (initLocalTbsCore, then install, then installLocalTbsCore), or lets QbSdk download and
 * initialise the core itself. Both paths can end in pollCheckTbsInstall, which checks the
 * installed version once a second for up to 60 tries and then reports the result. The lazy HTTP
 * client, cookie manager and main-thread handler are shared by all calls on one instance, and
 * listener callbacks may arrive on network, timer or main threads.
 */
package com.syvonix.lib.applet.tbs2

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.runAsync
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.webview.WebViewCookieManager
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.IoUtils
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener
import com.tencent.smtt.utils.TbsLog
import com.tencent.smtt.utils.TbsLogClient
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

/**
 * Holds the Context used for every QbSdk call and for finding the core files on disk. Each
 * instance builds its own client, cookie manager and handler the first time they are used.
 */
open class TbsInitializer(private val context: Context) {

    /**
     * Several paths call onTbsReady right before onInitFinish, so a listener can receive both. In
     * onInitFinish, the first flag tells whether X5 is in use and the second tells whether setup
     * succeeded.
     */
    interface TbsInstallListener {
        fun onDownloadFinish2(isSuccess: Boolean)
        fun onProgress(progress: Int)
        fun onInstallFinish2()
        fun onTbsReady()
        fun onInitFinish(isX5Core: Boolean, isSuccess: Boolean)
        fun onDisabled()
    }

    private val okHttpClient by lazy {
        // The 100-second timeouts also cover streaming the whole core file in one response. The
        // client is only built when the local-core path makes its first request.
        OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .build()
    }

    private val cookieManager by lazy { WebViewCookieManager() }

    /**
     * Calling removeCallbacksAndMessages(null) on this handler inside the callbacks below clears
     * every pending post, including the delayed install notice.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * When clearTbsCookie is true, cookies for the configured domains are removed once the core is
     * reset or initialised.
     */
    fun checkInit(clearTbsCookie: Boolean = false, finAppConfig: FinAppConfig, listener: TbsInstallListener? = null) {

        // A disabled config returns before any QbSdk call, so onDisabled is the only callback the
        // listener gets.
        if (finAppConfig.isDisableTbs) {
            FLog.d("Tbs", "Tbs is disabled")
            listener?.onDisabled()
            return
        }

        QbSdk.disableSensitiveApi()
        TbsLog.setTbsLogClient(TbsLogClient(context))

        val tbsVersion = QbSdk.getTbsVersion(context)
        FLog.d("Tbs", "tbsVersion: $tbsVersion")
        // A positive version means a core is already installed. The listener then gets onTbsReady
        // only and never onInitFinish.
        if (tbsVersion > 0) {
            listener?.onTbsReady()
            return
        }

        // isUseLocalTbsCore selects the self-managed download instead of the SDK's own download.
        if (finAppConfig.isUseLocalTbsCore) {
            initLocalTbsCore(finAppConfig, listener)
        } else {
            val canLoadX5 = QbSdk.canLoadX5(context)
            FLog.d("Tbs", "Tbs canLoadX5: $canLoadX5")
            if (canLoadX5) {
                if (clearTbsCookie || !FinAppClient.isX5InitFinished(context)) {

                } else {
                    // This branch runs when the core can load, init has already finished and no
                    // cookie clearing was asked for. It reports success with X5 and skips
                    // initialisation.
                    listener?.onInitFinish(true, true)
                    return
                }
            } else {
                // When X5 cannot load, the SDK state is reset before initialising. With
                // clearTbsCookie set, cookies are removed here and again in onCoreInitFinished
                // below.
                QbSdk.reset(context)
                if (clearTbsCookie) {
                    removeCookies(finAppConfig)
                }
            }

            // Lets the SDK download the core over mobile data too. The listener registered next
            // forwards the SDK's download and install events.
            QbSdk.setDownloadWithoutWifi(true)
            QbSdk.setTbsListener(object : TbsListener {
                /**
                 * 下载X5内核时回调
                 * @param progress 当前的下载进度
                 */
                override fun onDownloadProgress(progress: Int) {
                    FLog.d("Tbs", "Tbs onDownloadProgress : $progress")
                    listener?.onProgress(progress)
                }

                /**
                 * 下载X5内核进行回调
                 * @param progress 当前的下载进度
                 */
                override fun onDownloadFinish(progress: Int) {
                    FLog.d("Tbs", "Tbs onDownloadFinish : $progress")
                    // A download counts as successful only when the final progress is exactly 100.
                    listener?.onDownloadFinish2(progress == 100)
                }

                /**
                 * 安装X5内核进行回调
                 * @param installing 当前的内核安装进度，200时为安装成功
                 */
                override fun onInstallFinish(installing: Int) {
                    FLog.d("Tbs", "Tbs onInstallFinish : $installing")
                    if (installing == 200) {
                        // 安装成功后延迟2秒通知
                        handler.postDelayed({
                            // Running this clears every other queued post on the handler before
                            // the install notice goes out.
                            handler.removeCallbacksAndMessages(null)
                            listener?.onInstallFinish2()
                        }, 2000)
                    }
                }
            })

            // Initialisation runs asynchronously, and the two callbacks arrive later.
            QbSdk.initX5Environment(context, object : QbSdk.PreInitCallback {
                override fun onCoreInitFinished() {
                    FLog.d("Tbs", "onCoreInitFinished")
                    if (clearTbsCookie) {
                        removeCookies(finAppConfig)
                    }
                }

                /**
                 * @param isX5 是否使用X5内核
                 */
                override fun onViewInitFinished(isX5: Boolean) {
                    FLog.d("Tbs", "onViewInitFinished isX5Core: $isX5")
                    // The result is handled on the main thread. Clearing pending messages first
                    // cancels an onInstallFinish2 post that is still waiting out its 2-second
                    // delay.
                    handler.post {
                        handler.removeCallbacksAndMessages(null)
                        if (isX5) {
                            listener?.onTbsReady()
                            // The first flag passes canLoadX5 as it was read before
                            // initialisation, not isX5.
                            listener?.onInitFinish(canLoadX5, true)
                        } else {
                            // The view is not X5 yet, so the core may still be downloading or
                            // installing. The version is polled until it appears or the tries run
                            // out.
                            pollCheckTbsInstall(listener, false)
                        }
                    }
                }
            })
        }
    }

    /**
     * Reuses a core file already downloaded if a HEAD request shows its ETag is unchanged, and
     * downloads it otherwise. Both routes end in install().
     */
    private fun initLocalTbsCore(config: FinAppConfig, listener: TbsInstallListener?) {
        FLog.d("Tbs", "initLocalTbsCore")

        val file = "armeabi_release.tbs"
        // Only arm64-v8a gets its own file. Every other ABI falls back to the armeabi build.
        val name = when (Build.CPU_ABI) {
            "arm64-v8a" -> "arm64-v8a_release.tbs"
            else -> file
        }
        // The file name is appended to tbsCoreUrl by plain concatenation, so the configured prefix
        // must end with its own path separator.
        val url = config.tbsCoreUrl + name

        val tbsFilePath = AppFileUtils.getTbsCoreDir(context)
        val tbsCoreCacheFile = AppFileUtils.getTbsCoreDownloadInfoCacheFile(context)
        // This is the downloaded copy that is kept. tbsCoreCacheFile stores the url and ETag it
        // came from.
        val tbsCoreFile = File(tbsFilePath, "tbs_core_release.apk")

        // install() hands QbSdk a fresh copy, so the kept download stays in place for the next
        // ETag check. Any exception reports onTbsReady and then a failed init.
        fun install() {
            FLog.d("Tbs", "initLocalTbsCore install")
            val targetFile = File(tbsFilePath, "tbs_core_install.apk")
            try {
                targetFile.delete()
                tbsCoreFile.copyTo(targetFile, true)
                installLocalTbsCore(targetFile, listener)
            } catch (e: Exception) {
                e.printStackTrace()
                listener?.onTbsReady()
                listener?.onInitFinish(false, false)
            }
        }

        fun download() {
            FLog.d("Tbs", "initLocalTbsCore download")
            // The old core and its cache info are deleted first, so a failed download leaves no
            // file pair for the ETag check to reuse.
            tbsCoreFile.delete()
            tbsCoreCacheFile.delete()
            val tempFile = File(tbsFilePath, "tbs_core_release.apk.tmp")
            // A failure to create the file is only logged, because onResponse tries to create it
            // again.
            if (!tempFile.exists() || !tempFile.isFile) {
                try {
                    val isSuccess = tempFile.createNewFile()
                    FLog.d(
                        "Tbs",
                        "initLocalTbsCore download tempFile isSuccess = $isSuccess ;exists = ${tempFile.exists()}"
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val request = Request.Builder()
                .url(url)
                .build()
            // The callbacks run on an OkHttp thread, so every listener call made from here comes
            // from that thread.
            okHttpClient.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    FLog.e("Tbs", "initLocalTbsCore download failed: ${e.message}")
                    tempFile.delete()
                    listener?.onDownloadFinish2(false)
                }

                override fun onResponse(call: Call, response: Response) {
                    val code = response.code()
                    FLog.d("Tbs", "initLocalTbsCore download code: $code")
                    // Any status other than 200, such as 206 or 304, is treated as a failed
                    // download.
                    if (code != 200) {
                        tempFile.delete()
                        listener?.onDownloadFinish2(false)
                        return
                    }

                    var inputStream: InputStream? = null
                    var bis: BufferedOutputStream? = null
                    try {
                        val body = response.body()!!
                        val max = body.contentLength()
                        inputStream = body.byteStream()
                        val tempFileExists = tempFile.exists()
                        FLog.d(
                            "Tbs",
                            "initLocalTbsCore download tempFile exists = $tempFileExists"
                        )
                        if (!tempFileExists) {
                            tempFile.parentFile?.mkdirs()
                            tempFile.createNewFile()
                            FLog.d(
                                "Tbs",
                                "initLocalTbsCore download tempFile exists = ${tempFile.exists()}"
                            )
                        }
                        bis = BufferedOutputStream(FileOutputStream(tempFile))
                        var len = -1
                        val buf = ByteArray(8192)
                        var progress = 0
                        var lastProgress = -1
                        while (inputStream.read(buf).also { len = it } != -1) {
                            bis.write(buf, 0, len)
                            progress += len
                            // Progress is a whole-number percentage of contentLength. For example,
                            // 1,000,000 bytes read out of 4,000,000 gives 25. onProgress fires
                            // only when that number changes.
                            val newProgress = (progress * 1f / max * 100).toInt()
                            if (newProgress != lastProgress) {
                                lastProgress = newProgress
                                FLog.d(
                                    "Tbs",
                                    "initLocalTbsCore Tbs onDownloadProgress : $newProgress"
                                )
                                listener?.onProgress(newProgress)
                            }
                        }
                        bis.flush()
                        // The rename happens only after the whole body is written and flushed, so
                        // a partial download stays under the .tmp name.
                        tempFile.renameTo(tbsCoreFile)
                        listener?.onDownloadFinish2(true)
                        // The ETag is saved together with the url so the next run can compare it
                        // with a HEAD request.
                        val eTag = response.header("Etag")
                        FLog.d("Tbs", "initLocalTbsCore download eTag: $eTag")
                        val tbsCoreCache = TbsCoreDownloadInfoCache(url, eTag)
                        if (tbsCoreCacheFile.exists()) {
                            if (!tbsCoreCacheFile.isFile) {
                                tbsCoreCacheFile.createNewFile()
                            }
                        } else {
                            tbsCoreCacheFile.createNewFile()
                        }
                        tbsCoreCacheFile.writeText(gSon.toJson(tbsCoreCache))
                        FLog.d("Tbs", "initLocalTbsCore download success")
                        // Installation starts right after the download, on this same callback
                        // thread. installLocalTbsCore then moves the SDK work onto runAsync.
                        install()
                    } catch (e: Exception) {
                        // An exception while writing, renaming or saving the cache removes all
                        // three files, so the next call starts a fresh download.
                        e.printStackTrace()
                        tempFile.delete()
                        tbsCoreFile.delete()
                        tbsCoreCacheFile.delete()
                        listener?.onDownloadFinish2(false)
                    } finally {
                        // Both streams are closed whether or not writing succeeded.
                        IoUtils.closeQuietly(inputStream, bis)
                    }
                }
            })
        }

        // A HEAD request fetches only the headers, so the ETag can be compared without downloading
        // the body again.
        fun checkDownload(tbsCoreCache: TbsCoreDownloadInfoCache) {
            FLog.d("Tbs", "initLocalTbsCore checkDownload")
            val request = Request.Builder()
                .url(url)
                .method("HEAD", null)
                .build()
            okHttpClient.newCall(request).enqueue(object : Callback {
                // A network failure, like a non-200 reply below, falls back to installing the file
                // already on disk instead of failing.
                override fun onFailure(call: Call, e: IOException) {
                    FLog.e("Tbs", "initLocalTbsCore checkDownload failed: ${e.message}")
                    install()
                }

                override fun onResponse(call: Call, response: Response) {
                    val code = response.code()
                    FLog.d("Tbs", "initLocalTbsCore checkDownload code: $code")
                    if (code == 200) {
                        val eTag = response.header("Etag")
                        FLog.d("Tbs", "initLocalTbsCore checkDownload eTag: $eTag")
                        // ETag未变化时直接安装本地内核，否则重新下载
                        if (eTag == tbsCoreCache.eTag) {
                            install()
                        } else {
                            download()
                        }
                    } else {
                        install()
                    }
                }
            })
        }

        // 本地已有内核文件且缓存信息有效时，先校验远端ETag
        if (tbsCoreFile.exists() && tbsCoreFile.length() > 0 && tbsCoreCacheFile != null && tbsCoreCacheFile.exists()) {
            val text = tbsCoreCacheFile.readText()
            if (text.isNotBlank()) {
                var tbsCoreCache: TbsCoreDownloadInfoCache? = null
                try {
                    // A cache file that cannot be parsed leaves tbsCoreCache null and, like a
                    // blank file, leads to a full download.
                    tbsCoreCache = gSon.fromJson(text, TbsCoreDownloadInfoCache::class.java)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                FLog.d("Tbs", "initLocalTbsCore cache: $tbsCoreCache")
                // The cache is trusted only for the same url, so changing the ABI or tbsCoreUrl
                // forces a new download.
                if (tbsCoreCache != null && tbsCoreCache.url == url && !tbsCoreCache.eTag
                        .isNullOrBlank()
                ) {
                    checkDownload(tbsCoreCache)
                    return
                }
            }
        }
        download()
    }

    /**
     * The install and init callbacks here only log. The outcome is reported by polling the
     * installed version, and an exception during install or init reports a failed init instead.
     */
    private fun installLocalTbsCore(targetFile: File, listener: TbsInstallListener?) {
        FLog.d("Tbs", "installLocalTbsCore start")
        runAsync {
            try {
                QbSdk.installLocalTbsCore(context, 1, targetFile.absolutePath)
                QbSdk.initX5Environment(context, object : QbSdk.PreInitCallback {
                    override fun onCoreInitFinished() {
                        FLog.d("Tbs", "installLocalTbsCore onCoreInitFinished")
                    }

                    override fun onViewInitFinished(p0: Boolean) {
                        FLog.d("Tbs", "installLocalTbsCore onViewInitFinished p0: $p0")
                    }
                })
                pollCheckTbsInstall(listener, true)
            } catch (e: Exception) {
                FLog.d("Tbs", "installLocalTbsCore：${e.message}")
                listener?.onTbsReady()
                listener?.onInitFinish(false, false)
            }
        }
    }

    /**
     * Each call starts its own Timer thread that runs immediately and then every 1000 ms. pollNum
     * is only changed on that thread, and the timer is cancelled on either outcome.
     */
    private fun pollCheckTbsInstall(listener: TbsInstallListener?, isLocalTbsCore: Boolean) {
        try {
            var pollNum = 0
            val timer = Timer()
            timer.schedule(object : TimerTask() {
                override fun run() {
                    pollNum += 1
                    val tbsVersion = QbSdk.getTbsVersion(context)
                    FLog.d(
                        "Tbs",
                        "isLocalTbsCore=$isLocalTbsCore  pollCheckTbsInstall version: $tbsVersion"
                    )
                    // Success always reports X5 in use, whichever path started the polling.
                    if (tbsVersion > 0) {
                        FLog.d("Tbs", "isLocalTbsCore=$isLocalTbsCore pollCheckTbsInstall success")
                        listener?.onTbsReady()
                        listener?.onInitFinish(true, true)
                        timer.cancel()
                        return
                    }
                    //一分钟还不能初始化X5
                    if (pollNum >= 60) {
                        listener?.onTbsReady()
                        listener?.onInitFinish(false, false)
                        timer.cancel()
                    }
                }
            }, 0, 1000)
        } catch (e: Exception) {
            FLog.d("Tbs", "isLocalTbsCore=$isLocalTbsCore pollCheckTbsInstall：${e.message}")
        }
    }

    private fun removeCookies(config: FinAppConfig?) {
        // A null config or a null domain list skips removal without any callback.
        val domains = config?.needToRemoveCookiesDomains ?: return
        cookieManager.removeCookies(domains)
    }

}
