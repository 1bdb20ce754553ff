package com.syvonix.lib.applet.sdk.model

import com.google.gson.annotations.SerializedName

/**
 * @Description: 分包信息（主包 root 为 "."，分包为其目录）
 */
data class FetchPackage(

        @SerializedName("fileMd5")
        val fileMd5: String?,

        @SerializedName("fileUrl")
        val fileUrl: String?,

        @SerializedName("filename")
        val filename: String?,

        @SerializedName("ftpkgUrl")
        val ftpkgUrl: String?,

        @SerializedName("ftpkgSha256")
        val ftpkgSha256: String?,

        @SerializedName("independent")
        val independent: Boolean,

        @SerializedName("name")
        val name: String?,

        @SerializedName("pages")
        val pages: List<String>?,

        @SerializedName("root")
        val root: String?

)
