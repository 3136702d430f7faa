/*
 * Works out which bubbles in a conversation should get a read mark. Requested keys are trimmed and
 * deduplicated, and each bubble is compared with each key by its message key or message id. Only
 * self bubbles with a non-blank message id become targets. If fallback is requested or any key
 * finds no bubble, every such self bubble is targeted. The plan also reports the key counts and
 * the highest matched index.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.models.MessageBubble;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Pure, JavaFX-free planning for self-message read indicators.
 * <p>
 * The plan targets the self bubbles with an outbound message id that match the requested keys, or all
 * such self bubbles when fallback is requested or a requested key cannot be matched locally.
 */
final class MessageReadIndicatorUpdateSupport {

    private MessageReadIndicatorUpdateSupport() {
    }

    static UpdatePlan plan(List<MessageBubble> messages, Collection<String> requestedKeys, boolean fallbackRequested) {
        LinkedHashSet<String> normalizedKeys = normalizeKeys(requestedKeys);
        if (messages == null || messages.isEmpty()) {
            // With no bubbles, the fallback flag is true whenever something was asked for,
            // signalling that nothing could be matched.
            return new UpdatePlan(List.of(), normalizedKeys.size(), 0, -1,
                    fallbackRequested || !normalizedKeys.isEmpty());
        }
        // With nothing requested and no fallback, the plan is empty and no bubble changes.
        if (normalizedKeys.isEmpty() && !fallbackRequested) {
            return new UpdatePlan(List.of(), 0, 0, -1, false);
        }
        Set<String> matchedKeys = new LinkedHashSet<>();
        Set<Integer> targetIndices = new LinkedHashSet<>();
        int latestMatchedIndex = -1;
        for (int index = 0; index < messages.size(); index++) {
            MessageBubble bubble = messages.get(index);
            if (bubble == null) {
                continue;
            }
            for (String key : normalizedKeys) {
                if (matches(bubble, key)) {
                    matchedKeys.add(key);
                    // Counts any matched bubble, including ones not sent by the user, so this can
                    // be higher than the last target index.
                    latestMatchedIndex = Math.max(latestMatchedIndex, index);
                    if (bubble.isSelf() && !isBlank(bubble.getMsgId())) {
                        targetIndices.add(index);
                    }
                }
            }
        }

        // For example, keys {a, b} where only a is found gives 1 != 2, so every self bubble with a
        // message id is targeted instead of just a's bubble.
        boolean usedFallback = fallbackRequested || matchedKeys.size() != normalizedKeys.size();
        List<Integer> indices = new ArrayList<>();
        if (usedFallback) {
            for (int index = 0; index < messages.size(); index++) {
                MessageBubble bubble = messages.get(index);
                if (bubble != null && bubble.isSelf() && !isBlank(bubble.getMsgId())) {
                    indices.add(index);
                }
            }
        } else {
            indices.addAll(targetIndices);
        }
        // matchedTargetCount holds the number of distinct matched keys, not the number of target
        // bubbles, and targetIndex is -1 when no key matched.
        return new UpdatePlan(List.copyOf(indices), normalizedKeys.size(), matchedKeys.size(), latestMatchedIndex,
                usedFallback);
    }

    private static LinkedHashSet<String> normalizeKeys(Collection<String> requestedKeys) {
        LinkedHashSet<String> normalized = new LinkedHashSet<>();
        if (requestedKeys == null) {
            return normalized;
        }
        for (String key : requestedKeys) {
            if (!isBlank(key)) {
                // Keys are trimmed here and bubble fields are trimmed in matches, so surrounding
                // spaces on either side do not prevent a match.
                normalized.add(key.trim());
            }
        }
        return normalized;
    }

    private static boolean matches(MessageBubble bubble, String key) {
        return key.equals(trimToEmpty(bubble.getMsgKey())) || key.equals(trimToEmpty(bubble.getMsgId()));
    }

    private static String trimToEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    record UpdatePlan(List<Integer> indices,
                      int requestedKeyCount,
                      int matchedTargetCount,
                      int targetIndex,
                      boolean fallback) {
    }
}
