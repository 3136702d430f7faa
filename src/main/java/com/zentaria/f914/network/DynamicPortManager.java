/*
 * Fetches an encrypted list of per-region network settings from the server, decrypts and parses it
 * into NetworkSetting records, and serves REST base URLs, service hosts, anonymous-path checks and
 * XMPP port lists from it. The encrypted payload is persisted through BelieveConfig, and the
 * decrypted form is held in a single volatile cache on the singleton. Static lookups lazily
 * rebuild that cache from the persisted payload when nothing is cached yet. The selected region
 * comes from the session's server env when the settings know that env, otherwise from the
 * session's server index. refreshNetworkSettings replaces the cache and clears the Retrofit and
 * session host caches when the payload text changes, and records whether the selected region's
 * hosts or ports changed.
 */
package com.zentaria.f914.network;

import com.zentaria.f914.api.ApiService;
import com.zentaria.f914.api.RetrofitClient;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.util.tools.ConfigSetJni;
import com.zentaria.f914.util.tools.MD5Tool;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

/**
 * Manages runtime network settings and current-region XMPP ports.
 */
public final class DynamicPortManager {

    private static final Logger logger = LoggerFactory.getLogger(DynamicPortManager.class);
    private static final String TAG = "[DynamicPort]";

    /**
     * Holds the last accepted payload still encrypted, so every cache rebuild decrypts it again.
     */
    private static final String KEY_NETWORK_SETTINGS_ENC = "dynamicNetworkSettingsEnc";
    /**
     * The normalized region id is appended to this prefix, giving one remembered port per region,
     * e.g. "dynamicNetworkLastXmppPort.tw".
     */
    private static final String KEY_LAST_XMPP_PORT_PREFIX = "dynamicNetworkLastXmppPort.";
    /**
     * Interface path segments, each with a trailing slash, that normalizeInterfaceBaseUrl appends
     * and that removeTrailingInterface strips.
     */
    private static final String WEB_SERVICE_INTERFACE = "Believe/";
    private static final String BELIEVE_MESSAGE_INTERFACE = "believeMessage/";

    /**
     * Created eagerly; the static lookups reach the shared cache through this instance.
     */
    private static final DynamicPortManager INSTANCE = new DynamicPortManager();

    /**
     * Replaced as a whole and never mutated, so readers see either the old or the new set; it is
     * null until a refresh or a lazy build succeeds.
     */
    private volatile NetworkSettingsCache networkCache;
    /**
     * Outcome of the most recent refresh: true only when the payload changed and the selected
     * region's connection fields differ from its previous setting.
     */
    private volatile boolean lastChanged;
    /**
     * True after a refresh whose payload text differed from the stored one, whichever region
     * changed.
     */
    private volatile boolean lastSettingsChanged;

    private DynamicPortManager() {
    }

    public static DynamicPortManager getInstance() {
        return INSTANCE;
    }

