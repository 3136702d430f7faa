/*
 * Keeps the list of web addresses the user has agreed to share with FoxGPT, stored as text under
 * one config entry through BelieveConfig. Reads parse that text as a JSON array, falling back to a
 * comma, semicolon or newline separated list, and then filter out the built-in preview entries.
 * Writes always store a JSON array of title and url objects. Consent lookups compare normalized
 * keys (scheme, lowercased host, port and path), so different spellings of the same page match one
 * entry. buildPrivacyConfirmUrl builds the query-string link to the confirmation page.
 */
package com.zentaria.f914.settings.foxgptprivacyconsent;

import com.zentaria.f914.config.BelieveConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * FoxGPT 隱私同意網頁資料管理。
 */
public final class FoxGptPrivacyConsentManager {

    /**
     * Saves under this entry are always a JSON array of title and url objects, but parsing also
     * accepts bare strings or separated text.
     */
    public static final String CONFIG_KEY = "foxgptPrivacyConsentAgreedUrls";

    static final String CONFIRM_URL_CONFIG_KEY = "foxgptPrivacyConfirmUrl";

    static final String DEFAULT_PRIVACY_CONFIRM_URL = "https://assistant.example/privacy-confirm";

    private static final String FIELD_TITLE = "title";

    private static final String FIELD_NAME = "name";

    private static final String FIELD_URL = "url";

    /**
     * isDebugPreviewUrl matches these entries on both title and url, ignoring case, and
     * getConsentUrls drops them from every list it returns.
     */
    private static final ConsentUrl[] DEBUG_PREVIEW_URLS = {
            new ConsentUrl("FoxGPT Demo 01", "OOOOOOOOO.corp.example"),
            new ConsentUrl("FoxGPT Demo 02", "calendar.corp.example"),
            new ConsentUrl("FoxGPT Demo 03", "hr.corp.example"),
            new ConsentUrl("FoxGPT Demo 04", "travel.corp.example"),
            new ConsentUrl("FoxGPT Demo 05", "meeting.corp.example"),
            new ConsentUrl("FoxGPT Demo 06", "workflow.corp.example"),
            new ConsentUrl("FoxGPT Demo 07", "knowledge.corp.example"),
            new ConsentUrl("FoxGPT Demo 08", "service.corp.example"),
            new ConsentUrl("FoxGPT Demo 09", "portal.corp.example"),
            new ConsentUrl("FoxGPT Demo 10", "news.corp.example"),
    };

    /**
     * The title may be empty, and the url is the stored text as found, which is not always a
     * normalized key.
     */
    public record ConsentUrl(String title, String url) {

    }

    private FoxGptPrivacyConsentManager() {

    }

    /**
     * Rereads the config text on each call, so the result reflects the latest save. Callers such
     * as addConsentUrl change the returned ArrayList and then save it.
     */
    public static List<ConsentUrl> getConsentUrls() {
        String rawValue = BelieveConfig.get(CONFIG_KEY, String.class);
        return removeDebugPreviewUrls(parseConsentUrls(rawValue));
    }

