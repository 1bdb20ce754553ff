/*
 * Tells whether a package is present by asking the package manager for its info; a not-found error
 * counts as absent.
 */
package com.syvonix.mop.plugins.maps.util

import android.content.pm.PackageManager

/** Tells whether an app is installed on the device, by its package name. */
object PackageChecker {

    fun isPackageInstalled(packageName: String, packageManager: PackageManager): Boolean {
        return try {
            // Flags 0 asks for no extra fields, since only the success of the lookup matters.
            packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
