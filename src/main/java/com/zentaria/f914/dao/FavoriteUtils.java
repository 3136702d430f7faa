/*
 * Cleans up favorited message payloads, which are XML-like content documents with TYPE, STRING and
 * MSGID tags that may arrive HTML-escaped. extractType reads the first TYPE tag and accepts it
 * only if it is in TYPES. repairLegacyContent uses that result either to lift a composite document
 * out of a normal payload's STRING or to wrap untyped text-like bodies through buildNormalContent.
 * normalizeNormalContentText chooses display text among the parsed text, the raw STRING value and
 * the body stored under the payload's MSGID. The time helpers turn epoch digits or several date
 * patterns into one "yyyy-MM-dd HH:mm:ss SSS" form.
 */
package com.zentaria.f914.dao;

import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.util.UnicodeUtils;
import com.zentaria.f914.util.XMLUtils;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

public class FavoriteUtils {
    /**
     * Output format for both time methods, and also the first pattern that normalizeFavoriteTime
     * tries when parsing.
     */
    private static final java.time.format.DateTimeFormatter FAVORITE_TIME_FORMATTER =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss SSS");
    /**
     * (?is) makes the match case-insensitive with dot-all, and the lazy group stops at the first
     * closing tag. extractOuterStringValue instead reads up to the last closing tag.
     */
    private static final Pattern STRING_TAG_PATTERN = Pattern.compile("(?is)<STRING>([\\s\\S]*?)</STRING>");
    private static final Pattern CDATA_PATTERN = Pattern.compile("(?is)<!\\[CDATA\\[([\\s\\S]*?)\\]\\]>");
    private static final Pattern MSGID_TAG_PATTERN = Pattern.compile("(?is)<MSGID>([\\s\\S]*?)</MSGID>");
    /**
     * The value may not contain '<', and surrounding whitespace is excluded from the group. So
     * "<TYPE> normal </TYPE>" yields "normal".
     */
    private static final Pattern TYPE_TAG_PATTERN = Pattern.compile("(?is)<TYPE>\\s*([^<]+?)\\s*</TYPE>");

    /**
     * Whitelist of recognised types; extractType returns the matching element from this array, and
     * anything not listed counts as untyped.
     */
    public static final String[] TYPES = {
            "doc", "normal", "vcard", "advertisement", "announcement",
            "image", "map", "video", "audio", "sdoc", "composite"
    };

    public static String extractType(String content) {
        if (content == null || content.isEmpty()) {
            return null;
        }

        // The payload may arrive HTML-escaped, so it is unescaped before matching; "&lt;TYPE&gt;"
        // would otherwise never match.
        String normalizedContent = StringEscapeUtils.unescapeHtml4(content);
        Matcher typeMatcher = TYPE_TAG_PATTERN.matcher(normalizedContent);
        // Only the first TYPE tag counts: "<TYPE>normal</TYPE>…<TYPE>composite</TYPE>" yields
        // "normal", which is the case repairLegacyContent looks for.
        if (!typeMatcher.find()) {
            return null;
        }

        // Matching is exact after trimming and root-locale lowercasing: "Normal" gives "normal",
        // while an unlisted value such as "sticker" gives null.
        String candidateType = StringUtils.trimToEmpty(typeMatcher.group(1)).toLowerCase(Locale.ROOT);
        for (String type : TYPES) {
            if (type.equals(candidateType)) {
                return type;
            }
        }

        return null;
    }

    public static boolean hasTypedContent(String content) {
        return extractType(content) != null;
    }

    public static String repairLegacyContent(String content, String messageType, String messageId) {
        if (content == null || content.isEmpty()) {
            return content;
        }

        String extractedType = extractType(content);
        // A normal payload whose STRING holds an escaped composite document is replaced by that
        // inner document. The inner text needs both an exact composite TYPE tag and a closing
        // content tag, otherwise the outer payload is kept.
        if ("normal".equals(extractedType)) {
            String innerStringValue = extractOuterStringValue(content);
            String normalizedInnerStringValue = StringEscapeUtils.unescapeHtml4(innerStringValue);
            if (containsTypeTag(normalizedInnerStringValue, "composite")
                    && StringUtils.containsIgnoreCase(normalizedInnerStringValue, "</content>")) {
                return normalizedInnerStringValue;
            }
        }

        // Any recognised type, including a normal payload that failed the check above, is returned
        // unchanged.
        if (extractedType != null) {
            return content;
        }

        // A null or blank message type is treated like plain text, so the body gets wrapped.
        String normalizedMessageType = messageType == null ? "" : messageType.trim().toLowerCase();
        if (normalizedMessageType.isEmpty()
                || "text".equals(normalizedMessageType)
                || "normal".equals(normalizedMessageType)
                || "reply".equals(normalizedMessageType)
                || "replymsg".equals(normalizedMessageType)
                || "markdown".equals(normalizedMessageType)
                || "html".equals(normalizedMessageType)
                || "groupchat".equals(normalizedMessageType)
                || "chat".equals(normalizedMessageType)) {
            return buildNormalContent(content, messageId);
        }

        // Untyped content with any other message type, such as an image type, passes through
        // unchanged.
        return content;
    }

