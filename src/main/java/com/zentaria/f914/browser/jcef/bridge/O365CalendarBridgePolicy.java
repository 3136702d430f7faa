/*
 * Decides whether a page URL is the one calendar page allowed to use the bridge by parsing it with
 * URI and comparing scheme, host, port and path with fixed constants. The path must equal the
 * prefix or start with the prefix plus a slash, so a sibling path such as /believeCalendarX is
 * refused.
 */
package com.zentaria.f914.browser.jcef.bridge;

import java.net.URI;
import java.util.Locale;

/**
 * O365 日历白名单：
 * 1) pageUrl 为受信主机上的 https 页面（端口缺省或 443）
 * 2) pageUrl path 等于 /believeCalendar 或为 /believeCalendar/ 子路径
 */
public final class O365CalendarBridgePolicy {
    private static final String TRUSTED_HOST = "calendar.corp.example";
    private static final String TRUSTED_PATH = "/believeCalendar";

    private O365CalendarBridgePolicy() {
    }

    public static boolean isTrustedO365CalendarPage(String pageUrl) {
        if (pageUrl == null || pageUrl.isBlank()) {
            return false;
        }
        try {
            // The input is trimmed before parsing, and a syntax error is treated as untrusted.
            // Scheme and host compare case-insensitively, but the path match is case-sensitive on
            // the decoded path.
            URI uri = URI.create(pageUrl.trim());
            String scheme = lower(uri.getScheme());
            String host = lower(uri.getHost());
            String path = uri.getPath();
            // A port of -1 means none was written; an explicit 443 is also accepted, and any other
            // port is refused.
            return "https".equals(scheme)
                    && TRUSTED_HOST.equals(host)
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && (TRUSTED_PATH.equals(path) || (path != null && path.startsWith(TRUSTED_PATH + "/")));
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private static String lower(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
