/*
 * Reads three device identifiers through the given context; each call queries afresh and nothing
 * is cached.
 */
package com.syvonix.lib.applet.modules.common

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager

/**
 * The device identifiers that [context] may read: the IMEI, the Android id and the SDK's own
 * device id (the udid).
 */
class CommonInfo(private val context: Context) {

    /** The IMEI; null when the app may not read it (READ_PRIVILEGED_PHONE_STATE) or there is none. */
    @SuppressLint("MissingPermission", "HardwareIds")
    fun getImei(): String? = try {
        (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)?.imei
    } catch (e: SecurityException) {
        // Reading the IMEI throws SecurityException without the privileged permission, and that is
        // turned into null; a context with no TelephonyManager also yields null through the safe
        // cast.
        null
    }

    /** Settings.Secure's ANDROID_ID, "" when there is none. */
    @SuppressLint("HardwareIds")
    fun getAndroidId(): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()

    /** The id the SDK keeps for this install ([DeviceIdProvider]). */
    fun getUdid(): String = DeviceIdProvider(context).getDeviceId()
}
