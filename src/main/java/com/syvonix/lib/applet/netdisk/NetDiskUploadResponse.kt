package com.syvonix.lib.applet.netdisk

/**
 * The store server's answer to a file upload: where the file can be fetched.
 */
data class NetDiskUploadResponse(val url: String? = null)
