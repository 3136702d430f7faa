package com.zentaria.f914.util.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric text cipher shared with the server: AES/ECB/PKCS5Padding, the AES-128 key is the MD5
 * digest of the UTF-8 key string, plain text is UTF-8 and cipher text is standard Base64.
 */
public final class MD5Tool {
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private MD5Tool() {
    }

    public static String encryption(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }

    public static String decryption(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
        // The MIME decoder after trim accepts Base64 broken into lines, and it skips characters
        // outside the Base64 alphabet rather than rejecting them.
        byte[] decrypted = cipher.doFinal(Base64.getMimeDecoder().decode(text.trim()));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        if (key == null) {
            throw new IllegalArgumentException("cipher key is missing");
        }
        // MD5 always gives 16 bytes, so every key string maps to an AES-128 key, and the same
        // string on the server gives the same key.
        byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }
}
