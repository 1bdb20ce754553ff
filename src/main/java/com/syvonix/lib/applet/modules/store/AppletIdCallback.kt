/*
 * Adapts a whole-zip applet download to FrameworkAppletUpdateCallback: a downloaded File goes on
 * as its absolute path, and an error is only logged.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import java.io.File

/**
 * The download of a whole-zip applet during the periodic check: the record is saved with the new
 * archive's path; a failure is logged and retried next interval.
 */
internal class AppletIdCallback(
    private val appletId: String,
    private val updateCallback: FrameworkAppletUpdateCallback
) : FinSimpleCallback<File>() {

    override fun onSuccess(result: File) {
        // Only the path is passed on; the update callback decides what to store.
        updateCallback(result.absolutePath)
    }

    /**
     * Nothing is retried here; the code and message are logged under the FinStoreImpl tag.
     */
    override fun onError(code: Int, error: String?) {
        FLog.e("FinStoreImpl", "intervalCheckForUpdates downloadApplet $appletId, $code, $error")
    }
}
