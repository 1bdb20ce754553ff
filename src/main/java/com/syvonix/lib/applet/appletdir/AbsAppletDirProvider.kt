/*
 * Maps an applet's own files to local folders and resolves scheme paths to them. Each concrete
 * provider fixes one folder name. The folder path is rebuilt from the context, store name and app
 * id on every access, and the write getters make it on demand. convertFinFilePath picks a provider
 * from the path's first segment or file-name prefix. It builds the file below that provider's
 * folder and refuses any result whose canonical path falls outside that folder.
 */
package com.syvonix.lib.applet.appletdir

import android.content.Context
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.utils.AppFileUtils
import java.io.File

/**
 * One folder of an applet's own files ("usr", "temp" or "store"), kept beside each other in the
 * applet's data folder of its store (AppFileUtils.getAppletDirWithoutFramework), so they outlive
 * framework and version updates and go when the applet is removed. "finfile://" paths name files
 * in them.
 */
abstract class AbsAppletDirProvider(
    private val context: Context,
    private val finStoreName: String,
    /** The framework the applet runs on; the folders do not depend on it. */
    val frameworkVersion: String,
    private val appId: String,
    private val dirName: String
) {

    /**
     * Recomputed on each access and never cached; frameworkVersion plays no part in it.
     */
    private val dir: File
        get() = File(AppFileUtils.getAppletDirWithoutFramework(context, finStoreName, appId), dirName)

    /** The folder, made when missing. */
    fun getDirForWrite(): File = dir.apply { if (!exists()) mkdirs() }

    /** The folder, made when missing, as [getDirForWrite]. */
    val dirForWrite: File
        /**
         * Named dirForWrite for Java so this getter does not clash with the JVM signature of the
         * getDirForWrite function above.
         */
        @JvmName("dirForWrite") get() = getDirForWrite()

    /** The file [name] (a path below the folder) names; its parent folders are made. */
    fun getFileCompat(name: String): File = File(getDirForWrite(), name).apply { parentFile?.mkdirs() }

    companion object {
        /**
         * The local path of the applet file that "finfile://" [path] names: "usr/…", "temp/…" and
         * "store/…" lie in those folders, "tmp_…" files in "temp" and "store_…" files in "store";
         * any other "finfile://" path, or one leading out of its folder, names none of them (""),
         * and a path of another scheme is local already.
         */
        @JvmStatic
        fun convertFinFilePath(context: Context, appConfig: AppConfig, path: String): String {
            if (!path.startsWith(AppConfig.FILE_SCHEME)) {
                return path
            }
            val name = path.removePrefix(AppConfig.FILE_SCHEME)
            // With no '/' the whole name comes back, so "tmp_a.jpg" is its own folder value and
            // falls through to the prefix cases.
            val folder = name.substringBefore('/')
            val (provider, rest) = when {
                // The rest keeps its leading '/': "usr/a/b.png" gives "/a/b.png", which File joins
                // under the folder as a/b.png.
                folder == "usr" -> AppletUsrDirProvider.createByAppConfig(context, appConfig) to name.removePrefix(folder)
                folder == "temp" -> AppletTempDirProvider.createByAppConfig(context, appConfig) to name.removePrefix(folder)
                folder == "store" -> AppletStoreDirProvider.createByAppConfig(context, appConfig) to name.removePrefix(folder)
                name.startsWith("tmp_") -> AppletTempDirProvider.createByAppConfig(context, appConfig) to name
                name.startsWith("store_") -> AppletStoreDirProvider.createByAppConfig(context, appConfig) to name
                else -> return ""
            }
            // Makes the folder even when the path is then refused below.
            val dir = provider.getDirForWrite()
            val file = File(dir, rest)
            // Canonical paths resolve ".." and links, and File.startsWith compares whole path
            // segments: "usr/../x" lands outside and yields "", while a bare "usr" gives the
            // folder itself.
            return if (file.canonicalFile.startsWith(dir.canonicalFile)) file.absolutePath else ""
        }
    }
}
