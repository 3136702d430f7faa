/*
 * Collects rendered message texts and disposes them together. disposeAll empties the tracker
 * before calling dispose on a copy, so results tracked during disposal stay for a later pass
 * instead of disturbing the loop.
 */
package com.zentaria.f914.messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class RenderedChatMessageTextTracker {
    private final List<RenderedChatMessageText> results = new ArrayList<>();

    void track(RenderedChatMessageText result) {
        results.add(Objects.requireNonNull(result, "result"));
    }

    void disposeAll() {
        List<RenderedChatMessageText> ownedResults = List.copyOf(results);
        results.clear();
        for (RenderedChatMessageText result : ownedResults) {
            result.dispose();
        }
    }

    int size() {
        return results.size();
    }
}