    /**
     * Refreshes the decrypted networkSettings cache from the server.
     *
     * @return whether the selected region's host settings changed
     */
    public boolean refreshNetworkSettings() {
        // Resolved before the try block so the failure logs can include it.
        String env = currentServerEnv();
        try {
            // The request runs synchronously through execute, so the caller's thread blocks until
            // the response arrives or the call fails.
            ApiService service = RetrofitClient.getStaticClient(env, Map.of("User-Agent", "BelievePC"))
                    .create(ApiService.class);
            Response<JsonObject> response = service.getNetworkSettings().execute();
            // Every early exit resets both flags, so they always describe this call and not an
            // earlier one.
            if (!response.isSuccessful()) {
                logger.warn(TAG + " fetch failed httpCode={} env={}", response.code(), env);
                lastSettingsChanged = false;
                lastChanged = false;
                return false;
            }
            JsonObject body = response.body();
            // The payload is expected as a string at results.networkSettings; any other shape
            // reads as null and counts as empty.
            String encrypted = readEncryptedNetworkSettings(body);
            if (StringUtils.isBlank(encrypted)) {
                logger.info(TAG + " fetch returned empty networkSettings env={}", env);
                lastSettingsChanged = false;
                lastChanged = false;
                return false;
            }
            List<NetworkSetting> parsed = parseAndDecryptSettings(encrypted);
            // A payload without the selected region is neither persisted nor cached, so lookups
            // keep using the previous settings.
            if (!containsCurrentRegion(parsed)) {
                logger.warn(TAG + " fetched settings do not contain currentRegion={} env={} count={}",
                        resolveCurrentRegionId(), env, parsed.size());
                lastSettingsChanged = false;
                lastChanged = false;
                return false;
            }

            // resolveCurrentRegionId can consult the cache, so it runs here while the old cache is
            // still in place.
            String currentRegion = resolveCurrentRegionId();
            // The previous setting is captured before the cache is replaced; if nothing was cached
            // yet, getOrBuildCache builds it from the persisted payload first.
            NetworkSettingsCache previousCache = getOrBuildCache();
            NetworkSetting previousCurrentSetting = settingForRegion(previousCache, currentRegion);
            NetworkSetting newCurrentSetting = settingForRegion(parsed, currentRegion);
            String previous = getEncryptedNetworkSettings();
            // Change detection compares encrypted text, so any difference in the payload string
            // counts as a change even if the decrypted content is equal.
            if (!StringUtils.equals(encrypted, previous)) {
                // The new cache is installed whether or not persisting succeeded; the persisted
                // flag only appears in the log.
                boolean persisted = BelieveConfig.putPersisted(KEY_NETWORK_SETTINGS_ENC, encrypted);
                networkCache = new NetworkSettingsCache(parsed);
                // Cleared after the new cache is set, so clients and host configs rebuilt
                // afterwards resolve hosts from the new settings.
                RetrofitClient.clearAllCaches();
                SessionManager session = BelieveManager.getSessionManager();
                if (session != null) {
                    session.clearHostConfigCache();
                }
                lastSettingsChanged = true;
                // With no previous setting for the region, for example on a first fetch with
                // nothing persisted, this is false, so that case reports only a settings change.
                lastChanged = hasCurrentRegionNetworkChanged(previousCurrentSetting, newCurrentSetting);
                logger.info(
                        TAG + " settings changed currentRegion={} currentRegionChanged={} count={} persisted={}",
                        currentRegion, lastChanged, parsed.size(), persisted);
                return lastChanged;
            } else {
                // Fills the cache when the persisted payload could not be decoded into settings
                // during the earlier lazy build.
                if (networkCache == null) {
                    networkCache = new NetworkSettingsCache(parsed);
                }
                lastSettingsChanged = false;
                lastChanged = false;
                logger.info(TAG + " settings unchanged currentRegion={} count={}",
                        currentRegion, parsed.size());
            }
            return false;
        } catch (Exception e) {
            logger.warn(TAG + " fetch failed env={} message={}", env, e.getMessage(), e);
            lastSettingsChanged = false;
            lastChanged = false;
            return false;
        }
    }

    public boolean isLastChanged() {
        return lastChanged;
    }

    /**
     * Returns true when the decrypted settings payload changed in any region.
     */
    public boolean isLastSettingsChanged() {
        return lastSettingsChanged;
    }

    /**
     * Resolves a REST base URL from decrypted {@code networkSettings}.
     *
     * @param env client env name such as {@code prod}, {@code mx}, {@code in}, or {@code vn}
     * @return normalized base URL ending with {@code Believe/}, or null when no host is known
     */
    public static String resolveBaseUrlForEnv(String env) {
        // The env name "believemessage", matched case-insensitively, selects the message base URL
        // for the current region instead of an env lookup.
        String normalizedEnv = StringUtils.defaultString(env).trim().toLowerCase(Locale.ROOT);
        if ("believemessage".equals(normalizedEnv)) {
            return resolveBelieveMessageBaseUrlForCurrentRegion();
        }
        NetworkSetting setting = settingForRetrofitEnv(env);
        if (setting == null || StringUtils.isBlank(setting.webServiceHost)) {
            return null;
        }
        String host = StringUtils.trim(setting.webServiceHost);
        // Only http and https hosts are accepted; anything else is logged and gives null.
        if (!isHttpUrl(host)) {
            logger.warn(TAG + " ignore invalid webServiceHost env={} host={}", env, host);
            return null;
        }
        return normalizeWebServiceBaseUrl(host);
    }

