/*
 * Opens an AES-GCM-sealed store reply and parses its JSON into the echoed uuid and a payload of
 * the caller's class, turning every failure into an empty result.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.JsonParser
import com.syvonix.lib.applet.modules.common.gSon
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A store reply sealed with the store's sdkSecret: [encryptInfo] is Base64 of a 12-byte IV and
 * the AES-GCM ciphertext (128-bit tag), keyed by the first 16 bytes of SHA-256(sdkSecret). The
 * plain text is JSON `{"uuid": ..., "data": ...}`, the uuid echoing the request's.
 */
data class EncryptInfo<T>(
    val encryptInfo: String? = null
) {

    /**
     * Opens the reply; a missing, tampered or wrongly keyed reply gives an answer with neither
     * uuid nor data.
     */
    fun decryptInfo(sdkSecret: String, clazz: Class<T>): Decrypted<T> {
        return try {
            // A null encryptInfo returns early with an empty result; bad Base64 throws and is
            // caught below.
            val sealed = Base64.getDecoder().decode(encryptInfo ?: return Decrypted())
            // SHA-256 gives 32 bytes; keeping the first 16 makes an AES-128 key.
            val key = MessageDigest.getInstance("SHA-256").digest(sdkSecret.toByteArray(Charsets.UTF_8)).copyOf(16)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes of sealed are the IV; a shorter input throws and ends in the
            // empty result.
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, sealed, 0, 12))
            // A tag that does not check out throws here, so tampered text never reaches the
            // parser.
            val plain = String(cipher.doFinal(sealed, 12, sealed.size - 12), Charsets.UTF_8)
            val json = JsonParser.parseString(plain).asJsonObject
            val uuid = json.get("uuid")?.takeIf { it.isJsonPrimitive }?.asString
            val data = json.get("data")?.takeIf { !it.isJsonNull }?.let { gSon.fromJson(it, clazz) }
            Decrypted(uuid, data)
        } catch (e: Exception) {
            Decrypted()
        }
    }

    /**
     * An opened reply: the uuid it echoes and its payload.
     */
    data class Decrypted<T>(val uuid: String? = null, val data: T? = null)
}
