/*
 * Gathers native-library facts: the library name as the loader takes it, the device's preferred
 * ABI, and a CPU name parsed from the kernel's cpuinfo.
 */
package com.syvonix.lib.applet.utils

import android.os.Build
import java.io.File

/** Names of the native libraries the SDK loads. */
object SoLibraryNames {

    /** The J2V8 runtime's native library (`libj2v8.so`), as `System.mapLibraryName` takes it. */
    @JvmStatic
    fun libraryName(): String = "j2v8"

    /** The device's preferred ABI, the one its native libraries are picked for; "" when unknown. */
    @JvmStatic
    fun getDeviceAbi(): String = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()

    /**
     * The CPU's name from /proc/cpuinfo (its "Hardware" line, else its "model name" line); null when
     * neither can be read.
     */
    @JvmStatic
    fun getCpuType(): String? {
        // Any failure to read the file returns null.
        val lines = try {
            File("/proc/cpuinfo").readLines()
        } catch (e: Exception) {
            return null
        }
        // Keys are tried in order, so a Hardware line wins over model name. Each line is split at
        // its first colon, so "Hardware : X" gives "X".
        return listOf("Hardware", "model name").firstNotNullOfOrNull { key ->
            lines.firstOrNull { it.substringBefore(':').trim() == key }?.substringAfter(':')?.trim()
        }
    }
}
