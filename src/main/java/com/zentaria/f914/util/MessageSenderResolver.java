/*
 * Returns the part after the last '/' of a sender address as a fallback display name. When no
 * non-empty resource follows, it returns the whole value; blank input gives "".
 */
package com.zentaria.f914.util;

import org.apache.commons.lang3.StringUtils;

public final class MessageSenderResolver {
    private MessageSenderResolver() {
    }

    public static String extractDisplayFallback(String msgFrom) {
        if (StringUtils.isBlank(msgFrom)) {
            return "";
        }

        int slash = msgFrom.lastIndexOf('/');
        if (slash >= 0 && slash < msgFrom.length() - 1) {
            return msgFrom.substring(slash + 1);
        }
        return msgFrom;
    }
}
