package com.syvonix.lib.applet.rest.model

/**
 * Body of a user's feedback on an applet: the question type and sub-type, the text, the uploaded
 * images' ids (comma-separated), the applet, device and SDK it came from, the contact and the
 * uploaded log's id.
 */
data class FeedbackReq(
    val questionType: String?,
    val questionTypeSub: String?,
    val content: String?,
    val imgUrlList: String?,
    val appId: String?,
    val appName: String?,
    val deviceId: String?,
    val appVersion: String?,
    val sdkVersion: String?,
    val systemVersion: String?,
    val phoneBrand: String?,
    val phoneModel: String?,
    val contact: String?,
    val upLogUrl: String?
)
