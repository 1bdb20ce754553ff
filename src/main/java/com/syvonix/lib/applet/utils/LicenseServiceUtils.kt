/*
 * Forwards each call unchanged to SdkManagers.service, so every result and any failure come from
 * that service.
 */
package com.syvonix.lib.applet.utils

/**
 * 调用加解密服务
 */

internal object LicenseServiceUtils {

    /**
     * 解密
     */
    fun decodeBySM2(data: String, base64PrivateKey: String): String {
        return SdkManagers.service.decodeBySM2(data, base64PrivateKey)
    }

    fun getSM2Key(): Map<String, String> {
        return SdkManagers.service.getSM2Key()
    }

    fun messageDigestSha256(data: String): String {
        return SdkManagers.service.messageDigestBySHA(data)
    }
}
