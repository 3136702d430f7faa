/*
 * Gives a message's full text and current selection; hasSelection is true when the selected text
 * is non-empty.
 */
package com.zentaria.f914.messages;

public interface MessageTextSelectionProvider {

    String PROPERTY_KEY = "believe.messageTextSelectionProvider";

    String plainText();

    String selectedText();

    default boolean hasSelection() {
        return !selectedText().isEmpty();
    }
}
