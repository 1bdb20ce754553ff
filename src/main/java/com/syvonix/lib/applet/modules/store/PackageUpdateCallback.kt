/*
 * Counts the finished package downloads of one applet across several callbacks and, on the last
 * one, reports the folder they landed in. The shared count lives in a map keyed weakly by the
 * applet's update callback, so it can go away with that callback.
 */
package com.syvonix.lib.applet.modules.store

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

/**
 * One package download of a split applet during the periodic check. The callbacks of one applet
 * share its [updateCallback] and count their successes together, from the [updatePackagesCount]
 * they are given; when the count reaches the applet's package count the record is saved with the
 * package folder as its path.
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

    private val startCount = updatePackagesCount

    override fun onSuccess(result: File) {
        // The increment happens under the lock, so each success sees a different count and only
        // one can equal the package count. Example: three packages with a start count of 1 give 2,
        // then 3, which fires the update.
        val updatedCount = synchronized(downloaded) {
            ((downloaded[updateCallback] ?: startCount) + 1).also { downloaded[updateCallback] = it }
        }
        if (updatedCount == finApplet.packages.size) {
            synchronized(downloaded) { downloaded.remove(updateCallback) }
            updateCallback(result.parentFile?.absolutePath ?: result.absolutePath)
        }
    }

    /**
     * A failure is only logged. The count does not move, so the record is not saved in this run.
     */
    override fun onError(code: Int, error: String?) {
        FLog.e("FinStoreImpl", "intervalCheckForUpdates downloadPackage $appletId ${pkg.name} " +
                "(framework $frameworkVersion, store ${store.getFinStoreConfig().apiServer}): $code, $error")
    }

    private companion object {
        /** Packages downloaded so far, per applet update (its shared update callback). */
        val downloaded = java.util.WeakHashMap<FrameworkAppletUpdateCallback, Int>()
    }
}
