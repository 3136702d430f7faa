/*
 * Static helpers for avatar paths: one resolves a relative avatar path against a media base URL,
 * and the other builds a filesystem-friendly export name from a username and the URL's extension.
 */
package com.zentaria.f914.settings.personalprofile;

import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

final class AvatarProfileSupport
{
    private static final List<String> SUPPORTED_IMAGE_EXTENSIONS = List.of("jpg", "jpeg", "png", "gif", "webp");

    private AvatarProfileSupport()
    {
    }

    static String normalizeAvatarUrl(String avatarPath, String mediaBaseUrl)
    {
        String normalized = StringUtils.trimToEmpty(avatarPath);
        // Blank input and absolute http or https URLs, in any letter case, are returned trimmed
        // but otherwise unchanged.
        if(StringUtils.isBlank(normalized) || normalized.matches("(?i)^https?://.*"))
        {
            return normalized;
        }

        String normalizedBaseUrl = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(mediaBaseUrl), "https://media.example/");
        // Exactly one slash joins the parts: base "m/" and path "/a/b.png" give "m/a/b.png".
        return StringUtils.removeEnd(normalizedBaseUrl, "/") + "/" + StringUtils.removeStart(normalized, "/");
    }

    static String preferredAvatarExportName(String username, String avatarUrl)
    {
        String safeUsername = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(username), "profile");
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "Ann Lee" becomes "Ann_Lee".
        safeUsername = safeUsername.replaceAll("[^A-Za-z0-9._-]", "_");

        // Query and fragment are cut off before the extension is read, so "pic.JPG?v=2" yields
        // "jpg"; a path with no dot or with an unlisted extension falls back to png.
        String path = StringUtils.substringBefore(StringUtils.substringBefore(StringUtils.trimToEmpty(avatarUrl), "?"), "#");
        String extension = StringUtils.substringAfterLast(path, ".").toLowerCase(Locale.ROOT);
        if(!SUPPORTED_IMAGE_EXTENSIONS.contains(extension))
        {
            extension = "png";
        }
        return safeUsername + "-avatar." + extension;
    }
}
