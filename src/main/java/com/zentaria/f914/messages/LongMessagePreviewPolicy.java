/*
 * Cuts a message down to a preview and returns the kept text with a flag telling whether any text
 * was dropped. slice counts extended grapheme clusters with the regex \X, so combined characters
 * and emoji sequences are never split. initialMessageSlice first decodes the text, then counts
 * only graphemes that EmojiTextSegmentation marks as emoji.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.util.UnicodeUtils;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LongMessagePreviewPolicy {

    private static final Pattern EXTENDED_GRAPHEME = Pattern.compile("\\X");
    private static final int INITIAL_GRAPHEME_LIMIT = 1000;
    private static final int INITIAL_EMOJI_LIMIT = 500;

    private LongMessagePreviewPolicy() {
    }

    static Preview initialSlice(String text) {
        return slice(text, INITIAL_GRAPHEME_LIMIT);
    }

    // Only emoji graphemes count toward the limit; the text is cut right before the first emoji past it.
    static Preview initialMessageSlice(String text) {
        // Null becomes empty before decoding. The returned preview holds this decoded form even
        // when nothing is cut, so callers never get back the raw input.
        String normalized = UnicodeUtils.decodeIfUnicode(Objects.requireNonNullElse(text, ""), 1);
        int emojiCount = 0;
        for (EmojiTextSegmentation.Grapheme grapheme : EmojiTextSegmentation.split(normalized)) {
            if (!grapheme.emoji()) {
                continue;
            }
            emojiCount++;
            if (emojiCount > INITIAL_EMOJI_LIMIT) {
                return new Preview(normalized.substring(0, grapheme.start()), true);
            }
        }
        return new Preview(normalized, false);
    }

    /**
     * Keeps up to graphemeLimit clusters and remembers the end offset of the last one kept; one
     * further find() tells whether text remains. For example, "abc" with a limit of 2 keeps "ab",
     * then finds "c", so the result is truncated; with a limit of 3 the extra find fails and the
     * whole string comes back untruncated. Empty input is never truncated, while a non-positive
     * limit on non-empty input gives an empty truncated preview.
     */
    static Preview slice(String text, int graphemeLimit) {
        String value = Objects.requireNonNullElse(text, "");
        if (value.isEmpty()) {
            return new Preview("", false);
        }
        if (graphemeLimit <= 0) {
            return new Preview("", true);
        }
        Matcher matcher = EXTENDED_GRAPHEME.matcher(value);
        int end = 0;
        int count = 0;
        while (count < graphemeLimit && matcher.find()) {
            end = matcher.end();
            count++;
        }
        boolean truncated = matcher.find();
        return truncated
                ? new Preview(value.substring(0, end), true)
                : new Preview(value, false);
    }

    record Preview(String text, boolean truncated) {
    }
}
