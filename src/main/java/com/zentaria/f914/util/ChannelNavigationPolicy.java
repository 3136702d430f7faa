package com.zentaria.f914.util;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Decides where opening a channel leads: its dialog home page or its chat room.
 */
public final class ChannelNavigationPolicy {

    private ChannelNavigationPolicy() {
    }

    /** Only an http(s) dialog home URL is opened as a page; anything else falls back to the chat room. */
    public static boolean shouldOpenDialogHomeUrl(String dialogHomeUrl) {
        String lower = StringUtils.trimToEmpty(dialogHomeUrl).toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }
}
