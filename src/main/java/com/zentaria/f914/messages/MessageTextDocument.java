/*
 * Holds message display text with its link spans; the constructor turns null text into "" and
 * rejects spans that overlap, are out of order or run past the text end.
 */
package com.zentaria.f914.messages;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public record MessageTextDocument(String text, List<MessageTextLinkSpan> links) {

    public MessageTextDocument {
        text = StringUtils.defaultString(text);
        links = List.copyOf(links);
        int previousEnd = 0;
        for (MessageTextLinkSpan link : links) {
            // Spans may touch: [0,5) then [5,9) passes because 5 is not below previousEnd 5.
            if (link.start() < previousEnd || link.end() > text.length()) {
                throw new IllegalArgumentException("Message link spans must be ordered and inside the text");
            }
            previousEnd = link.end();
        }
    }
}
