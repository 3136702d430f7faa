/*
 * Converts multi-user chat occupant nicknames between the raw payload, the name shown in the UI,
 * the resource used when joining a room, and the stored value. A raw payload may carry an identity
 * before a '♠'. The display path drops that identity along with a legacy "userNo#" prefix. The
 * storage path blanks nicks that only repeat the account's own JID or user number. Helpers strip
 * resources, take the part before '@', and compare lowercased values with trailing underscores and
 * spaces removed.
 */
package com.zentaria.f914.util;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class MucNicknameUtils {
    private static final String OCCUPANT_NICK_DELIMITER = "♠";

    private MucNicknameUtils() {
    }

    /**
     * Example: with userJidOrNo "12345@host", both "12345♠Bob" and "12345#Bob" give "Bob". A '♠'
     * in the last position leaves the nick unchanged, and the prefix is removed only when text
     * follows it.
     */
    public static String toDisplayName(String rawNickname, String userJidOrNo) {
        String displayName = StringUtils.trimToEmpty(rawNickname);
        if (displayName.isEmpty()) {
            return "";
        }

        // MUC occupant nick payload is commonly "identity♠originalNick".
        // UI should always display only the original nick segment.
        int delimiterIndex = displayName.indexOf(OCCUPANT_NICK_DELIMITER);
        if (delimiterIndex >= 0 && delimiterIndex < displayName.length() - 1) {
            displayName = displayName.substring(delimiterIndex + 1).trim();
        }

        String userNo = extractUserNo(userJidOrNo);
        if (StringUtils.isNotBlank(userNo)) {
            String legacyPrefix = userNo.toLowerCase(Locale.ROOT) + "#";
            if (displayName.toLowerCase(Locale.ROOT).startsWith(legacyPrefix)
                    && displayName.length() > legacyPrefix.length()) {
                displayName = displayName.substring(legacyPrefix.length()).trim();
            }
        }

        // UI contract: display original nick only.
        return displayName;
    }

    /**
     * A null or blank nick falls back to a fixed default name.
     */
    public static String toJoinResource(String rawNickname, String userJidOrNo) {
        String nick = StringUtils.trimToEmpty(rawNickname);
        nick = StringUtils.defaultIfBlank(nick, "Believe");
        nick = nick.replace('/', '_');
        return nick.trim();
    }

    public static String toStoredRawNick(String rawNickname, String userJidOrNo) {
        String rawNick = StringUtils.trimToEmpty(rawNickname);
        if (isLikelySelfIdentityResource(rawNick, userJidOrNo)) {
            // Do not persist self identity as display nick.
            return "";
        }
        return rawNick;
    }

    /**
     * Example: "12345_" against "12345@host/pc" normalizes to "12345", which equals the user
     * number, so it counts as a self identity. "12345♠Bob" returns false at once because it
     * carries a display segment.
     */
    public static boolean isLikelySelfIdentityResource(String rawNickname, String userJidOrNo) {
        String rawNick = StringUtils.trimToEmpty(rawNickname);
        if (rawNick.isEmpty()) {
            return false;
        }

        // A resource of the form identity + "♠" + original nick is not a bare self-identity resource.
        int delimiterIndex = rawNick.indexOf(OCCUPANT_NICK_DELIMITER);
        if (delimiterIndex >= 0 && delimiterIndex < rawNick.length() - 1) {
            return false;
        }

        String normalized = normalizeIdentityCandidate(rawNick);

        String bareJid = normalizeIdentityCandidate(stripResource(userJidOrNo));
        String userNo = normalizeIdentityCandidate(extractUserNo(userJidOrNo));

        return (StringUtils.isNotBlank(bareJid) && normalized.equals(bareJid))
                || (StringUtils.isNotBlank(userNo) && normalized.equals(userNo));
    }

    private static String extractUserNo(String userJidOrNo) {
        String normalized = stripResource(userJidOrNo);
        int atIndex = normalized.indexOf('@');
        if (atIndex > 0) {
            normalized = normalized.substring(0, atIndex);
        }
        return normalized;
    }

    /**
     * A leading '/' is likewise kept; only a slash after the first character cuts the value.
     */
    private static String stripResource(String value) {
        String normalized = StringUtils.trimToEmpty(value);
        int slashIndex = normalized.indexOf('/');
        if (slashIndex > 0) {
            normalized = normalized.substring(0, slashIndex);
        }
        return normalized;
    }

    private static String normalizeIdentityCandidate(String value) {
        return StringUtils.trimToEmpty(value)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[_\\s]+$", "");
    }
}
