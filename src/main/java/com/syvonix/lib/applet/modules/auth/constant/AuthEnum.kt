/*
 * Maps each scope name to a constant, with UNKNOWN as the fallback; the ten names are the same
 * ones AppletScopeBean knows.
 */
package com.syvonix.lib.applet.modules.auth.constant

/**
 * The scopes the host's auth hooks are told about, by their scope names.
 */
enum class AuthEnum(val value: String) {
    USER_INFO("scope.userInfo"),
    USER_LOCATION("scope.userLocation"),
    USER_LOCATION_BACKGROUND("scope.userLocationBackground"),
    CAMERA("scope.camera"),
    RECORD("scope.record"),
    WRITE_PHOTOS_ALBUM("scope.writePhotosAlbum"),
    BLUETOOTH("scope.bluetooth"),
    PHONE_NUMBER("scope.getPhoneNumber"),
    ADD_PHONE_CALENDAR("scope.addPhoneCalendar"),
    ADD_PHONE_CONTACT("scope.addPhoneContact"),
    UNKNOWN("");

    companion object {
        /** The entry of the scope name [value]; UNKNOWN for a name not listed. */
        @JvmStatic
        fun getAuthEnumFromValue(value: String): AuthEnum = values().firstOrNull { it.value == value } ?: UNKNOWN
    }
}
