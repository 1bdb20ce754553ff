/*
 * Answers page-to-package lookups for a running applet and records which package names have been
 * loaded and have finished running. The folder and package list come from the two constructor
 * functions on every read, so results follow their current values. The two name sets are
 * synchronized, keep insertion order, and are only added to. The companion builds file names and
 * the config JSON written for a package, and holds a per-process key.
 */
package com.syvonix.lib.applet.packages

import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.AppFileUtils
import java.io.File
import java.util.Collections

/**
 * A running applet's packages as its service loads them: the folder their files are unpacked in
 * ([appLibDir], from [libDir]), which package holds a page, and which of their script files have
 * been handed to the engine ("loaded") and have finished running there ("JS-loaded"). The
 * companion names the files written beside an unpacked package.
 */
class PackageManager2(
    private val libDir: () -> File,
    private val packagesOf: () -> List<Package>
) {

    private val loaded = Collections.synchronizedSet(LinkedHashSet<String>())

    private val jsLoaded = Collections.synchronizedSet(LinkedHashSet<String>())

    /** The folder the applet's (and its packages') files are unpacked in. */
    val appLibDir: File
        get() = libDir()

    /** The main package: the one without a root folder, else the first; null for a whole-zip applet. */
    val appPackage: Package?
        get() = packagesOf().let { list -> list.firstOrNull { it.root.isNullOrBlank() } ?: list.firstOrNull() }

    fun hasPackages(): Boolean = packagesOf().isNotEmpty()

    /** The package whose pages hold [path] ("pages/a", "/pages/a" or "pages/a.html"), if any. */
    fun findPackageByPage(path: String): Package? {
        // Both sides are normalized the same way: " /pages/a.html?x=1" becomes "pages/a", which
        // matches a listed "pages/a".
        val page = pagePath(path)
        return packagesOf().firstOrNull { pkg -> pkg.pages.orEmpty().any { pagePath(it) == page } }
    }

    /**
     * Hands [callback] the packages the page [path] needs: its own package, after the main one
     * unless its package is independent (none for a whole-zip applet).
     */
    fun getPackages(path: String, callback: FinSimpleCallback<List<Package>>) {
        val pkg = findPackageByPage(path)
        val main = appPackage
        val result = when {
            // A page in no package falls back to the main package, or to an empty list when there
            // are no packages.
            pkg == null -> listOfNotNull(main)
            // An independent package, or the main package itself, loads alone.
            pkg.independent || pkg == main -> listOf(pkg)
            else -> listOfNotNull(main, pkg)
        }
        // The callback runs before getPackages returns, on the caller's thread.
        callback.onSuccess(result)
    }

    fun isPackageLoaded(name: String): Boolean = loaded.contains(name)

    fun markPackageLoaded(name: String) {
        loaded.add(name)
    }

    fun addLoadedPackages(names: List<String>?) {
        // A null list is ignored.
        names?.let { loaded.addAll(it) }
    }

    /** True when every file of [names] has finished running in the engine. */
    fun arePackagesJsLoaded(names: List<String>): Boolean = jsLoaded.containsAll(names)

    fun addJsLoadedPackages(names: List<String>) {
        jsLoaded.addAll(names)
    }

    /**
     * getAppServiceJsName strips slashes from the root: "/sub/" gives "sub/appservice.app.js",
     * while null or "/" gives the bare name. getSubPackageConfig writes null pages as an empty
     * list.
     */
    companion object {

        /** The name of the file (in the package's folder) that a package cache archive's configuration is kept under. */
        private const val CACHED_PACKAGE_CONFIG = "package.config.json"

        /** The key that sealed stream-loaded package configurations are opened with (this process's own). */
        private val cacheKey: String by lazy {
            // 16 bytes from SecureRandom become 32 lowercase hex characters. They are made on
            // first use and stay the same for the rest of the process.
            val bytes = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
            bytes.joinToString("") { "%02x".format(it) }
        }

        /** The package's name, root, pages and whether it loads on its own, as JSON. */
        fun getSubPackageConfig(pkg: Package): String = gSon.toJson(
            mapOf(
                "name" to pkg.name,
                "root" to pkg.root,
                "pages" to pkg.pages.orEmpty(),
                "independent" to pkg.independent
            )
        )

        /**
         * The service script to add for [pkg]: none, as every package zip carries its own
         * appservice.app.js (a null entry is not written).
         */
        fun getAppServiceJs(pkg: Package): String? = null

        /**
         * The package's configuration file in the applet's folder: its script files under "links"
         * and, for lazy loading, "lazyCodes".
         */
        fun getPackageConfigName(pkg: Package): String = "${pkg.name}${AppFileUtils.PACKAGE_CONFIG_SUFFIX}"

        /** The configuration's name inside a package cache archive. */
        fun getCachedPackageConfigName(): String = CACHED_PACKAGE_CONFIG

        /** The package's service script: appservice.app.js in its root folder. */
        fun getAppServiceJsName(pkg: Package): String =
            pkg.root?.trim('/')?.takeIf { it.isNotEmpty() }?.let { "$it/appservice.app.js" } ?: "appservice.app.js"

        fun encryptKey(): String = cacheKey

        /**
         * Trims the path, drops one leading slash, cuts any query and removes one trailing
         * ".html"; "//a" therefore keeps a slash.
         */
        private fun pagePath(path: String) = path.trim().removePrefix("/").substringBefore("?").removeSuffix(".html")
    }
}
