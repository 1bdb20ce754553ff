/*
 * Finishes an applet package unzip. On failure it deletes the unzip directory and reports code
 * 13016 with the unzip message; on success it stores appletPath on the applet record, saves it and
 * reports success with an empty string.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.UnzipListener

class UnzipResultListener internal constructor(
    private val parent: AppletPackageUnzipCallback,
    private val appletPath: String
) : UnzipListener {
    override fun onFailure(message: String) {
        FileUtils.deleteFile(parent.appletUnzipCallback.unzipDir)
        parent.appletUnzipCallback.callback.onError(
            13016,
            message
        )
    }

    override fun onSuccess() {
        FLog.d("FinStoreImpl", "unzip applet onSuccess")
        parent.finApplet.path = appletPath
        parent.appletUnzipCallback.storeImpl.saveAppletRecord(parent.finApplet)
        parent.appletUnzipCallback.callback.onSuccess("")
    }
}
