/*
 * Creates one core manager lazily and returns that same instance from every property and function,
 * so all callers share one core and its state.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager

/**
 * Hands out the one crypto core ([FinClipSDKCoreManager]) the SDK shares, under the names its
 * callers use.
 */
object SdkManagers {

    /**
     * by lazy is synchronized by default, so concurrent first callers still get a single instance.
     */
    private val core: FinClipSDKCoreManager by lazy { FinClipSDKCoreManager() }

    /** The core, for SDK-key decoding and signing. */
    val sdkManager: FinClipSDKCoreManager
        get() = core

    /** The core, for SM (national standard) digests. */
    val sm: FinClipSDKCoreManager
        get() = core

    /** The core, for the licence service's SM2 and digests. */
    val service: FinClipSDKCoreManager
        get() = core

    fun sdkCoreManager(): FinClipSDKCoreManager = core

    /** The core, for package decompression. */
    fun getSdkCoreManager(): FinClipSDKCoreManager = core

    /** The core, for decoding the domain certificates the store sends. */
    fun getCoreManager(): FinClipSDKCoreManager = core
}
