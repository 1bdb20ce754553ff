/*
 * Handles an extracted offline framework bundle. It reads framework.json, asks the framework
 * manager whether an update is needed, and then installs, archives or discards the bundle before
 * reporting the version or an error through the FinCallback. If the bundle has a framework.ftpkg.z
 * file, installFramework is used; otherwise the framework.zip goes to saveFrameworkArchive.
 * Exceptions caught in onSuccess delete unzipDir and report 9000.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.UnzipListener
import com.google.gson.reflect.TypeToken
import java.io.File

/**
 * @Description: 离线包解压回调
 */
internal class FrameworkUnzipCallback(
        private val storeImpl: StoreImpl,
        private val unzipDir: String,
        private val context: Context,
        private val frameworkVersion: String,
        private val callback: FinCallback<String>
) :
        UnzipListener {
    override fun onFailure(info: String) {
        // Deletes the partial extraction and forwards the unzip error text unchanged with code
        // 13013.
        FileUtils.deleteFile(unzipDir)
        callback.onError(13013, info)
    }

    override fun onSuccess() {
        FLog.d("FinStoreImpl", "unzip success")
        try {
            val frameworkJsonFile = File(unzipDir, "framework.json")
            val frameworkResp = gSon.fromJson<ApiResponse<FrameworkInfo>>(FileUtils.readFileContent(frameworkJsonFile), object : TypeToken<ApiResponse<FrameworkInfo>>() {}.type)
            val frameworkZipFile = File(unzipDir, "framework.zip")
            val frameworkFtpkgFile = File(unzipDir, "framework.ftpkg.z")
            // Whether this file exists decides both the field clearing below and which install
            // path is taken.
            val isFrameworkExist = frameworkFtpkgFile.exists()
            // Without the ftpkg file, its URL and hash are cleared on the parsed data, so
            // checkFrameworkUpdate receives a null ftpkgSha256.
            if (!isFrameworkExist) {
                (frameworkResp.data as FrameworkInfo?)?.ftpkgUrl = null
                (frameworkResp.data as FrameworkInfo?)?.ftpkgSha256 = null
            }
            FLog.d("FinStoreImpl", "framework version:" + (frameworkResp.data!! as FrameworkInfo).version)
            // The decision arrives through the trailing lambda. True leads to installation, while
            // false deletes the extracted files and reports the bundled version as the result.
            storeImpl.frameworkManager.checkFrameworkUpdate(
                    storeImpl.getFinStoreConfig(),
                    (frameworkResp.data as FrameworkInfo).version,
                    (frameworkResp.data as FrameworkInfo).downMd5,
                    (frameworkResp.data as FrameworkInfo).ftpkgSha256,
                    isFrameworkExist
            ) {
                FLog.d("FinStoreImpl", "needUpdate:$it")
                if (it) {
                    if (isFrameworkExist) {
                        storeImpl.installFramework(context, frameworkVersion, frameworkResp, frameworkFtpkgFile, unzipDir, callback)
                    } else {
                        storeImpl.saveFrameworkArchive(context, frameworkResp, frameworkZipFile, unzipDir, callback)
                    }
                } else {
                    FileUtils.deleteFile(unzipDir)
                    callback.onSuccess((frameworkResp.data as FrameworkInfo).version)
                }
            }
        } catch (e: Exception) {
            // Reached on any caught exception, including a failed parse or the null assertion on
            // data; it cleans up and reports 9000 with the localized unknown-error text.
            FLog.e("FinStoreImpl", "preloadFramework", e)
            FileUtils.deleteFile(unzipDir)
            callback.onError(
                    9000,
                    storeImpl.getApplication().getLocalResString(R.string.fin_applet_error_code_unknown)
            )
        }
    }
}
