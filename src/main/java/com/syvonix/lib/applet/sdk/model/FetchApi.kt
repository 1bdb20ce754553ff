package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * @Description: 小程序可调用的接口：名称与地址
 */
data class FetchApi(

        @SerializedName("apiName")
        val apiName: String?,

        @SerializedName("url")
        val url: String?

)
