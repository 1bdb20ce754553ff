package com.syvonix.lib.applet.rest.model

/**
 * The WeChat mini program an applet signs in and pays through: its origin id and the pages that
 * serve the profile and the payment.
 */
data class WechatLoginInfo(
    val wechatOriginId: String = "",
    val profileUrl: String = "",
    val phoneUrl: String = "",
    val paymentUrl: String = ""
)
