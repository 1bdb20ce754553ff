/*
 * Hands a batch version reply to DownloadAppletsLambda on a fresh thread. The store reaches it
 * only through an AsyncContext that holds the store weakly. The constructor's fields carry the
 * request's settings to that lambda. onAppletsInfo and onResult take the same path, and each call
 * starts its own thread.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.ext.AsyncContext
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import java.lang.ref.WeakReference
import kotlin.concurrent.thread

/**
 * Takes the batch version reply of a downloadApplets call and runs the per-applet checks on a
 * background thread, since they block until every applet has reported. [batchResp] is the api
 * server the applets are bound to.
 */
class DownloadAppletsCallback internal constructor(
    internal val store: StoreImpl,
    val appletType: String,
    val batchResp: String,
    val callback: FinSimpleCallback<List<AppletDownLoadInfo>>,
    isNeedDownload: Boolean
) {
    /** Whether the applets' files are fetched, or only their records updated. */
    val batchDownload: Boolean = isNeedDownload

    fun onResult(resp: GrayAppletVersionBatchResp?) {
        // Each reply gets its own named thread, and nothing here waits for it, so onResult returns
        // at once.
        thread(name = "downloadApplets") {
            DownloadAppletsLambda(this, resp).invoke(AsyncContext(WeakReference(store)))
        }
    }

    /** The plain request's reply; handled as [onResult]. */
    fun onAppletsInfo(resp: GrayAppletVersionBatchResp?) = onResult(resp)
}
