package com.zentaria.f914.util.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/** Signatures of the SSO entry form. */
public final class GenerateSign {

    private GenerateSign() {
    }

    /** Lower-case hex SHA-1 of the UTF-8 text. */
    public static String SHA1Encode(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply SHA-1, so this is not expected; it is rethrown
            // unchecked so callers need no throws clause.
            throw new IllegalStateException("SHA-1 unavailable", e);
        }
    }
}
