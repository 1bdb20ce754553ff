/*
 * Handles the first extraction of an offline applet archive. It reads the applet description from
 * miniprogram.json, converts it into a FinApplet, prepares that version's archive folder, and
 * extracts miniprogram.zip into unzipDir/miniprogram. AppletPackageUnzipCallback continues from
 * there, reading this object's fields and reporting through its callback.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.formatText
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.UnzipListener
import com.syvonix.lib.applet.utils.UnzipUtils
import com.google.gson.reflect.TypeToken
import java.io.File

internal class AppletUnzipCallback(
        val storeImpl: StoreImpl,
        val unzipDir: String,
        val appId: String,
        val frameworkVersion: String,
        val appletFolder: String,
        val context: Context,
        val unzipTag: String,
        val callback: FinCallback<String>
) : UnzipListener {
    override fun onFailure(info: String) {
        // Removes the partly extracted directory before reporting error 13016.
        FileUtils.deleteFile(unzipDir)
        this.callback.onError(
                13016, context.getLocalResString(R.string.fin_applet_offline_app_unzip_failed).formatText()
        )
    }

    override fun onSuccess() {
        FLog.d("FinStoreImpl", "unzip success")
        val appletJsonFile = File(unzipDir, "miniprogram.json")
        val appletZipFile = File(unzipDir, "miniprogram.zip")
        // Parsed with a FinStoreApp type token, and the casts on data below rely on that.
        val appletResp = gSon.fromJson<ApiResponse<*>>(FileUtils.readFileContent(appletJsonFile), object : TypeToken<ApiResponse<FinStoreApp>>() {}.type)
        FLog.d("FinStoreImpl", "appletInfo:" + (appletResp.data!! as FinStoreApp).appId)
        val applet = (appletResp.data as FinStoreApp).toFinApplet(
                null,
                storeImpl.getStorage().getDomainCrtCache(),
                appId,
                storeImpl.getFinStoreConfig().apiServer,
                null,
                appletResp.hashcode
        )
        applet.frameworkVersion = frameworkVersion
        applet.hashcode = appletResp.hashcode
        // Built from the store name, applet folder, appId and the applet's version and fileMd5.
        // The folder is created if missing, and a failure of mkdirs is only printed.
        val outputFolder = AppFileUtils.getMiniAppArchivePath(storeImpl.getApplication(), storeImpl.getFinStoreConfig().storeName, appletFolder, appId, applet.version, applet.fileMd5)
        val file = File(outputFolder)
        if (!file.exists()) {
            try {
                file.mkdirs()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // This nested directory becomes the child callback's unzipDir, so the child's failure
        // path, which deletes this object's unzipDir, removes it too.
        val packageUnzipDir = "$unzipDir/miniprogram"
        UnzipUtils.unzip(appletZipFile.path, packageUnzipDir, callback = AppletPackageUnzipCallback(this, packageUnzipDir, applet, outputFolder))
    }
}