    /**
     * Resolves the decrypted {@code webServiceHost} as an absolute server host URL.
     *
     * <p>Unlike {@link #resolveBaseUrlForEnv(String)} this does not append any service interface
     * path.</p>
     *
     * @param env client env name such as {@code prod}, {@code mx}, {@code in}, or {@code vn}
     * @return normalized host URL ending with {@code /}, or null when no host is known
     */
    public static String resolveServerHostForEnv(String env) {
        NetworkSetting setting = settingForRetrofitEnv(env);
        if (setting == null || StringUtils.isBlank(setting.webServiceHost)) {
            return null;
        }
        String host = StringUtils.trim(setting.webServiceHost);
        if (!isHttpUrl(host)) {
            logger.warn(TAG + " ignore invalid server host env={} host={}", env, host);
            return null;
        }
        return StringUtils.appendIfMissing(host, "/");
    }

    /**
     * Resolves the BelieveMessage REST base URL for the selected region.
     *
     * <p>Uses the decrypted environment {@code webServiceHost} plus {@code believeMessage/}.
     * For example {@code https://believe.example/} becomes
     * {@code https://believe.example/believeMessage/}.</p>
     *
     * @return normalized base URL ending with {@code believeMessage/}, or null when unknown
     */
    public static String resolveBelieveMessageBaseUrlForCurrentRegion() {
        // Always uses the selected region, independent of any env passed to the other resolvers.
        NetworkSetting setting = getSettingForCurrentRegion();
        if (setting == null || StringUtils.isBlank(setting.webServiceHost)) {
            return null;
        }
        String host = StringUtils.trim(setting.webServiceHost);
        if (!isHttpUrl(host)) {
            logger.warn(TAG + " ignore invalid believeMessage server host region={} host={}",
                    resolveCurrentRegionId(), host);
            return null;
        }
        return normalizeInterfaceBaseUrl(host, BELIEVE_MESSAGE_INTERFACE);
    }

    /**
     * Resolves the subscribe gateway host for the selected region.
     */
    public static String resolveSubscribeHostForCurrentRegion() {
        NetworkSetting setting = getSettingForCurrentRegion();
        // Null, blank or non-http values give null; the field name is only used in the warning.
        return normalizeOptionalHttpHost(setting == null ? null : setting.subscribeHost, "subscribeHost");
    }

    /**
     * Resolves app/signature service host from the {@code appServiceHost} setting field.
     */
    public static String resolveSignServiceHostForCurrentRegion() {
        NetworkSetting setting = getSettingForCurrentRegion();
        return normalizeOptionalHttpHost(setting == null ? null : setting.signServiceHost,
                "appServiceHost");
    }

    /**
     * Returns whether the request path is declared anonymous by decrypted server settings.
     */
    public static boolean isAnonymousApiPath(String env, String encodedPath) {
        // Any policy source other than "miss" counts as anonymous.
        return !"miss".equals(resolveAnonymousApiPolicySource(env, encodedPath));
    }

    /**
     * Returns "networkSettings-env" when the env's own setting lists the path,
     * "networkSettings-fallback" when that setting has no anonymous paths but another region lists
     * the path, and "miss" otherwise.
     */
    public static String resolveAnonymousApiPolicySource(String env, String encodedPath) {
        NetworkSetting sameHostSetting = settingForRetrofitEnv(env);
        // When the env's setting declares any anonymous paths, its list alone decides, and a miss
        // there does not fall back to other regions.
        if (hasAnonymousApiPaths(sameHostSetting)) {
            return isAnonymousApiPath(sameHostSetting, encodedPath)
                    ? "networkSettings-env"
                    : "miss";
        }

        NetworkSettingsCache cache = getOrBuildCache();
        // The fallback search runs only for an env that resolves to a known setting without
        // anonymous paths; an unknown env gives "miss".
        if (cache == null || sameHostSetting == null) {
            return "miss";
        }
        for (NetworkSetting setting : cache.settings) {
            if (!hasAnonymousApiPaths(setting) || !isAnonymousApiPath(setting, encodedPath)) {
                continue;
            }
            return "networkSettings-fallback";
        }
        return "miss";
    }

