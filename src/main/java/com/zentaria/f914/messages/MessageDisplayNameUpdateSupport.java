/*
 * Renames the sender on matching MessageBubble objects and then makes a JavaFX list report those
 * rows as changed. replaceMatchingSenders returns only the indices whose sender actually changed,
 * and notifyChangedIndices expects that list to refer to the same positions.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.models.MessageBubble;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javafx.collections.ObservableList;

/**
 * Pure helper for in-place conversation display-name updates.
 * <p>
 * Updates the existing {@code MessageBubble} instances and notifies the {@code ObservableList} of the
 * changed positions.
 */
final class MessageDisplayNameUpdateSupport {

    private MessageDisplayNameUpdateSupport() {
    }

    static List<Integer> replaceMatchingSenders(List<MessageBubble> messages,
                                                Predicate<MessageBubble> matcher,
                                                String replacement) {
        List<Integer> changedIndices = new ArrayList<>();
        if (messages == null || matcher == null) {
            return changedIndices;
        }
        for (int index = 0; index < messages.size(); index++) {
            MessageBubble message = messages.get(index);
            if (message == null || !matcher.test(message)) {
                continue;
            }
            // Bubbles that already carry the new name are left out, so they trigger no list
            // update.
            if (!Objects.equals(message.getSender(), replacement)) {
                message.setSender(replacement);
                changedIndices.add(index);
            }
        }
        return changedIndices;
    }

    static void notifyChangedIndices(ObservableList<MessageBubble> messages, List<Integer> changedIndices) {
        if (messages == null || changedIndices == null) {
            return;
        }
        for (Integer changedIndex : changedIndices) {
            // Indices that are null or outside the list's current size are skipped.
            if (changedIndex != null && changedIndex >= 0 && changedIndex < messages.size()) {
                // Setting an element to itself fires a replace change, so listeners redraw the
                // row; changing a field inside the bubble alone does not notify the list.
                messages.set(changedIndex, messages.get(changedIndex));
            }
        }
    }
}
