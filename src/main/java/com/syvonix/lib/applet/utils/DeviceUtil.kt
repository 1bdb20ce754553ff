/*
 * Reads the host app's version, the system memory figures and the running ABI from the platform,
 * one call each, keeping no state.
 */
package com.syvonix.lib.applet.utils

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process

/**
 * Facts about the device and the app it runs: the app's version, the memory, the ABI.
 */
object DeviceUtil {

    /** The host app's version name; "" when it has none. */
    @JvmStatic
    fun getAppVersion(context: Context): String = try {
        // A null version name in the package info becomes "".
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }

    /** The system's memory figures (total, available, low-memory threshold). */
    @JvmStatic
    fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.getMemoryInfo(info)
        return info
    }

    /** The ABI this process runs in: the device's first 64-bit ABI in a 64-bit process, else its first 32-bit one. */
    @JvmStatic
    fun getAbi(): String {
        // The list follows the process, not the device, so a 32-bit process on a 64-bit device
        // gets a 32-bit ABI. An empty list gives "".
        val abis = if (Process.is64Bit()) Build.SUPPORTED_64_BIT_ABIS else Build.SUPPORTED_32_BIT_ABIS
        return abis.firstOrNull().orEmpty()
    }
}
