package com.zentaria.f914.calendar;

import com.zentaria.f914.models.CalendarSourceInfo;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Decides per remote source whether its ICS text must be downloaded again, and whether a
 * downloaded payload may replace the cached copy.
 */
final class CalendarSourceSyncPolicy {

    private CalendarSourceSyncPolicy() {
    }

    record Decision(boolean downloadRequired, String reason) {
    }

    record DownloadResolution(boolean accepted, String content) {
    }

    /** A download is skipped only when cached content exists and the server ctag is unchanged. */
    static Decision decide(CalendarSourceInfo previous, CalendarSourceInfo source) {
        if (previous == null) {
            return new Decision(true, "new_source");
        }
        if (StringUtils.isBlank(previous.getIcsContent())) {
            return new Decision(true, "missing_content");
        }
        // Without a ctag a change cannot be detected, so the source is always downloaded.
        if (StringUtils.isBlank(source.getCtag())) {
            return new Decision(true, "no_ctag");
        }
        // A null-safe comparison. A cached null ctag against a non-blank new one counts as
        // changed.
        if (!StringUtils.equals(previous.getCtag(), source.getCtag())) {
            return new Decision(true, "ctag_changed");
        }
        return new Decision(false, "ctag_unchanged");
    }

    /**
     * Only a complete VCALENDAR is accepted; anything else (error pages, truncated text) is
     * rejected. A payload equal to the cache keeps the cached text.
     */
    static DownloadResolution resolveDownloadedContent(String cachedContent, String downloadedContent) {
        String content = StringUtils.trimToEmpty(downloadedContent);
        if (!StringUtils.startsWithIgnoreCase(content, "BEGIN:VCALENDAR")
                || !StringUtils.containsIgnoreCase(content, "END:VCALENDAR")) {
            // On rejection the cached text is kept, or "" when there is none, so the caller never
            // stores the bad payload.
            return new DownloadResolution(false, StringUtils.defaultString(cachedContent));
        }
        // Reusing the cached string keeps stored text unchanged when only line endings or outer
        // whitespace differ.
        return new DownloadResolution(true, sameContent(cachedContent, content) ? cachedContent : content);
    }

    /** Compares ICS text ignoring line-ending style and surrounding whitespace. */
    static boolean sameContent(String left, String right) {
        return normalize(left).equals(normalize(right));
    }

    /** Short fingerprint of the content for logs; "empty" for blank content. */
    static String shortContentVersion(String content) {
        String normalized = normalize(content);
        if (normalized.isEmpty()) {
            return "empty";
        }
        // A name-based (MD5) UUID of the normalized text. Its first 8 hex characters are stable
        // across runs for equal content.
        return UUID.nameUUIDFromBytes(normalized.getBytes(StandardCharsets.UTF_8)).toString().substring(0, 8);
    }

    private static String normalize(String content) {
        // "\r\n" must be replaced first. Otherwise each CRLF would become two newlines.
        return StringUtils.trimToEmpty(content).replace("\r\n", "\n").replace('\r', '\n');
    }
}
