/*
 * Carries what is needed to render one message's text: the text, sender side, content role, width
 * limit, font size and the handler for opening URLs. The constructor turns null text into "",
 * requires a role and an opener, and rejects zero, negative, NaN or infinite width and font size,
 * so renderers receive only checked values.
 */
package com.zentaria.f914.messages;

import java.util.Objects;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public record MessageTextRenderRequest(String text, boolean self, MessageTextRenderRequest.ContentRole role,
                                       double maxWidth, double fontSizePx,
                                       Consumer<String> urlOpener) {

    public MessageTextRenderRequest {
        text = StringUtils.defaultString(text);
        role = Objects.requireNonNull(role, "role");
        urlOpener = Objects.requireNonNull(urlOpener, "urlOpener");
        if (!Double.isFinite(maxWidth) || maxWidth <= 0) {
            throw new IllegalArgumentException("maxWidth must be positive and finite");
        }
        if (!Double.isFinite(fontSizePx) || fontSizePx <= 0) {
            throw new IllegalArgumentException("fontSizePx must be positive and finite");
        }
    }

    public enum ContentRole {
        MESSAGE, REPLY_QUOTE, REPLY_BODY
    }
}
