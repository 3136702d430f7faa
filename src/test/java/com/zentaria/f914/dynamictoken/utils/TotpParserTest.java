package com.zentaria.f914.dynamictoken.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TotpParserTest {

    @Test
    void otpauthUriIsSplitDecodedAndDefaultedAndMalformedOnesGiveNull() {
        // The type is lowercased and the label is split at the first colon. The percent-decoded
        // account loses its leading space. The bare "flag" parameter is ignored.
        TotpInfo info = TotpParser.parseTotpUri(
                "otpauth://TOTP/Acme:%20alice%40x.example?secret=JBFHX9CSUMMI2IFV&issuer=Acme%20Inc&digits=8&flag&digits=7");
        assertEquals("totp", info.getType());
        assertEquals("Acme", info.getIssuerFromLabel());
        assertEquals("alice@x.example", info.getAccount());
        assertEquals("Acme Inc", info.getIssuer());
        assertEquals("JBFHX9CSUMMI2IFV", info.getSecret());
        // Repeated keys keep the last value; missing ones get the defaults.
        assertEquals("7", info.getDigits());
        assertEquals("SHA1", info.getAlgorithm());
        assertEquals("30", info.getPeriod());
        assertTrue(info.isSecretValidBase32());

        // The label issuer is used when the parameter is empty; short secrets are flagged.
        TotpInfo labelled = TotpParser.parseTotpUri("otpauth://totp/Acme:bob:x?issuer=&secret=abc");
        assertEquals("Acme", labelled.getIssuer());
        assertEquals("bob:x", labelled.getAccount());
        assertFalse(labelled.isSecretValidBase32());

        // Without a label issuer the issuer is "", not null. A lowercase secret is still valid.
        TotpInfo noIssuer = TotpParser.parseTotpUri("otpauth://hotp/bob?secret=jbakq3syrdoz7pza");
        assertEquals("", noIssuer.getIssuer());
        assertEquals("bob", noIssuer.getAccount());
        assertTrue(noIssuer.isSecretValidBase32());

        // Malformed URIs give null.
        assertNull(TotpParser.parseTotpUri("otpauth://totp/bob"));
        // The scheme must be otpauth.
        assertNull(TotpParser.parseTotpUri("https://totp/bob?secret=JBFHX9CSUMMI2IFV"));
        // A URI without a label gives null.
        assertNull(TotpParser.parseTotpUri("otpauth://totp?secret=JBFHX9CSUMMI2IFV"));
        // Null input gives null rather than an exception.
        assertNull(TotpParser.parseTotpUri(null));
    }

    @Test
    void base32SecretsNeedSixteenAlphabetCharactersWithoutPadding() {
        assertTrue(Base32Validator.isValid("JBFHX9CSUMMI2IFV"));
        // 15 characters, "=" padding and "1" outside the alphabet each fail.
        assertFalse(Base32Validator.isValid("JBSWY3DPEHPK3PX"));
        assertFalse(Base32Validator.isValid("JBSWY3DPEHPK3PX="));
        assertFalse(Base32Validator.isValid("JBSWY3DPEHPK3PX1"));
        assertFalse(Base32Validator.isValid(null));
    }
}
