package com.syvonix.lib.applet.rest.model

/**
 * The WeChat mini program an applet signs in and pays through: its origin id, the pages that
 * serve the profile and the payment, and further pages by field name.
 */
data class WechatLoginInfo @JvmOverloads constructor(
    val wechatOriginId: String = "",
    val profileUrl: String = "",
    val phoneUrl: String = "",
    val paymentUrl: String = "",
    val extUrls: List<WeChatLoginInfoExtUrls>? = null
) {

    /**
     * A further page of the WeChat mini program: the field it serves and its path.
     */
    data class WeChatLoginInfoExtUrls(
        val fieldName: String? = null,
        val pageUrl: String? = null
    )
}
