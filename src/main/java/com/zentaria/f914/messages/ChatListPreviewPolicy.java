/*
 * Builds chat-list previews: chats keep up to two lines and 64 graphemes, channels are flattened
 * to one line and 32 graphemes. Null becomes empty.
 */
package com.zentaria.f914.messages;

import java.util.Objects;

final class ChatListPreviewPolicy {

    private static final int CHAT_GRAPHEME_LIMIT = 64;
    private static final int CHANNEL_GRAPHEME_LIMIT = 32;

    private ChatListPreviewPolicy() {
    }

    static String forChat(String text) {
        String value = Objects.requireNonNullElse(text, "");
        // Limit 3 leaves the rest in the third part: "a\nb\nc\nd" shows "a\nb" and ends with "…";
        // shorter input keeps its own line breaks.
        String[] lines = value.split("\\R", 3);
        boolean linesTruncated = lines.length > 2;
        String visibleLines = lines.length <= 2
                ? value
                : lines[0] + "\n" + lines[1];
        return cap(visibleLines, CHAT_GRAPHEME_LIMIT, linesTruncated);
    }

    static String forChannel(String text) {
        String value = Objects.requireNonNullElse(text, "");
        // Line breaks with surrounding whitespace become one space, so "hi \n\n there" turns into
        // "hi there".
        String singleLine = value.replaceAll("\\s*\\R+\\s*", " ").trim();
        return cap(singleLine, CHANNEL_GRAPHEME_LIMIT, false);
    }

    private static String cap(String text, int graphemeLimit, boolean alreadyTruncated) {
        LongMessagePreviewPolicy.Preview preview = LongMessagePreviewPolicy.slice(text, graphemeLimit);
        // At most one ellipsis is added, whether slicing or line cutting truncated.
        return preview.text() + (preview.truncated() || alreadyTruncated ? "…" : "");
    }
}
