/*
 * Turns the result of one applet package download into an AppletDownLoadInfo for the caller. A
 * successful download first saves the file path through the AppletUpdateCallback. Either outcome
 * then reports the applet id, with the second flag true on success and false on error.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import java.io.File

class AppletDownloadCallback internal constructor(
    private val appletId: String,
    private val updateCallback: AppletUpdateCallback,
    private val callback: (AppletDownLoadInfo) -> Unit
) : FinSimpleCallback<File>() {
    /**
     * Errors are not passed on as errors; the failure becomes an info entry with the second flag
     * set to false.
     */
    override fun onError(code: Int, message: String?) {
        FLog.d("FinStoreImpl", "checkFinAppletForUpdate downloadApplet $appletId, $code, $message")
        callback(AppletDownLoadInfo(appletId, false, true))
    }

    override fun onSuccess(file: File) {
        FLog.d("FinStoreImpl", "checkFinAppletForUpdate downloadApplet onSuccess $appletId")
        updateCallback.updateApplet(file.absolutePath)
        callback(AppletDownLoadInfo(appletId, true, true))
    }
}
