/*
 * Resolves an applet's package folders and files through AppFileUtils from its store name,
 * framework version (empty when unset) and app id. It also unpacks subpackages bundled in assets.
 * Unpacking runs as a chain: an archive is copied out, then unzipped, and only the unzip success
 * starts the next index. Packages are therefore done strictly in list order, and the first failure
 * ends the chain.
 */
package com.syvonix.lib.applet.storage.packages

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.AppFileUtils
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.UnzipListener
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import java.io.IOException

/**
 * Where a running applet's packages lie on disk: one folder per subpackage, and the folder of its
 * stream-loaded (ftpkg) packages.
 */
class FinAppletPackageManager(private val context: Context, private val finAppInfo: FinAppInfo) {

    /**
     * Read from the applet's store config on each use; it is not kept.
     */
    private val storeName: String
        get() = finAppInfo.finStoreConfig.storeName

    /** True when the applet is split into subpackages. */
    fun hasPackages(): Boolean = finAppInfo.packages.isNotEmpty()

    /** The folder the subpackage [packageName] is unpacked into. */
    fun getPackageDir(packageName: String?): File =
        AppFileUtils.getMiniAppStorePackageDir(context, storeName, finAppInfo.frameworkVersion.orEmpty(), finAppInfo.appId, packageName)

    /** The verified stream-loaded file of the package [packageName]. */
    fun packageFile(packageName: String?): File =
        AppFileUtils.getSubpackageFile(context, storeName, finAppInfo.frameworkVersion.orEmpty(), finAppInfo.appId, packageName)

    /** Loads the game's subpackages from the applet's source or their folders. */
    fun subpackageLoader() = SubpackageLoader(finAppInfo, {
        // Passed as a function, so SubpackageLoader computes the source folder when it loads
        // rather than now.
        AppFileUtils.getMiniAppSourceDir(context, storeName, finAppInfo.frameworkVersion.orEmpty(), finAppInfo.appId)
    }, ::getPackageDir)

    /** The folder of the applet's stream-loaded packages. */
    fun getStreamLoadDir(): File =
        AppFileUtils.getStreamPackageFile(context, storeName, finAppInfo.frameworkVersion.orEmpty(), finAppInfo.appId)

    /** [getStreamLoadDir] as a property (its JVM getter renamed so both can stand). */
    @get:JvmName("streamLoadDir")
    val streamLoadDir: File
        get() = getStreamLoadDir()

    /**
     * Unpacks the subpackages of an applet bundled in the host's assets (each archive under its
     * filename, else "<name>.zip", with the applet's archive password) into their folders, one
     * after another, then tells [callback] (success, or a code and message).
     */
    fun getLocalAssetsPackages(packages: List<Package>, callback: (Boolean, Int?, String?) -> Unit) {
        // An empty list reports success at once.
        unpackAssetsPackage(packages, 0, callback)
    }

    private fun unpackAssetsPackage(packages: List<Package>, index: Int, callback: (Boolean, Int?, String?) -> Unit) {
        // Reaching the end means every earlier package was unpacked.
        if (index >= packages.size) {
            callback(true, null, null)
            return
        }
        val pkg = packages[index]
        // A null or blank filename falls back to the package name; for example, name "sub1" gives
        // "sub1.zip".
        val fileName = pkg.filename?.takeIf { it.isNotBlank() } ?: "${pkg.name}.zip"
        val archivePath = AppFileUtils.getArchiveDirPath(context, finAppInfo) + fileName
        try {
            FileUtils.copyToFile(context.assets.open(fileName), archivePath)
        } catch (e: IOException) {
            // A missing asset or a failed copy ends the chain with 13015, and later packages are
            // not tried.
            callback(false, 13015, context.getString(R.string.fin_applet_path_null))
            return
        }
        // The password is the MD5 of "miniprogram" followed by the app id, so it is the same for
        // every package of one applet.
        ZipUtils.unzip(
            archivePath, getPackageDir(pkg.name).absolutePath,
            MD5Utils.getMD5String("miniprogram${finAppInfo.appId}"),
            object : UnzipListener {
                override fun onSuccess() {
                    // The next package starts from inside this callback, on whatever thread
                    // ZipUtils calls back on.
                    unpackAssetsPackage(packages, index + 1, callback)
                }

                override fun onFailure(info: String) {
                    // The failure info is not passed on; the callback gets only 13004 and the
                    // localized message.
                    callback(false, 13004, context.getString(R.string.fin_applet_unzip_failed))
                }
            })
    }
}
