package com.syvonix.lib.applet.netdisk

/**
 * The net-disk proxy's answer to a file upload: where the file can be fetched.
 */
data class NetDiskOldUploadResponse(val url: String? = null)
