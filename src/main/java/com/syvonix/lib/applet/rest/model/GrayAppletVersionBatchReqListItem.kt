package com.syvonix.lib.applet.rest.model

/**
 * One applet in a batch version request, with the gray-release fields for it.
 */
data class GrayAppletVersionBatchReqListItem(
    val appId: String,
    val grayConfigs: List<GrayAppletVersionConfig>
)
