package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * @Description: 小程序关联的微信小程序：原始 id，以及资料、手机号、支付等页面
 */
data class FetchWechatLoginInfo(

        @SerializedName("wechatOriginId")
        val wechatOriginId: String,

        @SerializedName("profileUrl")
        val profileUrl: String,

        @SerializedName("phoneUrl")
        val phoneUrl: String,

        @SerializedName("paymentUrl")
        val paymentUrl: String,

        @SerializedName("extUrls")
        val extUrls: List<WeChatLoginInfoExtUrls>?

) {

    /**
     * @Description: 其他页面：字段名与页面地址
     */
    data class WeChatLoginInfoExtUrls(

            @SerializedName("fieldName")
            val fieldName: String?,

            @SerializedName("pageUrl")
            val pageUrl: String?

    )
}
