package com.syvonix.lib.applet.utils

import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Unpacks the offline framework and applet archives the host hands in. Such an archive is a zip
 * whose file entries are each AES/CBC encrypted with a key made from [password] (SHA-256 of it;
 * the first 16 bytes of the entry are the IV); a null password means plain entries.
 */
object ZipUtils {

    /** Unpacks [zipPath] into [outputDir] and tells [callback] how it went. */
    fun unzip(zipPath: String, outputDir: String, password: String? = null, callback: UnzipListener) {
        try {
            val target = File(outputDir)
            target.mkdirs()
            val base = target.canonicalPath + File.separator
            ZipInputStream(File(zipPath).inputStream().buffered()).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val out = File(target, entry.name)
                    if (!out.canonicalPath.startsWith(base)) {
                        throw SecurityException("entry outside the target folder: ${entry.name}")
                    }
                    if (entry.isDirectory) {
                        out.mkdirs()
                    } else {
                        out.parentFile?.mkdirs()
                        val bytes = zip.readBytes()
                        out.writeBytes(if (password == null) bytes else decrypt(bytes, password))
                    }
                    entry = zip.nextEntry
                }
            }
            callback.onSuccess()
        } catch (e: Exception) {
            FileUtils.deleteFile(outputDir)
            callback.onFailure(e.message ?: e.toString())
        }
    }

    private fun decrypt(bytes: ByteArray, password: String): ByteArray {
        require(bytes.size > 16) { "encrypted entry too short" }
        val key = MessageDigest.getInstance("SHA-256").digest(password.toByteArray())
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(bytes, 0, 16))
        return cipher.doFinal(bytes, 16, bytes.size - 16)
    }
}
