/*
 * Processes the batch response of a periodic update check on the StoreImpl's async context. Each
 * returned entry is converted to a FinApplet, reusing the appletType and extraData of the locally
 * used applet with the same id. The store's last-check time is recorded before any early return.
 * Applets without a framework version go straight to updateAppletIfNeeded, while the others first
 * download their framework and are then updated with the framework info read back from the
 * frameworkManager.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.ext.AsyncContext
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp

internal class BatchProcessLambda(
    private val parent: IntervalUpdateCallback,
    private val resp: GrayAppletVersionBatchResp?
) : (AsyncContext<StoreImpl>) -> Unit {

    fun buildApplets(asyncContext: AsyncContext<StoreImpl>) {
        val finApplets: List<FinApplet>? =
            resp?.succDataList?.map {
                // A null appId is looked up as an empty string; with no used applet found,
                // appletType becomes empty and extraData null.
                val usedApplet = FinAppClient.appletApiManager.getUsedApplet(it.appId ?: "")
                it.toFinApplet(
                    null,
                    parent.store.getStorage().getDomainCrtCache(),
                    usedApplet?.appletType ?: "",
                    parent.batchResp,
                    usedApplet?.extraData,
                    null
                )
            }
        // The time is set even when the response is null or empty, so a check that returns nothing
        // still counts as done.
        parent.store.lastIntervalCheckForUpdatesTime = System.currentTimeMillis()
        if (finApplets.isNullOrEmpty()) {
            FLog.d("FinStoreImpl", "finApplets is $finApplets")
            return
        }
        for (applet in finApplets) {
            val frameworkVersion = applet.frameworkVersion
            if (frameworkVersion.isNullOrBlank()) {
                FLog.d(
                    "FinStoreImpl",
                    "The framework version is $frameworkVersion, no need to obtain the framework, ${applet.id}"
                )
                parent.store.updateAppletIfNeeded(applet, null)
                continue
            }
            parent.store.frameworkManager
                .downloadFramework(applet, parent.store.getFinStoreConfig(),
                    false, applet.extraData, onSuccess = { path ->
                        val lastFramework =
                            parent.store.frameworkManager.getFrameworkInfo(applet)
                        parent.store.updateAppletIfNeeded(applet, lastFramework)
                    }, onFailure = { _, _ ->
                    })
        }
    }

    override fun invoke(asyncContext: AsyncContext<StoreImpl>) {
        buildApplets(asyncContext)
    }
}