    /**
     * Keys keep first-seen order and are deduplicated by exact string after normalization. Blank
     * keys are dropped.
     */
    public static List<String> getConsentKeys() {
        List<String> keys = new ArrayList<>();
        for (ConsentUrl item : getConsentUrls()) {
            String key = normalizeConsentKey(item.url());
            if (StringUtils.isNotBlank(key) && !keys.contains(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Rebuilds the key list from config on each call and compares keys ignoring case. An input
     * whose key is empty, such as blank text, never has consent.
     */
    public static boolean hasConsent(String url) {
        String key = normalizeConsentKey(url);
        if (StringUtils.isBlank(key)) {
            return false;
        }

        for (String savedKey : getConsentKeys()) {
            if (StringUtils.equalsIgnoreCase(savedKey, key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces an entry rather than adding a duplicate. Any saved entry with the same normalized
     * key, or a bare-host legacy entry for the same host, is removed, and the new entry is
     * appended with the normalized key as its url. The list comes from getConsentUrls, so preview
     * entries are not written back.
     */
    public static void addConsentUrl(String title, String url) {
        String key = normalizeConsentKey(url);
        if (StringUtils.isBlank(key)) {
            return;
        }

        List<ConsentUrl> items = getConsentUrls();
        items.removeIf(item ->
                isSameConsentUrl(item.url(), key)
                        || isSameLegacyHostOnlyUrl(item.url(), key));
        items.add(new ConsentUrl(StringUtils.trimToEmpty(title), key));
        saveConsentUrls(items);
    }

    public static String getPrivacyConfirmBaseUrl() {
        String configuredUrl = BelieveConfig.get(CONFIRM_URL_CONFIG_KEY, String.class);
        return StringUtils.defaultIfBlank(configuredUrl, DEFAULT_PRIVACY_CONFIRM_URL);
    }

    public static String buildPrivacyConfirmUrl(String targetUrl, String title, String action) {
        String baseUrl = getPrivacyConfirmBaseUrl();
        String confirmUrl = appendQuery(baseUrl, "url", StringUtils.defaultString(targetUrl));
        confirmUrl = appendQuery(confirmUrl, "title", StringUtils.defaultString(title));
        confirmUrl = appendQuery(confirmUrl, "action", StringUtils.defaultString(action));
        confirmUrl = appendQuery(confirmUrl, "source", "desktop");
        return confirmUrl;
    }

    /**
     * Appends each preview entry whose url is not in the list read by getConsentUrls, and saves
     * only when something was added.
     */
    public static void ensureDebugPreviewData() {
        List<ConsentUrl> items = getConsentUrls();
        boolean changed = false;

        for (ConsentUrl previewUrl : DEBUG_PREVIEW_URLS) {
            boolean exists = false;
            for (ConsentUrl item : items) {
                if (StringUtils.equals(previewUrl.url(), item.url())) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                items.add(previewUrl);
                changed = true;
            }
        }

        if (changed) {
            saveConsentUrls(items);
        }
    }

    public static void removeConsentUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return;
        }

        String normalizedUrl = normalizeConsentKey(url);
        List<ConsentUrl> kept = new ArrayList<>();
        for (ConsentUrl item : getConsentUrls()) {
            boolean sameUrl = StringUtils.equalsIgnoreCase(
                    normalizedUrl,
                    normalizeConsentKey(item.url()));
            if (!sameUrl) {
                kept.add(item);
            }
        }
        saveConsentUrls(kept);
    }

    /**
     * Skips null items and items with a blank url, and stores a null title as empty text. A null
     * list saves an empty array.
     */
    public static void saveConsentUrls(List<ConsentUrl> items) {
        JsonArray array = new JsonArray();
        if (items != null) {
            for (ConsentUrl item : items) {
                if (item == null || StringUtils.isBlank(item.url())) {
                    continue;
                }
                JsonObject object = new JsonObject();
                object.addProperty(FIELD_TITLE, StringUtils.defaultString(item.title()));
                object.addProperty(FIELD_URL, item.url());
                array.add(object);
            }
        }
        BelieveConfig.put(CONFIG_KEY, array.toString());
    }

    public static String normalizeConsentKey(String url) {
        String value = StringUtils.trimToEmpty(url);
        if (StringUtils.isBlank(value)) {
            return "";
        }

        String normalized = canonicalizeHttpUrl(value);
        if (StringUtils.isNotBlank(normalized)) {
            return normalized;
        }
        normalized = canonicalizeHttpUrl("https://" + value);
        if (StringUtils.isNotBlank(normalized)) {
            return normalized;
        }

        // Reached only when neither try yields a host, for example for text that URI.create
        // rejects.
        int queryIndex = value.indexOf('?');
        if (queryIndex >= 0) {
            value = value.substring(0, queryIndex);
        }
        int pathIndex = value.indexOf('/');
        if (pathIndex >= 0) {
            value = value.substring(0, pathIndex);
        }
        return value.toLowerCase(Locale.ROOT);
    }

    private static String canonicalizeHttpUrl(String value) {
        try {
            URI uri = URI.create(StringUtils.trimToEmpty(value));
            String scheme = StringUtils.lowerCase(uri.getScheme(), Locale.ROOT);
            String host = uri.getHost();
            if (StringUtils.isBlank(scheme) || StringUtils.isBlank(host)
                    || (!StringUtils.equals(scheme, "http")
                    && !StringUtils.equals(scheme, "https"))) {
                return "";
            }

            StringBuilder builder = new StringBuilder();
            builder.append(scheme)
                    .append("://")
                    .append(host.toLowerCase(Locale.ROOT));
            if (uri.getPort() >= 0) {
                builder.append(':').append(uri.getPort());
            }
            String path = StringUtils.defaultString(uri.getRawPath());
            if (!StringUtils.equals(path, "/")) {
                builder.append(path);
            }
            return builder.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    private static boolean isSameConsentUrl(String savedUrl, String key) {
        return StringUtils.equalsIgnoreCase(normalizeConsentKey(savedUrl), key);
    }

    private static boolean isSameLegacyHostOnlyUrl(String savedUrl, String key) {
        String rawValue = StringUtils.trimToEmpty(savedUrl);
        if (StringUtils.isBlank(rawValue)
                || StringUtils.contains(rawValue, "://")
                || StringUtils.contains(rawValue, "/")
                || StringUtils.contains(rawValue, "?")) {
            return false;
        }

        String savedKey = normalizeConsentKey(rawValue);
        return StringUtils.equalsIgnoreCase(extractHost(savedKey), extractHost(key));
    }

    /**
     * Returns empty text when parsing throws, and null when the parsed value has no host.
     */
    private static String extractHost(String value) {
        try {
            URI uri = URI.create(value);
            return StringUtils.lowerCase(uri.getHost(), Locale.ROOT);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Uses ? for the first parameter and & after that, based on whether a ? is already present.
     * Key and value are form-encoded in UTF-8, so spaces become +.
     */
    private static String appendQuery(String baseUrl, String key, String value) {
        String separator = StringUtils.contains(baseUrl, "?") ? "&" : "?";
        return StringUtils.defaultString(baseUrl)
                + separator
                + URLEncoder.encode(key, StandardCharsets.UTF_8)
                + "="
                + URLEncoder.encode(StringUtils.defaultString(value), StandardCharsets.UTF_8);
    }

    /**
     * The LinkedHashMap is keyed by trimmed url text, so the first exact duplicate wins and order
     * is kept. Urls that differ only in case or a trailing slash are not merged here.
     */
    private static List<ConsentUrl> parseConsentUrls(String rawValue) {
        Map<String, ConsentUrl> items = new LinkedHashMap<>();
        String value = StringUtils.trimToEmpty(rawValue);
        if (StringUtils.isBlank(value)) {
            return new ArrayList<>();
        }

        if (value.startsWith("[")) {
            parseJsonArray(value, items);
        } else {
            parseDelimitedUrls(value, items);
        }
        return new ArrayList<>(items.values());
    }

    private static List<ConsentUrl> removeDebugPreviewUrls(List<ConsentUrl> urls) {
        List<ConsentUrl> filtered = new ArrayList<>();
        for (ConsentUrl item : urls) {
            if (item == null || isDebugPreviewUrl(item)) {
                continue;
            }
            filtered.add(item);
        }
        return filtered;
    }

    /**
     * The title prefix check turns away most entries before the preview table is scanned.
     */
    private static boolean isDebugPreviewUrl(ConsentUrl item) {
        String title = StringUtils.defaultString(item.title());
        String url = StringUtils.defaultString(item.url());
        if (!StringUtils.startsWith(title, "FoxGPT Demo ")) {
            return false;
        }
        for (ConsentUrl previewUrl : DEBUG_PREVIEW_URLS) {
            if (StringUtils.equalsIgnoreCase(previewUrl.title(), title)
                    && StringUtils.equalsIgnoreCase(previewUrl.url(), url)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An object supplies its url and its title, falling back to name when title is blank. A
     * primitive is taken as a bare url with no title. If parsing throws, the whole text is parsed
     * again as a separated list, and entries already added stay in the map.
     */
    private static void parseJsonArray(String rawValue, Map<String, ConsentUrl> items) {
        try {
            JsonArray array = JsonParser.parseString(rawValue).getAsJsonArray();
            for (JsonElement element : array) {
                if (element == null || element.isJsonNull()) {
                    continue;
                }
                if (element.isJsonObject()) {
                    JsonObject object = element.getAsJsonObject();
                    String url = getString(object, FIELD_URL);
                    String title = StringUtils.defaultIfBlank(
                            getString(object, FIELD_TITLE),
                            getString(object, FIELD_NAME));
                    putIfValid(items, title, url);
                } else if (element.isJsonPrimitive()) {
                    putIfValid(items, "", element.getAsString());
                }
            }
        } catch (Exception ignored) {
            parseDelimitedUrls(rawValue, items);
        }
    }

    /**
     * Absent, null or blank fields give empty text, and so does a value that getAsString cannot
     * convert.
     */
    private static String getString(JsonObject object, String key) {
        if (object == null || StringUtils.isBlank(key) || !object.has(key)) {
            return "";
        }

        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return "";
        }

        try {
            return StringUtils.trimToEmpty(element.getAsString());
        } catch (Exception ignored) {
            // 個別欄位型別不符時，保留其他有效網址的解析結果。
            return "";
        }
    }

    private static void parseDelimitedUrls(String rawValue, Map<String, ConsentUrl> items) {
        // Empty pieces from the split are discarded by putIfValid.
        String[] splits = StringUtils.defaultString(rawValue).split("[\\n,;]");
        for (String split : splits) {
            putIfValid(items, "", split);
        }
    }

    /**
     * Blank urls and urls already present are ignored, so an earlier entry keeps its title.
     */
    private static void putIfValid(Map<String, ConsentUrl> items, String title, String url) {
        String value = StringUtils.trimToEmpty(url);
        if (StringUtils.isBlank(value) || items.containsKey(value)) {
            return;
        }
        items.put(value, new ConsentUrl(StringUtils.trimToEmpty(title), value));
    }
}
