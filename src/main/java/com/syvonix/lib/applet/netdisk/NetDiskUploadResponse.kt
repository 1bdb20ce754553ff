package com.syvonix.lib.applet.netdisk

/**
 * The store server's answer to a file upload: the uploaded file's [id] and where it can be fetched.
 */
data class NetDiskUploadResponse(val url: String? = null, val id: String = "")
