/*
 * Contract for a rendered message-text node, giving its full and selected text and its cleanup.
 */
package com.zentaria.f914.messages;

import javafx.scene.Node;

public interface RenderedChatMessageText {
    Node node();

    String plainText();

    String selectedText();

    boolean hasSelection();

    void dispose();
}