    private static boolean containsTypeTag(String content, String expectedType) {
        String normalized = StringEscapeUtils.unescapeHtml4(StringUtils.defaultString(content));
        // Matches only the literal tag with no inner whitespace, which is stricter than
        // TYPE_TAG_PATTERN.
        return StringUtils.containsIgnoreCase(normalized, "<TYPE>" + expectedType + "</TYPE>");
    }

    private static String extractOuterStringValue(String content) {
        String normalized = StringEscapeUtils.unescapeHtml4(StringUtils.defaultString(content));
        String lower = normalized.toLowerCase(Locale.ROOT);
        // Takes the span from the '>' of the first "<string" tag to the last "</string>", so a
        // nested document's own STRING tags remain inside the result. A missing or inverted pair
        // gives "".
        int start = lower.indexOf("<string");
        int contentStart = start < 0 ? -1 : normalized.indexOf('>', start);
        int end = lower.lastIndexOf("</string>");
        if (contentStart < 0 || end <= contentStart) {
            return "";
        }

        String inner = normalized.substring(contentStart + 1, end).trim();
        String unwrapped = unwrapStandaloneCData(inner);
        // If the inner text was one standalone CDATA block, its raw contents are returned.
        // Otherwise XML entities are unescaped.
        return unwrapped.equals(inner) ? StringEscapeUtils.unescapeXml(inner) : unwrapped;
    }

    /**
     * Wraps a body as a normal payload with its text inside CDATA. A null or empty id becomes
     * "favorite_" plus the current millis, and that same id fills both MSGID and SENDID.
     */
    public static String buildNormalContent(String body, String messageId) {
        String safeMessageId = messageId == null || messageId.isEmpty()
                ? "favorite_" + System.currentTimeMillis()
                : messageId;
        String safeBody = XMLUtils.escapeForCData(body == null ? "" : body);
        return new StringBuilder()
                .append("<content>")
                .append("<TYPE>normal</TYPE>")
                .append("<LEVEL>0</LEVEL>")
                .append("<STRING><![CDATA[").append(safeBody).append("]]></STRING>")
                .append("<MSGID>").append(safeMessageId).append("</MSGID>")
                .append("<SENDID>").append(safeMessageId).append("</SENDID>")
                .append("</content>")
                .toString();
    }

    /**
     * Order matters: CDATA is unwrapped again after Unicode decoding because decoding can expose a
     * wrapper. Line breaks are unified before runs of three or more are collapsed, so
     * "a<br><br><br>b" becomes "a\n\nb". Null gives "".
     */
    public static String normalizeDisplayText(String text) {
        String normalized = StringUtils.defaultString(text);
        normalized = StringEscapeUtils.unescapeHtml4(normalized);
        normalized = unwrapStandaloneCData(normalized);
        normalized = UnicodeUtils.decodeIfUnicode(normalized, 1);
        normalized = unwrapStandaloneCData(normalized);
        normalized = normalized.replaceAll("(?i)<br\\s*/?>", "\n");
        normalized = normalized.replace('\u00A0', ' ');
        normalized = normalized.replaceAll("\\r\\n?", "\n");
        normalized = normalized.replaceAll("\\n{3,}", "\n\n");
        return normalized.trim();
    }

    public static String normalizeNormalContentText(String content, String parsedText) {
        String normalized = normalizeDisplayText(parsedText);
        String rawString = extractStringValue(content);
        String storedBody = resolveStoredMessageText(content);

        // When the parsed text is blank, the body stored for the MSGID is preferred before trying
        // the raw STRING.
        if (StringUtils.isBlank(normalized)) {
            if (StringUtils.isNotBlank(storedBody)) {
                return storedBody;
            }
        }

        if (StringUtils.isBlank(rawString)) {
            return normalized;
        }

        String rawNormalized = normalizeDisplayText(rawString);
        if (StringUtils.isBlank(rawNormalized) && StringUtils.isNotBlank(storedBody)) {
            return storedBody;
        }
        // At this point rawNormalized is non-blank, because the blank case returned earlier or
        // fell through with no stored body.
        if (StringUtils.isBlank(normalized)) {
            return rawNormalized;
        }

        // U+FFFD marks characters lost in decoding, so the raw STRING wins only when it is free of
        // them.
        if (containsReplacementChar(normalized) && !containsReplacementChar(rawNormalized)) {
            return rawNormalized;
        }

        return normalized;
    }

