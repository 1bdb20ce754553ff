/*
 * Downloads every applet named in a batch version response and reports all the results at once. It
 * runs on the StoreImpl's async context, converts each entry to a FinApplet and starts
 * checkFinAppletForUpdate for each one. Each per-applet result is added to a shared list and
 * counts a CountDownLatch down. The thread then blocks on the latch and passes the gathered list
 * to the caller's onSuccess.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.ext.AsyncContext
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import java.util.Collections
import java.util.concurrent.CountDownLatch

internal class DownloadAppletsLambda(
    private val parent: DownloadAppletsCallback,
    private val resp: GrayAppletVersionBatchResp?
) : (AsyncContext<StoreImpl>) -> Unit {
    fun downloadAppletList(asyncContext: AsyncContext<StoreImpl>) {
        val finApplets: List<FinApplet>? =
            resp?.succDataList?.map {
                it.toFinApplet(
                    null,
                    parent.store.getStorage().getDomainCrtCache(),
                    parent.appletType,
                    parent.batchResp,
                    null
                )
            }
        // A null or empty response is still reported as a success, with an empty list.
        if (finApplets.isNullOrEmpty()) {
            FLog.d("FinStoreImpl", "downloadApplets can not find any finApplet")
            parent.callback.onSuccess(emptyList())
            return
        }
        // The list is synchronized because the per-applet callbacks may add to it from different
        // threads.
        val infoList: MutableList<AppletDownLoadInfo> =
            Collections.synchronizedList(mutableListOf())
        // There is one count per applet, so with 3 applets the await returns only after the third
        // result has arrived.
        val countDownLatch = CountDownLatch(finApplets.size)
        FLog.d("FinStoreImpl", "downloadApplets countDownLatch count = ${finApplets.size}")
        for ((index, applet) in finApplets.withIndex()) {
            FLog.d(
                "FinStoreImpl",
                "checkFinAppletForUpdate index=$index  appId=${applet.id} + isBatchDownloadApplets = ${parent.batchDownload}"
            )
            parent.store.checkFinAppletForUpdate(applet, parent.batchDownload) {
                infoList.add(it)
                countDownLatch.countDown()
            }
        }
        try {
            // Blocks until every applet has reported its download result
            countDownLatch.await()
            FLog.d("FinStoreImpl", "callback infoList succeesful")
            parent.callback.onSuccess(infoList)
        } catch (e: Exception) {
            e.printStackTrace()
            parent.callback.onSuccess(infoList)
            FLog.d("FinStoreImpl", "downloadApplets packages infoList=$infoList error = ${e.message}")
        }
    }

    override fun invoke(asyncContext: AsyncContext<StoreImpl>) {
        downloadAppletList(asyncContext)
    }

}
