/*
 * Builds time-based one-time password generators and HmacSHA1 secret keys from Base32 or Base64
 * secrets, and formats generated codes as zero-padded strings. The single-argument generateCode
 * picks an encoding by attempting a Base64 decode. In its Base64 branch it hands the key and the
 * current instant to the three-argument overload, which reads the code length from the generator
 * so leading zeros survive. Generators and keys are created by separate methods, and callers pair
 * them when calling the three-argument generateCode.
 */
package com.zentaria.f914.dynamictoken.utils;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

public class NewTotpUtil {

    /**
     * Returns a generator with a 30-second step, 6 digits and HmacSHA1; the key is passed
     * separately at generation time, for example one from createSecretKeyFromBase32.
     */
    public TimeBasedOneTimePasswordGenerator createTotpGeneratorBase32(String secret) throws NoSuchAlgorithmException {
        TimeBasedOneTimePasswordGenerator totp = new TimeBasedOneTimePasswordGenerator(Duration.ofSeconds(30), 6, "HmacSHA1");
        Base32 base32 = new Base32();
        byte[] decodedKey = base32.decode(secret);
        SecretKey keySpec = new SecretKeySpec(decodedKey, "HmacSHA1");
        return totp;
    }

    /**
     * Like the Base32 variant but with a 60-second step and 8 digits; a secret that is not valid
     * Base64 throws IllegalArgumentException from the decoder.
     */
    public TimeBasedOneTimePasswordGenerator createTotpGeneratorBase64(String secret) throws NoSuchAlgorithmException {
        TimeBasedOneTimePasswordGenerator totp = new TimeBasedOneTimePasswordGenerator(Duration.ofSeconds(60), 8, "HmacSHA1");
        byte[] decodedKey = Base64.getDecoder().decode(secret);
        SecretKey keySpec = new SecretKeySpec(decodedKey, "HmacSHA1");
        return totp;
    }

    public String generateCode(String secret) throws InvalidKeyException {
        // Create a TimeBasedOneTimePasswordGenerator from the Java OTP library
        TimeBasedOneTimePasswordGenerator totp = new TimeBasedOneTimePasswordGenerator();
        SecretKey key;
        // Check if the secret is Base64 encoded
        if (secret.length() % 4 == 0 && isBase64(secret)) {
            // Decode Base64 to get the secret key bytes
            byte[] decodedSecret = Base64.getDecoder().decode(secret);
            // Create a SecretKey from the decoded Base64 OTP secret
            key = new SecretKeySpec(decodedSecret, "HmacSHA1");
            // This code is for now, with the 60-second step and 8 digits of the Base64 variant.
            return generateCode(new TimeBasedOneTimePasswordGenerator(Duration.ofSeconds(60), 8), key, Instant.now());
        } else {
            // If not base64, assume plain text secret key and convert to bytes
            key = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1");
            // The default generator's value is padded to six digits here, e.g. 4321 becomes
            // "004321".
            return String.format("%06d", totp.generateOneTimePassword(key, Instant.now()));
        }

    }

    /**
     * Decodes with Commons Codec Base32 and wraps the bytes as an HmacSHA1 key for the
     * three-argument generateCode.
     */
    public SecretKey createSecretKeyFromBase32(String secret) {
        Base32 base32 = new Base32();
        byte[] decodedKey = base32.decode(secret);
        return new SecretKeySpec(decodedKey, "HmacSHA1");
    }

    public SecretKey createSecretKeyFromBase64(String secret) {
        byte[] decodedKey = Base64.getDecoder().decode(secret);
        return new SecretKeySpec(decodedKey, "HmacSHA1");
    }

    public String generateCode(TimeBasedOneTimePasswordGenerator generator, SecretKey key, Instant timestamp) throws InvalidKeyException {
        int otp = generator.generateOneTimePassword(key, timestamp);
        // The pad width follows the generator, e.g. length 8 and value 1234 give "00001234";
        // without padding, codes with leading zeros would come out too short.
        return String.format("%0" + generator.getPasswordLength() + "d", otp);
    }

    private static boolean isBase64(String secret) {
        // Only IllegalArgumentException, which the decoder throws for characters outside its
        // alphabet or bad padding, counts as not Base64.
        try {
            Base64.getDecoder().decode(secret);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
