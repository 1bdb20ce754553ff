package com.syvonix.lib.applet.rest.model

/**
 * An applet's privacy setting as the store server returns it: its own privacy document (name and
 * url) and, per kind of user data, what the applet says it uses it for.
 */
data class PrivacySetting(
    val appId: String? = null,
    val customDocName: String? = null,
    val customDocUrl: String? = null,
    val userMessageType: UserMessageType? = null
) {
    /** What the applet uses each kind of user data for, as the scope dialog's detail line. */
    data class UserMessageType(
        val camera: String? = null,
        val microphone: String? = null,
        val locationMes: String? = null,
        val userMes: String? = null,
        val calendar: String? = null,
        val bluetooth: String? = null,
        val addressBook: String? = null,
        val photoAlbum: String? = null
    )
}