    /**
     * Returns whether the request path is declared anonymous by any decrypted environment.
     */
    public static boolean isAnonymousApiPath(String encodedPath) {
        // Searches every region, unlike the env-scoped overload, and is false when no settings can
        // be loaded.
        NetworkSettingsCache cache = getOrBuildCache();
        if (cache == null) {
            return false;
        }
        for (NetworkSetting setting : cache.settings) {
            if (isAnonymousApiPath(setting, encodedPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches when the normalized path equals an entry or lies below it as a whole segment,
     * ignoring case: entry "user/login" matches "/Believe/user/login/" and "user/login/x" but not
     * "user/loginx".
     */
    private static boolean isAnonymousApiPath(NetworkSetting setting, String encodedPath) {
        if (!hasAnonymousApiPaths(setting)) {
            return false;
        }
        // A path that normalizes to blank, such as "/" or "Believe/", never matches.
        String normalizedPath = normalizeApiPath(encodedPath);
        if (StringUtils.isBlank(normalizedPath)) {
            return false;
        }
        for (String anonyUrl : setting.anonyUrls) {
            // Entries go through the same normalization as the request path, so leading slashes
            // and region or interface prefixes do not affect the comparison.
            String normalizedAnonyUrl = normalizeApiPath(anonyUrl);
            if (StringUtils.isBlank(normalizedAnonyUrl)) {
                continue;
            }
            if (StringUtils.equalsIgnoreCase(normalizedPath, normalizedAnonyUrl)
                    || StringUtils.startsWithIgnoreCase(normalizedPath, normalizedAnonyUrl + "/")) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAnonymousApiPaths(NetworkSetting setting) {
        return setting != null && setting.anonyUrls != null && !setting.anonyUrls.isEmpty();
    }

    public static NetworkSetting getSettingForCurrentRegion() {
        NetworkSettingsCache cache = getOrBuildCache();
        if (cache == null) {
            return null;
        }
        // The region id is normalized the same way as the cache keys.
        return cache.envIdToSetting.get(normalizeEnvId(resolveCurrentRegionId()));
    }

    public static NetworkSetting getSettingForEnvId(String envId) {
        NetworkSettingsCache cache = getOrBuildCache();
        if (cache == null) {
            return null;
        }
        return cache.envIdToSetting.get(normalizeEnvId(envId));
    }

    public static boolean hasSettingForEnvId(String envId) {
        return getSettingForEnvId(envId) != null;
    }

    public static List<NetworkSetting> getAllSettings() {
        NetworkSettingsCache cache = getOrBuildCache();
        if (cache == null) {
            return Collections.emptyList();
        }
        // Returns a fresh list that callers may modify without touching the cache; the
        // NetworkSetting objects inside are shared.
        return new ArrayList<>(cache.settings);
    }

    /**
     * Resolves the decrypted {@code environment_id} for an XMPP domain.
     */
    public static String resolveEnvironmentIdForXmppDomain(String xmppDomain) {
        // A blank domain gives null without scanning.
        String normalizedDomain = StringUtils.trimToEmpty(xmppDomain);
        if (normalizedDomain.isEmpty()) {
            return null;
        }
        for (NetworkSetting setting : getAllSettings()) {
            if (setting == null) {
                continue;
            }
            // The first setting whose domain matches, ignoring case and surrounding whitespace,
            // decides; a blank environment id there yields null.
            if (StringUtils.equalsIgnoreCase(normalizedDomain, StringUtils.trimToEmpty(setting.xmppDomain))) {
                return StringUtils.trimToNull(setting.environmentId);
            }
        }
        return null;
    }

    /**
     * Compares only the connection fields listed below; environment names, signServiceHost and
     * anonyUrls are not compared. A null on either side gives false.
     */
    static boolean hasCurrentRegionNetworkChanged(NetworkSetting previous, NetworkSetting current) {
        if (previous == null || current == null) {
            return false;
        }
        return !StringUtils.equals(previous.xmppDomain, current.xmppDomain)
                || !StringUtils.equals(previous.xmppHost, current.xmppHost)
                || !StringUtils.equals(previous.webServiceHost, current.webServiceHost)
                || !StringUtils.equals(previous.subscribeHost, current.subscribeHost)
                || !previous.xmppSupportPorts.equals(current.xmppSupportPorts);
    }

    /**
     * Returns XMPP ports for the selected region from decrypted {@code networkSettings}.
     *
     * <p>This method only reads {@code XMPPSupportPorts}. If settings are missing, {@code ITE}
     * falls back to known default ports. The last available port is moved to the front.</p>
     */
    public static List<Integer> getXmppPortsForCurrentRegion(int fallbackPort) {
        // Normalized the same way as in saveLastAvailableXmppPort so both use the same config key.
        String regionId = normalizeEnvId(resolveCurrentRegionId());
        NetworkSetting setting = getSettingForCurrentRegion();
        List<Integer> ports = new ArrayList<>();

        if (setting != null && setting.xmppSupportPorts != null) {
            // Entries that are blank, non-numeric or out of range are skipped by parsePort.
            for (String portText : setting.xmppSupportPorts) {
                Integer port = parsePort(portText);
                if (port != null) {
                    ports.add(port);
                }
            }
        }

        // The defaults apply in order, each only if nothing came before it: the ITE list, then
        // fallbackPort, then 5222, so the result is never empty.
        if (ports.isEmpty() && "ITE".equals(regionId)) {
            ports.add(5222);
            ports.add(5223);
            ports.add(5224);
            ports.add(80);
        }
        if (ports.isEmpty() && fallbackPort > 0) {
            ports.add(fallbackPort);
        }
        if (ports.isEmpty()) {
            ports.add(5222);
        }

        // The remembered port is moved to the front only if it is already in the list, e.g. [5222,
        // 5223, 80] with remembered 80 becomes [80, 5222, 5223]; a remembered port missing from
        // the list is ignored.
        Integer lastPort = BelieveConfig.get(KEY_LAST_XMPP_PORT_PREFIX + regionId, Integer.class);
        if (lastPort != null && ports.contains(lastPort)) {
            // Because lastPort is an Integer, this calls remove(Object) and drops the first equal
            // value, not the element at that index.
            ports.remove(lastPort);
            ports.add(0, lastPort);
        }
        // The LinkedHashSet drops duplicates and keeps first positions, e.g. payload ports "5222",
        // "5222", "80" yield [5222, 80].
        return new ArrayList<>(new LinkedHashSet<>(ports));
    }

    public static void saveLastAvailableXmppPort(int port) {
        // Zero and negative ports are ignored; there is no upper-bound check here.
        if (port <= 0) {
            return;
        }
        String regionId = normalizeEnvId(resolveCurrentRegionId());
        BelieveConfig.put(KEY_LAST_XMPP_PORT_PREFIX + regionId, port);
        logger.info(TAG + " save last available XMPP port region={} port={}", regionId, port);
    }

    /**
     * A session server env wins when it is non-blank, not "prod" and has a matching setting;
     * otherwise the session's server index picks a fixed region id.
     */
    public static String resolveCurrentRegionId() {
        SessionManager session = BelieveManager.getSessionManager();
        String serverEnv = session == null ? "" : StringUtils.defaultString(session.getServerEnv()).trim();
        // hasSettingForEnvId may trigger a lazy cache build, which does not call back into this
        // method.
        if (StringUtils.isNotBlank(serverEnv)
                && !"prod".equalsIgnoreCase(serverEnv)
                && hasSettingForEnvId(serverEnv)) {
            return normalizeEnvId(serverEnv);
        }

        // A missing session gives index 0; both index 0 and unknown indexes resolve to "tw".
        int index = session == null ? 0 : session.getCurServerIndex();
        return switch (index) {
            case 0 -> "tw";
            case 1 -> "cn";
            case 2 -> "in";
            case 3 -> "vn";
            case 4 -> "ITE";
            default -> "tw";
        };
    }

    private static NetworkSetting settingForRetrofitEnv(String env) {
        String normalizedEnv = StringUtils.defaultString(env).trim().toLowerCase(Locale.ROOT);
        // "prod" maps to the selected region and "ite" to the "ITE" id; the vn, in and mx branch
        // looks up the same id as the default branch.
        return switch (normalizedEnv) {
            case "prod" -> getSettingForCurrentRegion();
            case "vn", "in", "mx" -> getSettingForEnvId(normalizedEnv);
            case "ite" -> getSettingForEnvId("ITE");
            default -> getSettingForEnvId(normalizedEnv);
        };
    }

    private static String currentServerEnv() {
        SessionManager session = BelieveManager.getSessionManager();
        // A missing session or a blank env both give "prod".
        return session == null ? "prod" : StringUtils.defaultIfBlank(session.getServerEnv(), "prod");
    }

    private static String readEncryptedNetworkSettings(JsonObject root) {
        // A missing results member, or one that is not an object, gives null.
        if (root != null && root.has("results") && root.get("results").isJsonObject()) {
            JsonObject results = root.getAsJsonObject("results");
            return stringValue(results, "networkSettings");
        }
        return null;
    }

    private static String normalizeOptionalHttpHost(String host, String fieldName) {
        if (StringUtils.isBlank(host)) {
            return null;
        }
        String normalizedHost = StringUtils.trim(host);
        if (!isHttpUrl(normalizedHost)) {
            logger.warn(TAG + " ignore invalid {}={}", fieldName, normalizedHost);
            return null;
        }
        return StringUtils.appendIfMissing(normalizedHost, "/");
    }

    private static String normalizeWebServiceBaseUrl(String webServiceHost) {
        return normalizeInterfaceBaseUrl(webServiceHost, WEB_SERVICE_INTERFACE);
    }

    private static String normalizeInterfaceBaseUrl(String host, String interfacePath) {
        String baseUrl = StringUtils.appendIfMissing(StringUtils.trim(host), "/");
        // A host that already ends with the requested interface segment is returned unchanged.
        if (StringUtils.endsWithIgnoreCase(baseUrl, "/" + interfacePath)) {
            return baseUrl;
        }
        // Otherwise either known segment is stripped before appending, so a host configured as
        // ".../Believe/" yields ".../believeMessage/" rather than ".../Believe/believeMessage/".
        baseUrl = removeTrailingInterface(baseUrl, WEB_SERVICE_INTERFACE);
        baseUrl = removeTrailingInterface(baseUrl, BELIEVE_MESSAGE_INTERFACE);
        return baseUrl + interfacePath;
    }

    private static String removeTrailingInterface(String baseUrl, String interfacePath) {
        if (!StringUtils.endsWithIgnoreCase(baseUrl, "/" + interfacePath)) {
            return baseUrl;
        }
        return StringUtils.removeEndIgnoreCase(baseUrl, interfacePath);
    }

    private static boolean isHttpUrl(String url) {
        return StringUtils.startsWithIgnoreCase(url, "http://")
                || StringUtils.startsWithIgnoreCase(url, "https://");
    }

    private static boolean containsCurrentRegion(List<NetworkSetting> settings) {
        if (settings == null || settings.isEmpty()) {
            return false;
        }
        // Resolved once before the loop, and compared with each entry's id after the same
        // normalization.
        String current = normalizeEnvId(resolveCurrentRegionId());
        for (NetworkSetting setting : settings) {
            if (StringUtils.equals(current, normalizeEnvId(setting.environmentId))) {
                return true;
            }
        }
        return false;
    }

    private static NetworkSetting settingForRegion(NetworkSettingsCache cache, String regionId) {
        if (cache == null) {
            return null;
        }
        return cache.envIdToSetting.get(normalizeEnvId(regionId));
    }

    private static NetworkSetting settingForRegion(List<NetworkSetting> settings, String regionId) {
        if (settings == null || settings.isEmpty()) {
            return null;
        }
        String normalizedRegion = normalizeEnvId(regionId);
        for (NetworkSetting setting : settings) {
            if (StringUtils.equals(normalizedRegion, normalizeEnvId(setting.environmentId))) {
                return setting;
            }
        }
        return null;
    }

    private static NetworkSettingsCache getOrBuildCache() {
        // The volatile field is read once into a local, so a concurrent refresh cannot swap it
        // mid-method; two threads may both build, and the last write wins.
        NetworkSettingsCache cache = INSTANCE.networkCache;
        if (cache != null) {
            return cache;
        }
        String encrypted = getEncryptedNetworkSettings();
        List<NetworkSetting> parsed = parseAndDecryptSettings(encrypted);
        // An empty result leaves the cache null, so every later lookup retries decryption of the
        // persisted payload.
        if (parsed.isEmpty()) {
            return null;
        }
        cache = new NetworkSettingsCache(parsed);
        INSTANCE.networkCache = cache;
        return cache;
    }

    private static String getEncryptedNetworkSettings() {
        return BelieveConfig.get(KEY_NETWORK_SETTINGS_ENC, String.class);
    }

    private static List<NetworkSetting> parseAndDecryptSettings(String encrypted) {
        if (StringUtils.isBlank(encrypted)) {
            return Collections.emptyList();
        }
        try {
            // Decrypts with the key from ConfigSetJni; the plaintext must be a JSON object whose
            // networkSettings member is an array.
            String decrypted = MD5Tool.decryption(encrypted, ConfigSetJni.getKEY());
            JsonObject root = JsonParser.parseString(decrypted).getAsJsonObject();
            JsonArray array = root.has("networkSettings") && root.get("networkSettings").isJsonArray()
                    ? root.getAsJsonArray("networkSettings") : null;
            if (array == null || array.isEmpty()) {
                return Collections.emptyList();
            }

            List<NetworkSetting> result = new ArrayList<>();
            for (JsonElement element : array) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                NetworkSetting setting = parseOne(element.getAsJsonObject());
                // Entries without an environment id are dropped because the cache is keyed by that
                // id.
                if (StringUtils.isNotBlank(setting.environmentId)) {
                    result.add(setting);
                }
            }
            return result;
        } catch (Exception e) {
            logger.warn(TAG + " parse settings failed message={}", e.getMessage(), e);
            return Collections.emptyList();
        }
    }

    private static NetworkSetting parseOne(JsonObject object) {
        NetworkSetting setting = new NetworkSetting();
        setting.environmentId = stringValue(object, "environment_id");
        setting.environmentNameCn = stringValue(object, "environment_name_cn");
        setting.environmentNameTw = stringValue(object, "environment_name_tw");
        setting.environmentNameEn = stringValue(object, "environment_name_en");
        setting.environmentNameJp = stringValue(object, "environment_name_jp");
        setting.environmentNameVn = stringValue(object, "environment_name_vn");
        setting.environmentNameTa = stringValue(object, "environment_name_ta");
        setting.environmentNameKn = stringValue(object, "environment_name_kn");
        setting.environmentNameMx = stringValue(object, "environment_name_mx");
        setting.webServiceHost = stringValue(object, "webServiceHost");
        // The payload key is spelled "subsCribeHost" and is matched exactly.
        setting.subscribeHost = stringValue(object, "subsCribeHost");
        setting.signServiceHost = stringValue(object, "appServiceHost");
        setting.xmppHost = stringValue(object, "XMPPHost");
        setting.xmppDomain = stringValue(object, "XMPPDomain");

        JsonArray ports = object.has("XMPPSupportPorts") && object.get("XMPPSupportPorts").isJsonArray()
                ? object.getAsJsonArray("XMPPSupportPorts") : null;
        if (ports != null) {
            for (JsonElement port : ports) {
                if (port != null && !port.isJsonNull()) {
                    // getAsString turns numeric and string entries alike into text; conversion to
                    // int and range checks happen later in parsePort.
                    setting.xmppSupportPorts.add(port.getAsString());
                }
            }
        }

        JsonArray anonyUrls = object.has("anonyUrls") && object.get("anonyUrls").isJsonArray()
                ? object.getAsJsonArray("anonyUrls") : null;
        if (anonyUrls != null) {
            for (JsonElement anonyUrl : anonyUrls) {
                if (anonyUrl != null && !anonyUrl.isJsonNull()) {
                    // Stored already normalized; entries that normalize to blank are discarded.
                    String normalized = normalizeApiPath(anonyUrl.getAsString());
                    if (StringUtils.isNotBlank(normalized)) {
                        setting.anonyUrls.add(normalized);
                    }
                }
            }
        }
        logger.debug(TAG + " parsed setting={}", setting);
        return setting;
    }

    /**
     * Strips one leading slash, then the region prefixes in this order, then the web interface
     * segment, then one trailing slash: "/ITE/Believe/user/login/" becomes "user/login", while
     * "Believe/ITE/x" keeps "ITE/x".
     */
    private static String normalizeApiPath(String path) {
        String normalized = StringUtils.trimToEmpty(path);
        normalized = StringUtils.removeStart(normalized, "/");
        normalized = StringUtils.removeStartIgnoreCase(normalized, "ITE/");
        normalized = StringUtils.removeStartIgnoreCase(normalized, "IN/");
        normalized = StringUtils.removeStartIgnoreCase(normalized, "MX/");
        normalized = StringUtils.removeStartIgnoreCase(normalized, "AMER/");
        normalized = StringUtils.removeStartIgnoreCase(normalized, "Believe/");
        return StringUtils.removeEnd(normalized, "/");
    }

    private static String stringValue(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            // Missing or JSON-null keys give an empty string, so parsed text fields are never
            // null.
            return "";
        }
        return StringUtils.defaultString(object.get(key).getAsString()).trim();
    }

    private static Integer parsePort(String portText) {
        if (StringUtils.isBlank(portText)) {
            return null;
        }
        try {
            int port = Integer.parseInt(portText.trim());
            // Accepts 1 to 65535; "0" or "70000" give null silently, and only non-numeric text is
            // logged.
            return port > 0 && port <= 65535 ? port : null;
        } catch (NumberFormatException e) {
            logger.warn(TAG + " ignore invalid XMPP port={}", portText);
            return null;
        }
    }

    private static String normalizeEnvId(String envId) {
        String normalized = StringUtils.defaultString(envId).trim();
        // "ITE" is the only id kept upper case; all others are lowercased, e.g. " TW " becomes
        // "tw" and "ite" becomes "ITE".
        if ("ITE".equalsIgnoreCase(normalized)) {
            return "ITE";
        }
        return normalized.toLowerCase(Locale.ROOT);
    }

    /**
     * Immutable snapshot of one decrypted payload: the entries in payload order, plus a lookup by
     * normalized environment id.
     */
    private static final class NetworkSettingsCache {
        private final List<NetworkSetting> settings;
        private final Map<String, NetworkSetting> envIdToSetting;

        private NetworkSettingsCache(List<NetworkSetting> settings) {
            this.settings = Collections.unmodifiableList(new ArrayList<>(settings));
            Map<String, NetworkSetting> byEnv = new LinkedHashMap<>();
            for (NetworkSetting setting : settings) {
                // For duplicate ids, the later entry replaces the earlier one in the map, while
                // the list keeps both.
                byEnv.put(normalizeEnvId(setting.environmentId), setting);
            }
            envIdToSetting = Collections.unmodifiableMap(new HashMap<>(byEnv));
        }

        private List<NetworkSetting> settings() {
            return settings;
        }
    }
}
