package com.syvonix.lib.applet.model

/**
 * The outcome of one applet in a batch download: whether its files are in place and whether the
 * check itself went through.
 */
data class AppletDownLoadInfo(
    val appId: String,
    val isFinish: Boolean,
    val isSuccess: Boolean
)
