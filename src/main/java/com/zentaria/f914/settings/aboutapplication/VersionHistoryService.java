/*
 * Fetches one page of version history from the server and turns it into VersionHistoryItem objects
 * sorted newest first. fetchPage normalizes the environment and works out the platform, and
 * fetchPageForPlatform builds the request headers and server from the session and makes a blocking
 * Retrofit call. A failed HTTP status, an empty body or a resultCode other than 200 becomes an
 * IOException, while a missing results object or data array gives an empty list. The JSON helpers
 * at the end return fallbacks instead of throwing, so one malformed field cannot abort the whole
 * page.
 */
package com.zentaria.f914.settings.aboutapplication;

import com.zentaria.f914.api.ApiService;
import com.zentaria.f914.api.RetrofitClient;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.util.UserAgentUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;
import retrofit2.Retrofit;

public final class VersionHistoryService {

    private static final Logger logger = LoggerFactory.getLogger(VersionHistoryService.class);
    private static final String DEFAULT_ENVIRONMENT = "release";
    private static final String PLATFORM_WINDOWS = "windows";
    private static final String PLATFORM_LINUX = "Linux";
    private static final String PLATFORM_MACOS_INTEL = "macos-intel";
    private static final String PLATFORM_MACOS_M = "macos-arm";

    /**
     * Only static methods are used, so no instances are created.
     */
    private VersionHistoryService() {
    }

    /**
     * pageNum and pageSize pass through unchanged. Network, HTTP and result-code failures all
     * surface as IOException.
     */
    public static List<VersionHistoryItem> fetchPage(
            String environment,
            int pageNum,
            int pageSize
    ) throws IOException {
        String normalizedEnvironment = normalizeEnvironment(environment);
        return fetchPageForPlatform(
                normalizedEnvironment,
                pageNum,
                pageSize,
                resolveCurrentPlatform()
        );
    }

