// Stand-in for the SDK maker's native crypto core (com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager),
// a closed native library that can't be had. It holds no key of the maker's: decoding an SDK key
// with the maker's secret always fails (null), so every SDK-key check keeps refusing keys. The
// standard algorithms it offers (SHA-256, SM3, SM2) are handed on to BouncyCastle.
package com.syvonix.finclip.sdkcore.manager

import org.bouncycastle.asn1.gm.GMNamedCurves
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.digests.SM3Digest
import org.bouncycastle.crypto.engines.SM2Engine
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.params.ECPublicKeyParameters
import org.bouncycastle.crypto.params.ParametersWithRandom
import org.bouncycastle.util.encoders.Base64
import org.bouncycastle.util.encoders.Hex
import java.io.File
import java.io.FileInputStream
import java.security.SecureRandom
import java.util.zip.InflaterInputStream
import java.util.zip.ZipInputStream

/**
 * The SDK's crypto core: digests, SM2 encryption, SDK-key decoding and package decompression.
 */
class FinClipSDKCoreManager {

    /**
     * Decodes an SDK key sealed with the maker's SM key. The maker's key is not here, so no key
     * decodes: the answer is always null ("invalid key").
     */
    fun decodeKeyBySM(sdkKey: String?): String? = null

    /**
     * Decodes an SDK key sealed with the maker's older key. As with [decodeKeyBySM], always null.
     */
    fun decodeKey(sdkKey: String?): String? = null

    /** SHA-256 of the UTF-8 text, as lower-case hex. */
    fun messageDigestBySHA(data: String): String = digest(SHA256Digest(), data)

    /** SM3 of the UTF-8 text, as lower-case hex. */
    fun messageDigestBySM(data: String): String = digest(SM3Digest(), data)

    /**
     * SM2-encrypts the UTF-8 text for the public key given as Base64 of its raw 64-byte point
     * (X || Y, or with the 0x04 prefix); the answer is Base64 of the C1C3C2 ciphertext, or "" when
     * the key is not a point on the SM2 curve.
     */
    fun encodeBySM2(data: String, base64PublicKey: String): String {
        return try {
            val curve = GMNamedCurves.getByName("sm2p256v1")
            val domain = ECDomainParameters(curve.curve, curve.g, curve.n, curve.h)
            var keyBytes = Base64.decode(base64PublicKey)
            if (keyBytes.size == 64) {
                keyBytes = byteArrayOf(0x04) + keyBytes
            }
            val point = curve.curve.decodePoint(keyBytes)
            val engine = SM2Engine(SM2Engine.Mode.C1C3C2)
            engine.init(true, ParametersWithRandom(ECPublicKeyParameters(point, domain), SecureRandom()))
            val plain = data.toByteArray(Charsets.UTF_8)
            Base64.toBase64String(engine.processBlock(plain, 0, plain.size))
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * SM2-decrypts Base64 C1C3C2 ciphertext (as [encodeBySM2] makes it) with the private key given
     * as Base64 of its 32-byte scalar; "" when the key or the ciphertext doesn't fit.
     */
    fun decodeBySM2(data: String, base64PrivateKey: String): String {
        return try {
            val curve = GMNamedCurves.getByName("sm2p256v1")
            val domain = ECDomainParameters(curve.curve, curve.g, curve.n, curve.h)
            val key = ECPrivateKeyParameters(java.math.BigInteger(1, Base64.decode(base64PrivateKey)), domain)
            val engine = SM2Engine(SM2Engine.Mode.C1C3C2)
            engine.init(false, key)
            val cipher = Base64.decode(data)
            String(engine.processBlock(cipher, 0, cipher.size), Charsets.UTF_8)
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * The core's own SM2 key pair (the one licences are sealed for). The maker's key is not here, so
     * there is none: the map is empty and nothing sealed for it can be opened.
     */
    fun getSM2Key(): Map<String, String> = emptyMap()

    /**
     * Unpacks a compressed package (a zlib stream holding a zip archive, as a ".ftpkg.z" file) into
     * the folder [destDir]; entries that would land outside it are skipped. False when the file
     * can't be read or unpacked.
     */
    fun makeDecompress(srcPath: String, destDir: String): Boolean {
        val dest = File(destDir)
        return try {
            dest.mkdirs()
            val root = dest.canonicalPath + File.separator
            ZipInputStream(InflaterInputStream(FileInputStream(srcPath))).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val target = File(dest, entry.name)
                    if (target.canonicalPath.startsWith(root)) {
                        if (entry.isDirectory) {
                            target.mkdirs()
                        } else {
                            target.parentFile?.mkdirs()
                            target.outputStream().use { zip.copyTo(it) }
                        }
                    }
                    entry = zip.nextEntry
                }
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Opens a streaming decompression of a package (a zlib stream) into the file [destPath]; the
     * answer is the session handed to [makeDecompressUpdate] and [makeDecompressEnd].
     */
    fun makeDecompressStart(destPath: String): Long {
        val session = DecompressSession(java.util.zip.Inflater(), java.io.FileOutputStream(destPath))
        val id = nextSession.incrementAndGet()
        sessions[id] = session
        return id
    }

    /** Decompresses the next [length] downloaded bytes of [session] into its file. */
    fun makeDecompressUpdate(session: Long, bytes: ByteArray, length: Int) {
        val s = sessions[session] ?: throw java.io.IOException("no decompression session $session")
        s.inflater.setInput(bytes, 0, length)
        val out = ByteArray(8192)
        try {
            while (!s.inflater.needsInput() && !s.inflater.finished()) {
                val n = s.inflater.inflate(out)
                if (n == 0 && (s.inflater.needsDictionary() || s.inflater.needsInput())) break
                s.output.write(out, 0, n)
            }
        } catch (e: java.util.zip.DataFormatException) {
            throw java.io.IOException(e)
        }
    }

    /** Closes [session]; true when the whole zlib stream was decompressed. */
    fun makeDecompressEnd(session: Long): Boolean {
        val s = sessions.remove(session) ?: return false
        return try {
            s.inflater.finished()
        } finally {
            s.inflater.end()
            s.output.close()
        }
    }

    private class DecompressSession(val inflater: java.util.zip.Inflater, val output: java.io.OutputStream)

    private val sessions = java.util.concurrent.ConcurrentHashMap<Long, DecompressSession>()

    private val nextSession = java.util.concurrent.atomic.AtomicLong()

    private fun digest(digest: org.bouncycastle.crypto.Digest, data: String): String {
        val input = data.toByteArray(Charsets.UTF_8)
        digest.update(input, 0, input.size)
        val out = ByteArray(digest.digestSize)
        digest.doFinal(out, 0)
        return Hex.toHexString(out)
    }
}
