package com.syvonix.lib.applet.rest.model

/**
 * Body of a user's feedback on an applet: the question type and text, the images and the contact.
 */
data class FeedbackReq(
    val questionType: String?,
    val content: String?,
    val imgUrlList: List<String>?,
    val appId: String?,
    val contact: String?
)