    private static List<VersionHistoryItem> fetchPageForPlatform(
            String environment,
            int pageNum,
            int pageSize,
            String platform
    ) throws IOException {
        SessionManager session = BelieveManager.getSessionManager();
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", UserAgentUtils.getDesktopUserAgent());
        // Authorization is sent only when a non-blank SSO token exists; otherwise the request
        // carries only the User-Agent.
        if (session != null && StringUtils.isNotBlank(session.getSsoAccessToken())) {
            headers.put("Authorization", "Bearer " + session.getSsoAccessToken());
        }

        // With no session or a blank server environment, the client is built for "prod".
        String serverEnv = session == null
                ? "prod"
                : StringUtils.defaultIfBlank(session.getServerEnv(), "prod");
        String lang = currentApiLanguage(session);
        Retrofit client = RetrofitClient.getClient(serverEnv, headers);
        ApiService service = client.create(ApiService.class);
        logger.info(
                "[VERSION_HISTORY] request environment={} lang={} pageNum={} pageSize={} platform={}",
                environment,
                lang,
                pageNum,
                pageSize,
                platform
        );
        // execute() blocks the calling thread until the response arrives or fails.
        Response<JsonObject> response = service.getAppVerInfo(
                environment,
                lang,
                platform,
                pageNum,
                pageSize
        ).execute();

        if (!response.isSuccessful()) {
            throw new IOException("version history api http " + response.code());
        }

        JsonObject body = response.body();
        if (body == null) {
            throw new IOException("version history api empty body");
        }

        // A missing, null or non-integer resultCode reads as -1 and is therefore rejected here as
        // well.
        int resultCode = readResultCode(body);
        if (resultCode != 200) {
            throw new IOException("version history api resultCode " + resultCode + " " + readErrorMessage(body));
        }

        JsonObject results = getObject(body, "results");
        if (results == null) {
            return List.of();
        }

        // The keys are tried in the order data, result, list. The first key holding an array wins,
        // and a key holding anything else is skipped.
        JsonArray data = firstArray(results, "data", "result", "list");
        if (data == null || data.size() == 0) {
            return List.of();
        }

        List<VersionHistoryItem> items = new ArrayList<>();
        for (JsonElement element : data) {
            // Elements that are not objects are skipped, so the result can be shorter than the
            // array.
            if (element == null || !element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            // Each missing field gets a default, and an entry without its own environment inherits
            // the normalized environment of the request.
            items.add(new VersionHistoryItem(
                    readString(item, "title", "Unknown Title"),
                    readString(item, "version", "Unknown Version"),
                    decodeContent(readString(item, "content", "")),
                    readString(item, "versionCode", "0"),
                    readString(item, "resourceURL", ""),
                    readBoolean(item, "enableDownload", false),
                    readString(item, "environment", environment),
                    readString(item, "storeUrl", ""),
                    readString(item, "officialWebsiteUrl", "")
            ));
        }
        return sortByVersionDescending(items);
    }

    private static List<VersionHistoryItem> sortByVersionDescending(List<VersionHistoryItem> items) {
        // Lists with fewer than two entries are returned as they are; null becomes an immutable
        // empty list.
        if (items == null || items.size() < 2) {
            return items == null ? List.of() : items;
        }
        // Passing right before left reverses the order. For example, "2.10" sorts ahead of "2.9"
        // because 10 is greater than 9.
        items.sort((left, right) -> compareVersionStrings(right.getVersion(), left.getVersion()));
        return items;
    }

    private static int compareVersionStrings(String leftVersion, String rightVersion) {
        String[] leftParts = extractVersion(leftVersion).split("\\.");
        String[] rightParts = extractVersion(rightVersion).split("\\.");
        // The shorter version is padded with zeros by parseVersionPart, so "1.2" and "1.2.0"
        // compare as equal.
        int length = Math.max(leftParts.length, rightParts.length);

        for (int index = 0; index < length; index++) {
            int left = parseVersionPart(leftParts, index);
            int right = parseVersionPart(rightParts, index);
            if (left != right) {
                return Integer.compare(left, right);
            }
        }
        return 0;
    }

    /**
     * Keeps the first run of digits and dots: "v1.2.3-beta" gives "1.2.3". A value with no digits
     * gives "", which splits to one empty part that reads as 0.
     */
    private static String extractVersion(String value) {
        String normalized = StringUtils.trimToEmpty(value);
        int start = -1;
        for (int index = 0; index < normalized.length(); index++) {
            if (Character.isDigit(normalized.charAt(index))) {
                start = index;
                break;
            }
        }
        if (start < 0) {
            return "";
        }
        int end = start;
        while (end < normalized.length()) {
            char ch = normalized.charAt(end);
            if (!Character.isDigit(ch) && ch != '.') {
                break;
            }
            end++;
        }
        return normalized.substring(start, end);
    }

    private static int parseVersionPart(String[] parts, int index) {
        if (parts == null || index >= parts.length || StringUtils.isBlank(parts[index])) {
            return 0;
        }
        try {
            // Empty parts, as in "1..2", and numbers too large for an int both read as 0.
            return Integer.parseInt(parts[index]);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    private static String normalizeEnvironment(String environment) {
        // Matching ignores case and surrounding spaces, so " Beta " becomes "beta"; anything
        // outside the three known names becomes "release".
        String normalized = StringUtils.trimToEmpty(environment).toLowerCase();
        if (Set.of("alpha", "beta", "release").contains(normalized)) {
            return normalized;
        }
        return DEFAULT_ENVIRONMENT;
    }

    private static String currentApiLanguage(SessionManager session) {
        String lang = session == null ? "" : session.getCurApiLanguage();
        // Without a session language, the JVM default locale string is used, for example "en_US".
        // "vi" in any case is sent as "vn".
        String normalized = StringUtils.defaultIfBlank(lang, Locale.getDefault().toString()).trim();
        if ("vi".equalsIgnoreCase(normalized)) {
            return "vn";
        }
        return normalized;
    }

    private static String resolveCurrentPlatform() {
        // The configured OS type is matched without regard to case, but the constant's own
        // spelling is returned, so "linux" yields "Linux". Only when nothing matches does runtime
        // detection decide, with Windows as the last resort.
        String osType = StringUtils.trimToEmpty(BelieveConfig.getOSType());
        if (PLATFORM_WINDOWS.equalsIgnoreCase(osType)) {
            return PLATFORM_WINDOWS;
        }
        if (PLATFORM_MACOS_INTEL.equalsIgnoreCase(osType)) {
            return PLATFORM_MACOS_INTEL;
        }
        if (PLATFORM_MACOS_M.equalsIgnoreCase(osType)) {
            return PLATFORM_MACOS_M;
        }
        if (PLATFORM_LINUX.equalsIgnoreCase(osType)) {
            return PLATFORM_LINUX;
        }

        if (BelieveConfig.isWindows()) {
            return PLATFORM_WINDOWS;
        }
        if (BelieveConfig.isMac()) {
            return BelieveConfig.isMacArm() ? PLATFORM_MACOS_M : PLATFORM_MACOS_INTEL;
        }
        if (BelieveConfig.isLinux()) {
            return PLATFORM_LINUX;
        }

        logger.warn(
                "[VERSION_HISTORY] unknown osType={}, fallback platform={}",
                osType,
                PLATFORM_WINDOWS
        );
        return PLATFORM_WINDOWS;
    }

    private static String decodeContent(String originalContent) {
        String decoded = StringUtils.defaultString(originalContent);
        try {
            // URL decoding also turns '+' into a space. Malformed percent escapes throw, and then
            // the undecoded text is kept. HTML entities are unescaped afterwards, so
            // "a%20%26amp%3B" becomes "a &amp;" and then "a &".
            decoded = URLDecoder.decode(decoded, StandardCharsets.UTF_8);
        } catch (Exception ex) {
            logger.debug("[VERSION_HISTORY] URL decode skipped", ex);
        }
        return StringEscapeUtils.unescapeHtml4(decoded);
    }

    private static int readResultCode(JsonObject object) {
        if (object == null || !object.has("resultCode") || object.get("resultCode").isJsonNull()) {
            return -1;
        }
        try {
            return object.get("resultCode").getAsInt();
        } catch (Exception ex) {
            return -1;
        }
    }

    private static String readErrorMessage(JsonObject body) {
        JsonObject results = getObject(body, "results");
        if (results == null) {
            return "";
        }
        // The server's errorMsg, or "" when absent, is appended to the resultCode exception text.
        return readString(results, "errorMsg", "");
    }

    private static JsonObject getObject(JsonObject object, String key) {
        if (object == null || !object.has(key)) {
            return null;
        }
        JsonElement element = object.get(key);
        // A key that is present but holds no object is treated the same as a missing key.
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static JsonArray firstArray(JsonObject object, String... keys) {
        if (object == null || keys == null) {
            return null;
        }
        for (String key : keys) {
            if (!object.has(key)) {
                continue;
            }
            JsonElement element = object.get(key);
            if (element != null && element.isJsonArray()) {
                return element.getAsJsonArray();
            }
        }
        return null;
    }

    private static String readString(JsonObject object, String key, String fallback) {
        if (object == null || !object.has(key)) {
            return fallback;
        }
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            // A value Gson cannot read as a string, such as an object, yields the fallback instead
            // of throwing.
            return element.getAsString();
        } catch (Exception ex) {
            return fallback;
        }
    }

    private static boolean readBoolean(JsonObject object, String key, boolean fallback) {
        if (object == null || !object.has(key)) {
            return fallback;
        }
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        try {
            // Gson parses non-boolean primitives through their string form, so "true" gives true
            // while 1 gives false.
            return element.getAsBoolean();
        } catch (Exception ex) {
            return fallback;
        }
    }
}
