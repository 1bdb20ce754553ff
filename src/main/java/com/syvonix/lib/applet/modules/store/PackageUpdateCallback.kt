package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

/**
 * One package download of a split applet during the periodic check. Each callback counts from the
 * [updatePackagesCount] it is given; when its count reaches the applet's package count the record
 * is saved with the package folder as its path.
 */
internal class PackageUpdateCallback(
    private val pkg: Package,
    private val store: StoreImpl,
    private val frameworkVersion: String,
    private val finApplet: FinApplet,
    private val appletId: String,
    updatePackagesCount: Int,
    private val updateCallback: FrameworkAppletUpdateCallback
) : FinSimpleCallback<File>() {

    private var updatedCount = updatePackagesCount

    override fun onSuccess(result: File) {
        updatedCount++
        if (updatedCount == finApplet.packages.size) {
            updateCallback(result.parentFile?.absolutePath ?: result.absolutePath)
        }
    }

    override fun onError(code: Int, error: String?) {
        FLog.e("FinStoreImpl", "intervalCheckForUpdates downloadPackage $appletId ${pkg.name} " +
                "(framework $frameworkVersion, store ${store.getFinStoreConfig().apiServer}): $code, $error")
    }
}
