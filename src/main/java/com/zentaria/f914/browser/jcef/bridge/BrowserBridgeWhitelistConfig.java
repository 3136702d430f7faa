/*
 * Resolves the bridge's origin whitelist and related switches from JVM system properties, then a
 * bundled properties resource loaded once at class initialisation, then built-in defaults, in that
 * order of priority. A profile system property (staging, local or dev, with anything else meaning
 * dev) selects a profile-specific origin list and enables the local test page. Separate checks
 * classify page URLs: whether a page may host the bridge at all, and whether it is the local file
 * test page. Every method is static and reads system properties on each call, so changes to them
 * apply without a reload.
 */
package com.zentaria.f914.browser.jcef.bridge;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public final class BrowserBridgeWhitelistConfig {
    private static final String RESOURCE_PATH = "/jcef-bridge/whitelist.properties";
    private static final String PROFILE_PROPERTY = "believe.jcef.bridge.whitelist.profile";
    private static final String ORIGIN_OVERRIDE_PROPERTY = "believe.jcef.bridge.whitelist.origins";
    private static final String TEST_PAGE_SUFFIX_PROPERTY = "believe.jcef.bridge.whitelist.localTestPageSuffix";
    /** allowAll 系统属性开关，优先于 whitelist.properties 中的 bridge.allowAll */
    private static final String ALLOW_ALL_PROPERTY = "believe.jcef.bridge.allowAll";
    private static final String DEFAULT_PROFILE = "dev";
    /**
     * Comma-separated list, used only when no override, profile list or common list is configured.
     */
    private static final String DEFAULT_FALLBACK_ORIGINS =
            "https://oa.corp.example,"
                    + "https://app.corp.example,"
                    + "https://gateway.corp.example";
    private static final String DEFAULT_TEST_PAGE_SUFFIX = "/bridge-test/index.html";
    private static final boolean DEFAULT_ALLOW_ALL = false;

    /**
     * Loaded once when the class initialises. A missing or unreadable resource leaves it empty, so
     * every lookup falls through to the defaults.
     */
    private static final Properties WHITELIST_PROPERTIES = loadProperties();

    private BrowserBridgeWhitelistConfig() {
    }

    /**
     * A non-blank override system property wins, trimmed. Next comes <profile>.origins through
     * getProperty, then common.origins from the resource (returned untrimmed), then the built-in
     * list. For example, with profile staging and no override, staging.origins is used when it is
     * set.
     */
    public static String resolveAllowedOrigins() {
        String override = StringUtils.trimToNull(System.getProperty(ORIGIN_OVERRIDE_PROPERTY));
        if (override != null) {
            return override;
        }
        String profile = resolveProfile();
        String profileOrigins = getProperty(profile + ".origins");
        if (StringUtils.isNotBlank(profileOrigins)) {
            return profileOrigins;
        }
        if (StringUtils.isNotBlank(WHITELIST_PROPERTIES.getProperty("common.origins"))) {
            return WHITELIST_PROPERTIES.getProperty("common.origins");
        }
        return DEFAULT_FALLBACK_ORIGINS;
    }

    /**
     * The test page is recognised only when the profile is local or a suffix system property is
     * set; profile dev with no suffix property always gives false.
     */
    public static boolean isLocalBridgeTestPage(String pageUrl) {
        if (StringUtils.isBlank(pageUrl)) {
            return false;
        }
        String configuredSuffix = StringUtils.trimToEmpty(System.getProperty(TEST_PAGE_SUFFIX_PROPERTY));
        boolean localProfile = "local".equals(resolveProfile());
        if (!localProfile && StringUtils.isBlank(configuredSuffix)) {
            return false;
        }

        // The suffix comes from the system property, then local.test.page.suffix in the resource,
        // then the built-in default.
        String suffix = configuredSuffix;
        if (StringUtils.isBlank(suffix)) {
            suffix = StringUtils.trimToEmpty(WHITELIST_PROPERTIES.getProperty("local.test.page.suffix"));
        }
        if (StringUtils.isBlank(suffix)) {
            suffix = DEFAULT_TEST_PAGE_SUFFIX;
        }
        try {
            URI uri = URI.create(pageUrl);
            // Only a file URL without authority qualifies, such as the triple-slash form; a file
            // URL naming a host, or any http page, is refused. The suffix is matched against the
            // raw, still percent-encoded path, and a syntax error in URI.create is caught below as
            // false.
            if (!"file".equalsIgnoreCase(uri.getScheme()) || StringUtils.isNotBlank(uri.getRawAuthority())) {
                return false;
            }
            return StringUtils.endsWith(uri.getRawPath(), suffix);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * allowAll 开关：读取 {@link #ALLOW_ALL_PROPERTY}，缺省回退到 {@code bridge.allowAll}（默认 false）。
     */
    public static boolean isAllowAllEnabled() {
        // Any value other than case-insensitive "true", such as "yes" or "1", gives false. A
        // non-blank system property overrides the resource even when it says false.
        String raw = StringUtils.trimToNull(System.getProperty(ALLOW_ALL_PROPERTY));
        if (raw == null) {
            raw = StringUtils.trimToNull(WHITELIST_PROPERTIES.getProperty("bridge.allowAll"));
        }
        if (raw == null) {
            return DEFAULT_ALLOW_ALL;
        }
        return Boolean.parseBoolean(raw);
    }

    /**
     * 合格宿主页判定：带主机的 http(s)，或无 authority 且有路径的 file；其他协议一律拒绝。
     */
    public static boolean isEligibleWebPage(String pageUrl) {
        if (StringUtils.isBlank(pageUrl)) {
            return false;
        }
        try {
            // Text that URI cannot parse throws here and is caught below as not eligible.
            URI uri = URI.create(pageUrl);
            String scheme = StringUtils.defaultString(uri.getScheme()).toLowerCase(java.util.Locale.ROOT);
            String host = StringUtils.defaultString(uri.getHost()).toLowerCase(java.util.Locale.ROOT);
            if ("file".equals(scheme)) {
                // file 协议须无 authority 且有路径
                return StringUtils.isBlank(uri.getRawAuthority())
                        && StringUtils.isNotBlank(uri.getRawPath());
            }
            // http and https are both accepted as long as a host is parsed; port and path are not
            // checked.
            return ("https".equals(scheme) || "http".equals(scheme)) && StringUtils.isNotBlank(host);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Trims and lowercases; null, blank or unknown names such as "prod" all become dev.
     */
    private static String normalizeProfile(String profile) {
        String normalized = StringUtils.trimToEmpty(profile).toLowerCase();
        if ("staging".equals(normalized) || "local".equals(normalized) || "dev".equals(normalized)) {
            return normalized;
        }
        return DEFAULT_PROFILE;
    }

    private static String resolveProfile() {
        return normalizeProfile(StringUtils.trimToNull(System.getProperty(PROFILE_PROPERTY)));
    }

    /**
     * Reads the key from the resource and lets a system property, named with the whitelist prefix
     * plus the key, override it. Both values are trimmed, so a blank system property falls back to
     * the file value, and a missing key gives "".
     */
    private static String getProperty(String key) {
        String env = StringUtils.trimToEmpty(WHITELIST_PROPERTIES.getProperty(key));
        String sysValue = StringUtils.trimToEmpty(System.getProperty("believe.jcef.bridge.whitelist." + key));
        if (StringUtils.isNotBlank(sysValue)) {
            return sysValue;
        }
        return env;
    }

    private static Properties loadProperties() {
        Properties properties = new Properties();
        // reader is null when the resource is absent. Try-with-resources does not close null
        // resources, so an absent file simply yields empty properties.
        try (InputStream in = BrowserBridgeWhitelistConfig.class.getResourceAsStream(RESOURCE_PATH);
             InputStreamReader reader = in == null ? null : new InputStreamReader(in, StandardCharsets.UTF_8)) {
            if (reader != null) {
                properties.load(reader);
            }
        } catch (IOException ignore) {
            // keep defaults/fallback when the whitelist file cannot be read
        }
        return properties;
    }
}
