/*
 * Runs BatchProcessLambda over a batch reply on its own thread, giving it the store only through a
 * weak reference.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.modules.ext.AsyncContext
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import java.lang.ref.WeakReference
import kotlin.concurrent.thread

/**
 * Takes the batch version reply of the periodic update check and updates each applet on a
 * background thread. [batchResp] is the api server the applets are bound to.
 */
internal class IntervalUpdateCallback(
    val store: StoreImpl,
    val batchResp: String
) {
    fun onResult(resp: GrayAppletVersionBatchResp?) {
        // Each reply starts a new named thread, and onResult returns without waiting.
        thread(name = "intervalCheckForUpdates") {
            BatchProcessLambda(this, resp).invoke(AsyncContext(WeakReference(store)))
        }
    }
}
