package com.syvonix.lib.applet.tbs2

/**
 * Pairs a download URL with its optional ETag; toString matches the data class's default format.
 */
data class TbsCoreDownloadInfoCache (
    val url: String,
    val eTag: String?
) {
    override fun toString(): String {
        return "TbsCoreDownloadInfoCache(url=$url, eTag=$eTag)"
    }

}
