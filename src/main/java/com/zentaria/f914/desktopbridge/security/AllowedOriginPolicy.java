package com.zentaria.f914.desktopbridge.security;

import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AllowedOriginPolicy {
    /**
     * Joined into one comma-separated string so it goes through the same parse path as a
     * configured value.
     */
    private static final String DEFAULT_ALLOWLIST = String.join(",",
            "https://office.example",
            "https://mobile.example",
            "https://api.example",
            "https://apps.example"
    );

    private final Set<String> allowedOrigins;

    public AllowedOriginPolicy() {
        // When the system property is unset, the built-in list is parsed instead.
        this(System.getProperty("believe.desktop.bridge.allowedOrigins", DEFAULT_ALLOWLIST));
    }

    public AllowedOriginPolicy(String rawAllowlist) {
        this.allowedOrigins = parse(rawAllowlist);
    }

    public boolean isAllowed(String urlOrOrigin) {
        String origin = normalizeOrigin(urlOrOrigin);
        if (StringUtils.isBlank(origin)) {
            return false;
        }

        if (allowedOrigins.contains(origin)) {
            return true;
        }

        String originWithoutPort = stripPort(origin);
        if (StringUtils.isNotBlank(originWithoutPort) && isLoopbackOrigin(originWithoutPort) && allowedOrigins.contains(originWithoutPort)) {
            return true;
        }

        for (String allowed : allowedOrigins) {
            if (allowed.startsWith("*.") && origin.endsWith(allowed.substring(1))) {
                return true;
            }
            if (StringUtils.isNotBlank(originWithoutPort) && isLoopbackOrigin(originWithoutPort) && StringUtils.equals(allowed, originWithoutPort)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the set itself, not a copy, in the order entries first appeared, with duplicates
     * already dropped.
     */
    public Set<String> getAllowedOrigins() {
        return allowedOrigins;
    }

    private Set<String> parse(String raw) {
        Set<String> out = new LinkedHashSet<>();
        // A null input gives an empty set, and blank pieces and entries that fail normalization
        // are skipped rather than rejected.
        Arrays.stream(StringUtils.defaultString(raw).split(","))
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .map(this::normalizeOrigin)
                .filter(StringUtils::isNotBlank)
                .forEach(out::add);
        return out;
    }

    private String normalizeOrigin(String urlOrOrigin) {
        String input = StringUtils.trimToEmpty(urlOrOrigin);
        if (StringUtils.isBlank(input)) {
            return "";
        }
        // Wildcard entries are not URIs, so they skip parsing and are only lowercased.
        if (input.startsWith("*.")) {
            return input.toLowerCase(Locale.ROOT);
        }

        try {
            URI uri = URI.create(input);
            String scheme = StringUtils.defaultString(uri.getScheme()).toLowerCase(Locale.ROOT);
            String host = StringUtils.defaultString(uri.getHost()).toLowerCase(Locale.ROOT);
            // Input with no host, such as a bare word or a relative path, yields an empty string,
            // which isAllowed turns into false.
            if (StringUtils.isBlank(host)) {
                return "";
            }

            int port = uri.getPort();
            if (port > 0 && !("https".equals(scheme) && port == 443) && !("http".equals(scheme) && port == 80)) {
                return scheme + "://" + host + ":" + port;
            }
            return scheme + "://" + host;
        } catch (Exception ex) {
            return "";
        }
    }

    private String stripPort(String origin) {
        try {
            URI uri = URI.create(origin);
            String scheme = StringUtils.defaultString(uri.getScheme()).toLowerCase(Locale.ROOT);
            String host = StringUtils.defaultString(uri.getHost()).toLowerCase(Locale.ROOT);
            if (StringUtils.isBlank(scheme) || StringUtils.isBlank(host)) {
                return "";
            }
            return scheme + "://" + host;
        } catch (Exception ex) {
            return "";
        }
    }

    private boolean isLoopbackOrigin(String originWithoutPort) {
        return "http://localhost".equals(originWithoutPort)
                || "https://localhost".equals(originWithoutPort)
                || "http://127.0.0.1".equals(originWithoutPort)
                || "https://127.0.0.1".equals(originWithoutPort);
    }
}
