/*
 * Decides whether a message bubble's type turns off text selection and long-press. The type is
 * trimmed, lowercased and matched against three fixed names; a null message or type yields false.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.models.MessageBubble;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class ChatMessageActionPolicy {

    private ChatMessageActionPolicy() {
    }

    public static boolean blocksSelectionAndLongPress(MessageBubble message) {
        return message != null && blocksSelectionAndLongPress(message.getMessageType());
    }

    static boolean blocksSelectionAndLongPress(String messageType) {
        // Fixing the English locale keeps lowercasing independent of the default locale, which
        // could map letters such as 'I' differently.
        String normalized = StringUtils.defaultString(messageType)
                .trim()
                .toLowerCase(Locale.ENGLISH);
        return "aihazard".equals(normalized)
                || "civetaioption".equals(normalized)
                || "civetaisimple".equals(normalized);
    }
}
