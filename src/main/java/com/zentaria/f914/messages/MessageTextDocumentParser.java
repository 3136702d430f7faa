/*
 * Converts message text with simple HTML into plain display text plus link spans. parse first
 * unescapes entity-encoded anchor, break and paragraph tags, then walks the anchor matches. Text
 * between anchors is stripped of tags and scanned for bare URLs, while each anchor contributes its
 * label and, for an http or https target, a span over that label. Spans are offsets into the
 * display builder as it grows, so the order of appends decides every offset.
 */
package com.zentaria.f914.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

final class MessageTextDocumentParser {

    /**
     * The href may be double-quoted, single-quoted or unquoted (groups 1–3); group 4 is the label,
     * matched lazily so it ends at the first closing tag.
     */
    private static final Pattern HTML_ANCHOR_PATTERN = Pattern.compile(
            "(?is)<a\\b[^>]*?\\bhref\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))[^>]*>(.*?)</a\\s*>");
    private static final Pattern BREAK_PATTERN = Pattern.compile("(?i)<br\\s*/?>|</p\\s*>");
    private static final Pattern OPEN_PARAGRAPH_PATTERN = Pattern.compile("(?is)<p\\b[^>]*>");
    private static final Pattern REMAINING_TAG_PATTERN = Pattern.compile("(?is)<[^>]+>");
    /**
     * Only http or https targets with no whitespace become links; other anchors keep just their
     * label text.
     */
    private static final Pattern SUPPORTED_LINK_PATTERN = Pattern.compile("(?i)^https?://[^\\s]+$");
    /**
     * Matches a, br or p tags written raw, as &lt;…&gt;, or double-escaped as &amp;lt;…&amp;gt;.
     */
    private static final Pattern MARKUP_TAG_PATTERN = Pattern.compile("(?is)(?:<|&(?:amp;)?lt;)/?(?:a|br|p)\\b.*?(?:>|&(?:amp;)?gt;)");

    private MessageTextDocumentParser() {
    }

    static MessageTextDocument parse(String source) {
        // Entities of anchor, break and paragraph tags are unescaped at most twice, so
        // double-escaped anchor markup is found by the anchor pattern. Other text keeps its
        // entities until its tags are removed, so escaped angle brackets stay visible text.
        String normalized = MARKUP_TAG_PATTERN.matcher(StringUtils.defaultString(source))
                .replaceAll(tag -> Matcher.quoteReplacement(unescapeAnchorMarkup(tag.group())));
        StringBuilder display = new StringBuilder(normalized.length());
        List<MessageTextLinkSpan> links = new ArrayList<>();
        Matcher anchorMatcher = HTML_ANCHOR_PATTERN.matcher(normalized);

        int sourceOffset = 0;
        while (anchorMatcher.find()) {
            // Text before the anchor is appended first, so the anchor's span starts at the current
            // display length.
            appendPlainSegment(display, links, normalized.substring(sourceOffset, anchorMatcher.start()));

            String href = firstNonBlank(anchorMatcher.group(1), anchorMatcher.group(2), anchorMatcher.group(3));
            String label = cleanupHtmlSegment(anchorMatcher.group(4));
            // An empty label shows the raw href instead; if the href is also blank nothing is
            // appended.
            if (label.isBlank()) {
                label = href;
            }

            int start = display.length();
            display.append(label);
            String normalizedHref = href.trim();
            // The length check skips empty labels, because MessageTextLinkSpan rejects end <=
            // start.
            if (SUPPORTED_LINK_PATTERN.matcher(normalizedHref).matches() && display.length() > start) {
                links.add(new MessageTextLinkSpan(start, display.length(), normalizedHref));
            }
            sourceOffset = anchorMatcher.end();
        }

        // Appends the text after the last anchor, or the whole input when no anchor matched.
        appendPlainSegment(display, links, normalized.substring(sourceOffset));
        return new MessageTextDocument(display.toString(), links);
    }

    private static void appendPlainSegment(StringBuilder display, List<MessageTextLinkSpan> links, String segment) {
        String plainText = cleanupHtmlSegment(segment);
        int displayOffset = display.length();
        display.append(plainText);

        // Match offsets are relative to the cleaned segment, so displayOffset shifts them into the
        // full text; when the match begins with "[" the span starts one character later, e.g.
        // offset 10 plus match start 0 gives 11.
        Matcher linkMatcher = PlainMessageLinkExtractor.PLAIN_URL_PATTERN.matcher(plainText);
        while (linkMatcher.find()) {
            String url = PlainMessageLinkExtractor.urlFromMatch(linkMatcher);
            if (StringUtils.isBlank(url)) {
                continue;
            }
            boolean bracketed = linkMatcher.group(0).startsWith("[");
            int start = displayOffset + linkMatcher.start() + (bracketed ? 1 : 0);
            links.add(new MessageTextLinkSpan(start, start + url.length(), url));
        }
    }

    /**
     * Unescapes HTML4 entities at most twice, stopping early when a pass changes nothing; e.g.
     * "&amp;lt;" becomes "&lt;" and then "<".
     */
    private static String unescapeAnchorMarkup(String value) {
        String normalized = value;
        for (int index = 0; index < 2; index++) {
            String unescaped = StringEscapeUtils.unescapeHtml4(normalized);
            if (unescaped.equals(normalized)) {
                break;
            }
            normalized = unescaped;
        }
        return normalized;
    }

    /**
     * Breaks and closing paragraphs become newlines and opening paragraphs are dropped before
     * other tags are stripped, so paragraph structure survives as line breaks. Entities are
     * unescaped last, so a decoded "<" is not removed as a tag.
     */
    private static String cleanupHtmlSegment(String value) {
        String normalized = StringUtils.defaultString(value);
        normalized = BREAK_PATTERN.matcher(normalized).replaceAll("\n");
        normalized = OPEN_PARAGRAPH_PATTERN.matcher(normalized).replaceAll("");
        return unescapeAnchorMarkup(REMAINING_TAG_PATTERN.matcher(normalized).replaceAll(""));
    }

    /**
     * Returns "" when all values are blank, so the href used by parse is never null.
     */
    private static String firstNonBlank(String... values) {
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return "";
    }
}
