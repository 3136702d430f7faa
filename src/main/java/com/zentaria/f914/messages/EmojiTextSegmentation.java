/*
 * Splits text into extended grapheme clusters and answers boundary questions by char offset. Each
 * helper clamps its offset into 0..length, re-splits the whole text and scans the graphemes in
 * order, so every call costs a full pass. The examples below use "a" followed by a two-char emoji
 * at offsets 1 to 3.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.util.EmojiRenderUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EmojiTextSegmentation {
    /**
     * \X matches one extended grapheme cluster, so combined sequences stay together.
     */
    private static final Pattern EXTENDED_GRAPHEME = Pattern.compile("\\X");

    private EmojiTextSegmentation() {
    }

    static List<Grapheme> split(String text) {
        String value = Objects.requireNonNullElse(text, "");
        List<Grapheme> result = new ArrayList<>();
        Matcher matcher = EXTENDED_GRAPHEME.matcher(value);
        while (matcher.find()) {
            String grapheme = matcher.group();
            result.add(new Grapheme(
                    grapheme,
                    matcher.start(),
                    matcher.end(),
                    EmojiRenderUtils.containsEmojiCandidate(grapheme)
            ));
        }
        // Returns an unmodifiable copy.
        return List.copyOf(result);
    }

    /**
     * Start of the grapheme containing offset, or offset itself on a boundary: offset 2 gives 1,
     * offset 3 gives 3.
     */
    static int floorBoundary(String text, int offset) {
        String value = Objects.requireNonNullElse(text, "");
        int bounded = clamp(offset, value.length());
        int floor = 0;
        for (Grapheme grapheme : split(value)) {
            if (grapheme.end() > bounded) {
                return grapheme.start();
            }
            floor = grapheme.end();
        }
        return floor;
    }

    /**
     * End of the grapheme containing offset, or offset itself on a boundary: offset 2 gives 3,
     * offset 1 gives 1.
     */
    static int ceilBoundary(String text, int offset) {
        String value = Objects.requireNonNullElse(text, "");
        int bounded = clamp(offset, value.length());
        for (Grapheme grapheme : split(value)) {
            if (grapheme.start() >= bounded) {
                return grapheme.start();
            }
            if (grapheme.end() >= bounded) {
                return grapheme.end();
            }
        }
        return value.length();
    }

    /**
     * Start of the first grapheme ending at or after offset: offset 3 gives 1, stepping back over
     * the whole emoji.
     */
    static int previousBoundary(String text, int offset) {
        String value = Objects.requireNonNullElse(text, "");
        int bounded = clamp(offset, value.length());
        if (bounded == 0) {
            return 0;
        }
        for (Grapheme grapheme : split(value)) {
            if (grapheme.end() >= bounded) {
                return grapheme.start();
            }
        }
        return value.length();
    }

    /**
     * End of the first grapheme ending after offset: offset 1 gives 3.
     */
    static int nextBoundary(String text, int offset) {
        String value = Objects.requireNonNullElse(text, "");
        int bounded = clamp(offset, value.length());
        for (Grapheme grapheme : split(value)) {
            if (grapheme.end() > bounded) {
                return grapheme.end();
            }
        }
        return value.length();
    }

    private static int clamp(int offset, int length) {
        return Math.max(0, Math.min(offset, length));
    }

    /**
     * start and end are char offsets with end exclusive; emoji comes from
     * EmojiRenderUtils.containsEmojiCandidate.
     */
    record Grapheme(String text, int start, int end, boolean emoji) {
    }
}
