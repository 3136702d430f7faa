package com.zentaria.f914.browser.attendance;

import com.zentaria.f914.browser.jcef.bridge.BrowserBridgeWhitelistConfig;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Classifies a URL for the attendance flow. Only HTTPS pages on a bridge-whitelisted origin whose
 * path has an "attendance" segment take part: those with a "face" segment or a face flag in the
 * query need face recognition, which the desktop cannot do; the others need the user's location.
 */
public final class AttendanceRedirectPolicy {

    public enum Action {
        ALLOW,
        REQUIRE_LOCATION,
        FACE_UNSUPPORTED
    }

    /** eventType is the SSO event type the page asks for, "1" when it names none. */
    public record Decision(Action action, String eventType) {
    }

    private static final Decision ALLOW = new Decision(Action.ALLOW, "1");

    public Decision evaluate(String url) {
        URI uri;
        try {
            // An unparsable URL is allowed through untouched.
            uri = URI.create(StringUtils.trimToEmpty(url));
        } catch (IllegalArgumentException e) {
            return ALLOW;
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()) || StringUtils.isBlank(uri.getHost()) || !isTrustedOrigin(uri)) {
            return ALLOW;
        }
        // Lowercased so that segment matching ignores case: "/Attendance/" matches.
        String path = StringUtils.defaultString(uri.getPath()).toLowerCase(Locale.ROOT);
        if (!hasSegment(path, "attendance")) {
            return ALLOW;
        }
        String eventType = StringUtils.defaultIfBlank(queryParam(uri, "eventtype"), "1");
        String face = queryParam(uri, "face");
        boolean faceRequired = hasSegment(path, "face") || "1".equals(face) || "true".equalsIgnoreCase(face);
        return new Decision(faceRequired ? Action.FACE_UNSUPPORTED : Action.REQUIRE_LOCATION, eventType);
    }

    private static boolean isTrustedOrigin(URI uri) {
        String origin = (uri.getScheme() + "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : ""))
                .toLowerCase(Locale.ROOT);
        // Whitelist entries are comma separated, trimmed, lowercased, and have one trailing slash
        // removed.
        return Arrays.stream(StringUtils.defaultString(BrowserBridgeWhitelistConfig.resolveAllowedOrigins()).split(","))
                .map(value -> StringUtils.removeEnd(value.trim().toLowerCase(Locale.ROOT), "/"))
                .anyMatch(origin::equals);
    }

    private static boolean hasSegment(String path, String segment) {
        // Only whole segments match: "/myattendance/" does not.
        return Arrays.asList(path.split("/")).contains(segment);
    }

    /** The first value of a query parameter, its name matched without regard to case. */
    private static String queryParam(URI uri, String name) {
        for (String pair : StringUtils.defaultString(uri.getQuery()).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equalsIgnoreCase(name)) {
                // The value is trimmed but not URL-decoded.
                return pair.substring(eq + 1).trim();
            }
        }
        return null;
    }
}
