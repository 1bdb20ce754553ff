// Stand-in for the applet store server (its digests and response encryption), which can't be had.
package com.syvonix.stubs.store;

import com.google.gson.JsonObject;
import org.bouncycastle.crypto.digests.SM3Digest;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The store's side of the client's signing and encryption: MD5 and SM3 digests as lower-case hex,
 * the encrypted payload (as the client's EncryptInfo opens it) and the encoding of the
 * domain-certificate list (Base64 of its JSON).
 */
final class StoreCrypto {

    private StoreCrypto() {
    }

    static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String sm3(String text) {
        byte[] in = text.getBytes(StandardCharsets.UTF_8);
        SM3Digest digest = new SM3Digest();
        digest.update(in, 0, in.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return HexFormat.of().formatHex(out);
    }

    /**
     * The EncryptInfo the client opens with its sdkSecret: Base64 of a random 12-byte IV and the
     * AES-GCM ciphertext (128-bit tag), keyed by the first 16 bytes of SHA-256(sdkSecret).
     */
    static JsonObject encryptInfo(String json, String sdkSecret) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest(sdkSecret.getBytes(StandardCharsets.UTF_8)), 16);
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            JsonObject info = new JsonObject();
            info.addProperty("encryptInfo", Base64.getEncoder().encodeToString(out));
            return info;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The domain-certificate list as the data string of its answer. */
    static String encodeKey(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
