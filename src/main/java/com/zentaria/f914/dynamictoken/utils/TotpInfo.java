package com.zentaria.f914.dynamictoken.utils;

import lombok.Data;

/**
 * Fields of an otpauth:// URI as filled in by {@link TotpParser}; numbers are kept as text.
 */
@Data
public class TotpInfo {
    /**
     * Every URI value stays as raw text. isSecretValidBase32 is the only non-text field and is
     * false until set.
     */
    String type;
    String issuer;
    String issuerFromLabel;
    String issuerFromParam;
    String account;
    String secret;
    String algorithm;
    String digits;
    String period;
    boolean isSecretValidBase32;
}