    private static String extractStringValue(String content) {
        String normalizedContent = StringEscapeUtils.unescapeHtml4(StringUtils.defaultString(content));
        Matcher stringMatcher = STRING_TAG_PATTERN.matcher(normalizedContent);
        if (!stringMatcher.find()) {
            return "";
        }

        String inner = StringUtils.defaultString(stringMatcher.group(1)).trim();
        Matcher cdataMatcher = CDATA_PATTERN.matcher(inner);
        StringBuilder cdata = new StringBuilder();
        boolean found = false;
        // All CDATA sections are concatenated and any text between them is dropped;
        // "<![CDATA[a]]>x<![CDATA[b]]>" yields "ab".
        while (cdataMatcher.find()) {
            found = true;
            cdata.append(cdataMatcher.group(1));
        }

        if (found) {
            return cdata.toString();
        }

        return StringEscapeUtils.unescapeXml(inner);
    }

    private static boolean containsReplacementChar(String text) {
        return text != null && text.indexOf('\uFFFD') >= 0;
    }

    private static String unwrapStandaloneCData(String text) {
        String trimmed = StringUtils.trimToEmpty(text);
        // Only text that is wholly wrapped is changed. Anything else is returned untrimmed, so
        // callers can compare by equals to detect unwrapping.
        if (!trimmed.startsWith("<![CDATA[") || !trimmed.endsWith("]]>")) {
            return text;
        }

        Matcher cdataMatcher = CDATA_PATTERN.matcher(trimmed);
        StringBuilder cdata = new StringBuilder();
        while (cdataMatcher.find()) {
            cdata.append(cdataMatcher.group(1));
        }

        return cdata.toString();
    }

    private static String resolveStoredMessageText(String content) {
        String messageId = extractTagValue(content, MSGID_TAG_PATTERN);
        if (StringUtils.isBlank(messageId)) {
            return "";
        }

        // Any lookup failure or missing row yields "", which makes callers fall back to the other
        // text sources.
        try {
            MessageBelieveModel stored = MessageBelieveDAO.findByMsgId(messageId);
            return stored == null ? "" : normalizeDisplayText(stored.getBody());
        } catch (Exception ex) {
            return "";
        }
    }

    private static String extractTagValue(String content, Pattern pattern) {
        String normalizedContent = StringEscapeUtils.unescapeHtml4(StringUtils.defaultString(content));
        Matcher matcher = pattern.matcher(normalizedContent);
        return matcher.find() ? normalizeDisplayText(matcher.group(1)) : "";
    }

    public static String normalizeFavoriteTime(String value) {
        if (value == null) {
            return "";
        }

        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "";
        }

        // Ten to thirteen digits are read as epoch time. Ten digits are seconds, so "1700000000"
        // becomes 1700000000000 ms, while eleven to thirteen digits are used as milliseconds.
        if (trimmed.matches("^\\d{10,13}$")) {
            long millis = Long.parseLong(trimmed);
            // A 10-digit value is an epoch timestamp in seconds
            if (trimmed.length() == 10) {
                millis *= 1000L;
            }
            return formatFavoriteTime(millis);
        }

        String[] patterns = {
                "yyyy-MM-dd HH:mm:ss SSS",
                "yyyy-MM-dd HH:mm:ss.SSS",
                "yyyy-MM-dd HH:mm:ss"
        };

        // Patterns are tried in order and the first successful parse is reformatted. If none
        // matches, the trimmed input is returned as is.
        for (String pattern : patterns) {
            try {
                java.time.LocalDateTime parsed = java.time.LocalDateTime.parse(
                        trimmed,
                        java.time.format.DateTimeFormatter.ofPattern(pattern)
                );
                return FAVORITE_TIME_FORMATTER.format(parsed);
            } catch (java.time.format.DateTimeParseException ignored) {
            }
        }

        return trimmed;
    }

    /**
     * Uses the system default zone, so the same millis can print differently on hosts in different
     * zones.
     */
    public static String formatFavoriteTime(long epochMillis) {
        java.time.LocalDateTime dateTime = java.time.Instant
                .ofEpochMilli(epochMillis)
                .atZone(java.time.ZoneId.systemDefault())
                .toLocalDateTime();
        return FAVORITE_TIME_FORMATTER.format(dateTime);
    }
}
