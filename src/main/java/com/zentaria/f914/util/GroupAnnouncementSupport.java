/*
 * Turns a raw group announcement into display text, or into an empty string when nothing should be
 * shown. extractDisplayText decodes and unescapes the raw value and prefers the content field when
 * the text is a JSON object. It suppresses text that only repeats the room identifier or that
 * ChatBelieve.getMsgContent recognizes, and passes the rest through cleanupText.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.chat.ChatBelieve;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;
import org.slf4j.Logger;

public final class GroupAnnouncementSupport {

    private static final Pattern JSON_CONTENT_PATTERN =
            Pattern.compile("\"content\"\\s*:\\s*\"((?:\\\\.|[^\"\\\\])*)\"");

    private GroupAnnouncementSupport() {
    }

    public static String extractDisplayText(String raw, Logger logger, String roomId) {
        String trimmed = UnicodeUtils.decodeIfUnicode(StringUtils.defaultString(raw), 1);
        trimmed = StringEscapeUtils.unescapeHtml4(trimmed).trim();
        if (StringUtils.isBlank(trimmed)) {
            return "";
        }

        // Once the text parses as a JSON object, that result is final even if content is absent,
        // because optString gives an empty string, not null. The echo and message checks below
        // apply only to text that is not JSON.
        String contentValue = extractJsonContent(trimmed, logger, roomId);
        if (contentValue != null) {
            return cleanupText(contentValue);
        }
        if (isRoomIdentifierEcho(trimmed, roomId)) {
            return "";
        }
        if (ChatBelieve.getMsgContent(trimmed) != null) {
            return "";
        }
        return cleanupText(trimmed);
    }

    private static String extractJsonContent(String trimmed, Logger logger, String roomId) {
        if (!trimmed.startsWith("{")) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(trimmed);
            return StringUtils.defaultString(jsonObject.optString("content")).trim();
        } catch (Exception e) {
            if (logger != null) {
                logger.debug("extractJsonContent failed roomId={}", roomId, e);
            }
            // Fallback for text that starts with a brace but is not valid JSON. The regex captures
            // the first quoted content value, allowing backslash escapes inside it. Only escaped
            // CRLF, newline, quote and backslash are then unescaped; other escapes stay as
            // written.
            Matcher matcher = JSON_CONTENT_PATTERN.matcher(trimmed);
            if (!matcher.find()) {
                return null;
            }
            return StringUtils.defaultString(matcher.group(1))
                    .replace("\\r\\n", "\n")
                    .replace("\\n", "\n")
                    .replace("\\\"", "\"")
                    .replace("\\\\", "\\")
                    .trim();
        }
    }

    private static boolean isRoomIdentifierEcho(String trimmed, String roomId) {
        String cleaned = cleanupText(trimmed);
        // The resource after '/' is dropped. The text then counts as an echo if it equals,
        // ignoring case, either the whole bare room id or the part of it before '@'.
        String bareRoomId = StringUtils.substringBefore(StringUtils.defaultString(roomId), "/").trim();
        if (StringUtils.isBlank(cleaned) || StringUtils.isBlank(bareRoomId)) {
            return false;
        }
        if (StringUtils.equalsIgnoreCase(cleaned, bareRoomId)) {
            return true;
        }
        String roomLocalpart = StringUtils.substringBefore(bareRoomId, "@").trim();
        return StringUtils.isNotBlank(roomLocalpart)
                && StringUtils.equalsIgnoreCase(cleaned, roomLocalpart);
    }

    private static String cleanupText(String text) {
        // Carriage returns become newlines, so a CRLF turns into two newlines. Any run of three or
        // more newlines then shrinks to two, leaving at most one blank line.
        return StringUtils.defaultString(text)
                .replace('\r', '\n')
                .replaceAll("\\n{3,}", "\n\n")
                .trim();
    }
}
