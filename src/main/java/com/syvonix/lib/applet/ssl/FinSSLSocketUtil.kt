package com.syvonix.lib.applet.ssl

import com.syvonix.lib.applet.utils.FileUtils

/** Byte and hex text conversions for socket and file data. */
object FinSSLSocketUtil {

    /** The bytes as lower-case hex, two digits a byte. */
    @JvmStatic
    fun bytesToHex(bytes: ByteArray): String = FileUtils.byteArrayToHexStr(bytes)

    /** The bytes that hex text [hex] (two digits a byte, any case) spells; an odd last digit is dropped. */
    @JvmStatic
    fun hexToBytes(hex: String): ByteArray =
        ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
