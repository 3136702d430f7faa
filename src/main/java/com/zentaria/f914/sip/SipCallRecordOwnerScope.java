/*
 * Builds the owner key for call records in the form "environment|identity" from trimmed,
 * lower-cased inputs. It prefers the bare JID and falls back to the username.
 */
package com.zentaria.f914.sip;

import java.util.Locale;
import java.util.Optional;

/**
 * 将当前登录身份编码为通话记录归属 key（"环境|身份"）。
 */
public final class SipCallRecordOwnerScope {

    private SipCallRecordOwnerScope() {
    }

    /**
     * Returns empty when the environment is blank or both identities are blank; for example, "
     * Prod " and "Alice@Host/phone" give "prod|alice@host".
     */
    public static Optional<String> from(String environment, String bareJid, String username) {
        String normalizedEnvironment = normalize(environment);
        String normalizedIdentity = normalizeBareJid(bareJid);
        if (normalizedIdentity.isEmpty()) {
            normalizedIdentity = normalize(username);
        }
        if (normalizedEnvironment.isEmpty() || normalizedIdentity.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(normalizedEnvironment + "|" + normalizedIdentity);
    }

    private static String normalizeBareJid(String bareJid) {
        String normalized = normalize(bareJid);
        // Drops the resource after the first slash, so every device of one account maps to the
        // same key.
        int resourceSeparator = normalized.indexOf('/');
        return resourceSeparator >= 0 ? normalized.substring(0, resourceSeparator) : normalized;
    }

    private static String normalize(String value) {
        // Null becomes an empty string, so callers only need isEmpty checks; Locale.ROOT keeps
        // lower-casing independent of the default locale.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }
}
