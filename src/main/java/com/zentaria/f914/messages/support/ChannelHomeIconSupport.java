/*
 * Picks a channel's light or dark home icon URL and returns it only if it is an absolute http or
 * https URL with a host, otherwise "", so callers never get null.
 */
package com.zentaria.f914.messages.support;

import com.zentaria.f914.models.Channelnfor;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * Selects and normalizes channel home tab icons from local channel metadata.
 */
public final class ChannelHomeIconSupport {

    private ChannelHomeIconSupport() {
    }

    public static String selectIconUrl(Channelnfor channel, boolean darkMode) {
        if (channel == null) {
            return "";
        }
        String iconUrl = darkMode ? channel.getDialogHomeDarkIconUrl() : channel.getDialogHomeLightIconUrl();
        return normalizeHttpIconUrl(iconUrl);
    }

    static String normalizeHttpIconUrl(String iconUrl) {
        String value = StringUtils.trimToEmpty(iconUrl);
        if (value.isEmpty()) {
            return "";
        }
        try {
            URI uri = URI.create(value);
            // The scheme is lower-cased first, so "HTTPS" passes, while a value with no scheme
            // gives null and is rejected.
            String scheme = StringUtils.lowerCase(uri.getScheme());
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                return "";
            }
            if (StringUtils.isBlank(uri.getHost())) {
                return "";
            }
            return value;
        } catch (IllegalArgumentException ex) {
            return "";
        }
    }
}
