/*
 * Classifies URLs and content types as video so that top-level browser navigations to media can be
 * redirected, with the feature switched by a system property. isTopLevelVideoUrl checks the
 * extension of the URL path and isTopLevelVideoContentType checks the MIME type.
 * shouldRedirectTopLevelVideoNavigation combines the URL check with the page currently shown. All
 * methods are static and keep no state.
 */
package com.zentaria.f914.browser.jcef.runtime;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class JcefVideoRedirectPolicy {

    public static final String VIDEO_REDIRECT_ENABLED_PROP = "believe.jcef.video.redirect.enabled";

    /**
     * These are matched as suffixes of the lowercased path, so "/clip.MP4" counts but
     * "/clip.mp4.html" does not.
     */
    private static final Set<String> VIDEO_EXTENSIONS = Set.of(
            ".mp4", ".m4v", ".mov", ".webm", ".3gp", ".m3u8"
    );

    private static final Set<String> VIDEO_CONTENT_TYPES = Set.of(
            "application/vnd.apple.mpegurl",
            "application/x-mpegurl",
            "application/dash+xml"
    );

    private JcefVideoRedirectPolicy() {
    }

    /**
     * Enabled when the property is unset. Boolean.parseBoolean makes any value other than "true"
     * (in any case) disable the feature, including "yes" or "1".
     */
    public static boolean isVideoRedirectEnabled() {
        return Boolean.parseBoolean(System.getProperty(VIDEO_REDIRECT_ENABLED_PROP, "true"));
    }

    public static boolean isTopLevelVideoUrl(String url) {
        String normalized = StringUtils.trimToEmpty(url);
        if (normalized.isEmpty()) {
            return false;
        }
        String path = extractPath(normalized);
        if (StringUtils.isBlank(path)) {
            return false;
        }
        String lower = path.toLowerCase(Locale.ROOT);
        for (String extension : VIDEO_EXTENSIONS) {
            if (lower.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isTopLevelVideoContentType(String contentType) {
        String normalized = StringUtils.trimToEmpty(contentType).toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) {
            return false;
        }
        // Parameters after ';' are dropped, so "Video/MP4; codecs=avc1" becomes "video/mp4" and
        // matches.
        int semicolon = normalized.indexOf(';');
        String mime = semicolon >= 0 ? normalized.substring(0, semicolon).trim() : normalized;
        if (mime.startsWith("video/")) {
            return true;
        }
        return VIDEO_CONTENT_TYPES.contains(mime);
    }

    public static boolean shouldRedirectTopLevelVideoNavigation(String currentUrl, String targetUrl) {
        if (!isTopLevelVideoUrl(targetUrl)) {
            return false;
        }
        String current = StringUtils.trimToEmpty(currentUrl);
        if (current.isEmpty() || "about:blank".equalsIgnoreCase(current)) {
            return true;
        }
        String target = StringUtils.trimToEmpty(targetUrl);
        return StringUtils.equals(current, target) || isTopLevelVideoUrl(current);
    }

    public static boolean isExternalNavigableUrl(String url) {
        String lower = StringUtils.defaultString(url).toLowerCase(Locale.ROOT);
        return lower.startsWith("http://")
                || lower.startsWith("https://")
                || lower.startsWith("file:/");
    }

    private static String extractPath(String url) {
        // URI.create throws on strings that are not valid URIs, such as ones containing spaces;
        // the fallback then strips the query and fragment by hand. An opaque URI like "mailto:x"
        // has a null path, which becomes empty and so is never a video.
        try {
            URI uri = URI.create(url);
            return StringUtils.defaultString(uri.getPath());
        } catch (Exception ignored) {
            String raw = url;
            int q = raw.indexOf('?');
            if (q >= 0) {
                raw = raw.substring(0, q);
            }
            int hash = raw.indexOf('#');
            if (hash >= 0) {
                raw = raw.substring(0, hash);
            }
            return raw;
        }
    }
}
