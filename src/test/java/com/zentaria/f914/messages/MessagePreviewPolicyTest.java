package com.zentaria.f914.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MessagePreviewPolicyTest {

    /**
     * Both strings are two chars but one grapheme each, so limits counted in graphemes keep or
     * drop each one whole.
     */
    private static final String E_ACUTE = "e\u0301";
    private static final String SMILE = "\uD83D\uDE00";

    @Test
    void longMessageSlicesCutWholeGraphemesAndFlagOnlyRealTruncation() {
        // Null gives an empty preview that is not flagged. A limit of 0 on non-empty text gives an
        // empty preview that is flagged.
        assertEquals(new LongMessagePreviewPolicy.Preview("", false), LongMessagePreviewPolicy.slice(null, 5));
        assertEquals(new LongMessagePreviewPolicy.Preview("", true), LongMessagePreviewPolicy.slice("abc", 0));
        // Text exactly at the limit is not flagged as truncated.
        assertEquals(new LongMessagePreviewPolicy.Preview("abc", false), LongMessagePreviewPolicy.slice("abc", 3));
        // A limit of 2 graphemes keeps 4 chars here, because each E_ACUTE is two chars.
        assertEquals(new LongMessagePreviewPolicy.Preview(E_ACUTE + E_ACUTE, true),
                LongMessagePreviewPolicy.slice(E_ACUTE.repeat(3), 2));

        // The initial message slice keeps 500 emoji and the text between them.
        assertEquals(new LongMessagePreviewPolicy.Preview(("a" + SMILE).repeat(500) + "a", true),
                LongMessagePreviewPolicy.initialMessageSlice(("a" + SMILE).repeat(501)));
        // Exactly 500 emoji fit, so nothing is cut.
        assertEquals(new LongMessagePreviewPolicy.Preview(SMILE.repeat(500), false),
                LongMessagePreviewPolicy.initialMessageSlice(SMILE.repeat(500)));
        // The returned text is the decoded form of escaped input.
        assertEquals(new LongMessagePreviewPolicy.Preview("\u4F60", false),
                LongMessagePreviewPolicy.initialMessageSlice("\\u4F60"));
    }

    @Test
    void chatListPreviewsCapLinesAndGraphemesWithOneEllipsis() {
        // Both "\n" and "\r\n" end a line. Only the first two lines are kept, followed by a single
        // "…".
        assertEquals("a\nb…", ChatListPreviewPolicy.forChat("a\nb\r\nc\nd"));
        assertEquals("a\nb", ChatListPreviewPolicy.forChat("a\nb"));
        // 64 graphemes is the cap; the 65th adds the ellipsis.
        assertEquals("x".repeat(64), ChatListPreviewPolicy.forChat("x".repeat(64)));
        assertEquals("x".repeat(64) + "…", ChatListPreviewPolicy.forChat("x".repeat(65)));
        assertEquals("", ChatListPreviewPolicy.forChat(null));
        // Channel previews are one line of 32 graphemes.
        assertEquals("hello world", ChatListPreviewPolicy.forChannel("  hello \n\n  world  "));
        assertEquals(E_ACUTE.repeat(32) + "…", ChatListPreviewPolicy.forChannel(E_ACUTE.repeat(33)));
    }
}
