package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * @Description: 分包加载配置：是否按需加载，以及入口页面
 */
data class FetchPackageConfig(

        @SerializedName("isLazyLoading")
        val isLazyLoading: Boolean,

        @SerializedName("entryPagePath")
        val entryPagePath: String?

)
