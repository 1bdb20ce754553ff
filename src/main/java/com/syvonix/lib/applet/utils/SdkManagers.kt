package com.syvonix.lib.applet.utils

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager

/**
 * Hands out the one crypto core ([FinClipSDKCoreManager]) the SDK shares, under the names its
 * callers use.
 */
object SdkManagers {

    private val coreManager: FinClipSDKCoreManager by lazy { FinClipSDKCoreManager() }

    /** The core, for SDK-key decoding and signing. */
    val sdkManager: FinClipSDKCoreManager
        get() = coreManager

    /** The core, for SM (national standard) digests. */
    val sm: FinClipSDKCoreManager
        get() = coreManager

    fun sdkCoreManager(): FinClipSDKCoreManager = coreManager

    /** The core, for package decompression. */
    fun getSdkCoreManager(): FinClipSDKCoreManager = coreManager

    /** The core, for decoding the domain certificates the store sends. */
    fun getCoreManager(): FinClipSDKCoreManager = coreManager
}
