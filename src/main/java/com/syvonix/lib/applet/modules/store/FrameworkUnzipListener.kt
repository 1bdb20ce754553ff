/*
 * Reports the outcome of a framework unzip to the FinCallback, deleting the temporary unzipDir
 * first on both success and failure. Success returns the version from the stored response's
 * FrameworkInfo, and failure reports 13013 with the localized framework-unzip-failed text.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.FileUtils

internal class FrameworkUnzipListener(
        private val unzipDir: String,
        private val callback: FinCallback<String>,
        private val response: ApiResponse<*>,
        private val context: Context
) : FrameworkManager.FrameworkUnzipCallback {
    override fun onSuccess() {
        FLog.d("FinStoreImpl", "unzip framework success")
        FileUtils.deleteFile(unzipDir)
        // Because response is typed ApiResponse<*>, its data is cast to FrameworkInfo here and
        // must hold that type.
        callback.onSuccess((response.data as FrameworkInfo).version)
    }

    override fun onFailure() {
        FLog.e("FinStoreImpl", "unzip framework fail")
        FileUtils.deleteFile(unzipDir)
        callback.onError(
            13013,
                context.getLocalResString(R.string.fin_applet_offline_framework_unzip_failed)
        )
    }
}
