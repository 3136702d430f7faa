/*
 * A half-open range [start, end) of display text linked to a URL; negative starts, empty or
 * reversed ranges and blank URLs are rejected.
 */
package com.zentaria.f914.messages;

import org.apache.commons.lang3.StringUtils;

public record MessageTextLinkSpan(int start, int end, String url) {

    public MessageTextLinkSpan {
        if (start < 0 || end <= start || StringUtils.isBlank(url)) {
            throw new IllegalArgumentException("Invalid message link span");
        }
    }
}
