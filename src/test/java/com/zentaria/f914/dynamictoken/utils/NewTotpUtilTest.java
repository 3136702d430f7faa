package com.zentaria.f914.dynamictoken.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;

import javax.crypto.SecretKey;

import com.eatthepath.otp.TimeBasedOneTimePasswordGenerator;
import org.junit.jupiter.api.Test;

class NewTotpUtilTest {

    private final NewTotpUtil util = new NewTotpUtil();

    @Test
    void base32SecretGivesTheRfc6238CodeZeroPaddedToTheGeneratorLength() throws Exception {
        // RFC 6238 SHA-1 secret "12345678901234567890" in Base32; at T=59 s the 8-digit code is 94287082.
        String secret = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";
        // The key and the generator come from the same secret; generateCode needs both.
        SecretKey key = util.createSecretKeyFromBase32(secret);
        TimeBasedOneTimePasswordGenerator generator = util.createTotpGeneratorBase32(secret);

        // This generator gives six digits: 94287082 mod 10^6 = 287082.
        assertEquals("287082", util.generateCode(generator, key, Instant.ofEpochSecond(59)));
        // 1111111109 s gives 07081804 in 8 digits: the leading zero must stay.
        assertEquals("081804", util.generateCode(generator, key, Instant.ofEpochSecond(1111111109)));
    }
}
