package com.zentaria.f914.messages;

/**
 * Renders chat message text.
 */
public interface ChatMessageTextRenderer {

    RenderedChatMessageText render(MessageTextRenderRequest request);
}
