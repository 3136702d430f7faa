/*
 * Finds http and https links in plain message text, either bare or wrapped in square brackets, and
 * strips sentence punctuation from their ends. It also reports whether a message holds nothing but
 * links. Callers running their own Matcher over PLAIN_URL_PATTERN can split each match into the
 * link and the trimmed tail.
 */
package com.zentaria.f914.messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

final class PlainMessageLinkExtractor {
    /**
     * Group 1 is a bare URL and group 3 is the URL inside brackets; a URL ends at whitespace, a
     * bracket, a quote or an angle bracket.
     */
    static final Pattern PLAIN_URL_PATTERN = Pattern.compile("(https?://[^\\s\\[\\]\"'<>]+)|(\\[(https?://[^\\s\\[\\]\"'<>]+)\\])");

    private PlainMessageLinkExtractor() {
    }

    static List<String> extractLinks(String content) {
        final String normalized = StringUtils.defaultString(content);
        if (normalized.isBlank()) {
            return Collections.emptyList();
        }
        final List<String> links = new ArrayList<>();
        final Set<String> seen = new LinkedHashSet<>();
        final Matcher matcher = PLAIN_URL_PATTERN.matcher(normalized);
        while (matcher.find()) {
            final String url = urlFromMatch(matcher);
            if (StringUtils.isNotBlank(url) && seen.add(url)) {
                links.add(url);
            }
        }
        return links;
    }

    static boolean isLinksOnly(String content) {
        final String normalized = StringUtils.defaultString(content);
        if (normalized.isBlank()) {
            return false;
        }
        final Matcher matcher = PLAIN_URL_PATTERN.matcher(normalized);
        int lastEnd = 0;
        boolean found = false;
        while (matcher.find()) {
            if (!normalized.substring(lastEnd, matcher.start()).isBlank()) {
                return false;
            }
            found = true;
            lastEnd = matcher.end();
        }
        return found && normalized.substring(lastEnd).isBlank();
    }

    static String urlFromMatch(Matcher matcher) {
        return trimTrailingPlainTextUrlPunctuation(rawUrlFromMatch(matcher));
    }

    static String trailingTextFromMatch(Matcher matcher, String normalizedUrl) {
        final String rawUrl = rawUrlFromMatch(matcher);
        if (StringUtils.isBlank(rawUrl) || StringUtils.isBlank(normalizedUrl)
                || rawUrl.length() <= normalizedUrl.length()) {
            return "";
        }
        return rawUrl.substring(normalizedUrl.length());
    }

    private static String rawUrlFromMatch(Matcher matcher) {
        final String fullMatch = matcher.group(0);
        // The bracketed form yields the URL without brackets; if the chosen group is blank, the
        // whole match is used.
        final String url = fullMatch != null && fullMatch.startsWith("[") && fullMatch.endsWith("]")
                ? matcher.group(3)
                : matcher.group(1);
        return StringUtils.defaultIfBlank(url, fullMatch);
    }

    private static String trimTrailingPlainTextUrlPunctuation(String url) {
        String normalized = StringUtils.trimToEmpty(url);
        while (!normalized.isEmpty()
                && ".,;:!?".indexOf(normalized.charAt(normalized.length() - 1)) >= 0) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }
}
