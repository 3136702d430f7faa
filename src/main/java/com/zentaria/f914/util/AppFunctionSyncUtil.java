/*
 * Keeps a per-user persistent copy of a server-provided function list in BelieveConfig and syncs
 * server responses into it, either replacing it outright or merging it by function id. The user
 * key comes from the session's bare JID or username and names two entries: the list JSON and a
 * positive update time. getRequestUpdateTime supplies that stored time for an outgoing request,
 * and syncAndCache later merges or replaces, then persists. A per-user generation counter, guarded
 * by one lock, lets a clear invalidate earlier tokens. Callers take a token with beginSync before
 * the request and pass it to syncAndCache and updateSessionCacheIfCurrent, which drop results once
 * the generation or the session's user has changed.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.SessionManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AppFunctionSyncUtil {

    public static final String LOG_TAG = "[Appfunction V2]";

    private static final Logger logger = LoggerFactory.getLogger(AppFunctionSyncUtil.class);
    private static final String CACHE_KEY_PREFIX = "appFunction";
    private static final String FUNCTION_LIST_SUFFIX = "functionListJson";
    private static final String UPDATE_TIME_SUFFIX = "updateTime";
    private static final Object CACHE_LIFECYCLE_LOCK = new Object();
    /**
     * A plain HashMap, so it is read and written only while holding CACHE_LIFECYCLE_LOCK. A
     * missing entry counts as generation 0, and each clear adds one.
     */
    private static final Map<String, Long> CACHE_GENERATIONS = new HashMap<>();

    private AppFunctionSyncUtil() {
    }

    public static String getRequestUpdateTime(SessionManager session) {
        return getRequestUpdateTime(session, false);
    }

    /**
     * Returns null for a full refresh or when no positive time is stored. Otherwise it returns the
     * time as a decimal string, so a stored 1700 becomes "1700".
     */
    public static String getRequestUpdateTime(SessionManager session, boolean fullRefresh) {
        if (fullRefresh) {
            return null;
        }
        Long cachedUpdateTime = getCachedUpdateTime(session);
        return cachedUpdateTime != null && cachedUpdateTime > 0L ? String.valueOf(cachedUpdateTime) : null;
    }

    public static SyncResult syncAndCache(SessionManager session, JsonObject root) {
        return syncAndCache(session, root, false);
    }

    public static SyncResult syncAndCache(SessionManager session, JsonObject root, boolean fullRefresh) {
        // The token is taken only here, after the response exists, so a clear that ran while the
        // request was in flight goes unnoticed. Pass a token from an earlier beginSync to cover
        // that window.
        return syncAndCache(session, root, fullRefresh, beginSync(session));
    }

    public static SyncResult syncAndCache(SessionManager session, JsonObject root, boolean fullRefresh, SyncToken token) {
        // Runs outside the lock and touches no cache. A malformed response ends as a failed
        // result.
        JsonArray serverArray = extractServerFunctionArray(root);
        if (serverArray == null) {
            return SyncResult.failed();
        }

        synchronized (CACHE_LIFECYCLE_LOCK) {
            // A null or invalid token gives a blank key. The stale check and all persistence are
            // then skipped, but the server list is still returned as a successful replace.
            String userKey = token == null ? "" : token.userKey();
            boolean cacheUserPresent = StringUtils.isNotBlank(userKey);
            if (cacheUserPresent && !isCurrentSync(session, token)) {
                logger.warn("{} discard stale sync result cacheUserPresent=true", LOG_TAG);
                return SyncResult.failed();
            }

            Long cachedUpdateTime = cacheUserPresent ? getCachedUpdateTime(userKey) : null;
            boolean hasUpdateTimeCache = cachedUpdateTime != null && cachedUpdateTime > 0L;
            // Merges only when this is not a full refresh and a positive update time is stored.
            // With no stored time, any stored list is ignored and the server list replaces it.
            boolean incrementalMerge = !fullRefresh && hasUpdateTimeCache;
            JsonArray finalArray = incrementalMerge
                    ? mergeFunctionItems(loadCachedFunctionList(userKey), serverArray)
                    : serverArray.deepCopy();
            long responseUpdateTime = parseResponseUpdateTime(root);

            if (cacheUserPresent) {
                saveCachedFunctionList(userKey, finalArray);
                // A missing or non-positive response time leaves the stored time unchanged, even
                // though the list itself was just overwritten.
                if (responseUpdateTime > 0L) {
                    saveCachedUpdateTime(userKey, responseUpdateTime);
                }
            }
            logger.info("{} sync mode={} cacheUserPresent={} cachedUpdateTimePresent={} serverCount={} finalCount={} responseUpdateTime={} savedCache={} savedUpdateTime={}",
                    LOG_TAG, incrementalMerge ? "merge" : "replace", cacheUserPresent,
                    hasUpdateTimeCache, serverArray.size(), finalArray.size(), responseUpdateTime,
                    cacheUserPresent, cacheUserPresent && responseUpdateTime > 0L);
            return new SyncResult(finalArray, incrementalMerge ? "merge" : "replace", serverArray.size(), finalArray.size(),
                    responseUpdateTime, true);
        }
    }

    public static SyncToken beginSync(SessionManager session) {
        String userKey = resolveUserCacheKey(session);
        if (StringUtils.isBlank(userKey)) {
            return SyncToken.invalid();
        }
        synchronized (CACHE_LIFECYCLE_LOCK) {
            // Captures the current generation under the lock. A blank key instead yields the
            // invalid token ("", -1), which isCurrentSync always rejects because its key is blank.
            return new SyncToken(userKey, CACHE_GENERATIONS.getOrDefault(userKey, 0L).longValue());
        }
    }

    /**
     * The check and the set happen under the same lock, so a clear cannot slip between them. The
     * session receives a deep copy, not the caller's array.
     */
    public static boolean updateSessionCacheIfCurrent(SessionManager session, SyncToken token, JsonArray functions) {
        synchronized (CACHE_LIFECYCLE_LOCK) {
            if (!isCurrentSync(session, token)) {
                return false;
            }
            session.setAppFunctionList(functions == null ? null : functions.deepCopy());
            return true;
        }
    }

    /** Removes persistent data and invalidates all pending syncs for the same user. */
    public static boolean clearPersistentCache(SessionManager session) {
        return clearPersistentCache(session, BelieveConfig::removeAll);
    }

    /**
     * The generation is bumped and the session list nulled before removal, so pending tokens are
     * invalid even if removal throws and false is returned. A blank key returns true and changes
     * nothing.
     */
    static boolean clearPersistentCache(SessionManager session, CacheRemover remover) {
        String userKey = resolveUserCacheKey(session);
        if (StringUtils.isBlank(userKey)) {
            return true;
        }
        synchronized (CACHE_LIFECYCLE_LOCK) {
            CACHE_GENERATIONS.put(userKey, CACHE_GENERATIONS.getOrDefault(userKey, 0L) + 1L);
            session.setAppFunctionList(null);
            try {
                remover.remove(List.of(functionListCacheKey(userKey), updateTimeCacheKey(userKey)));
                logger.info("{} persistent cache cleared cacheUserPresent=true", LOG_TAG);
                return true;
            } catch (Exception ex) {
                logger.warn("{} persistent cache clear failed cacheUserPresent=true error={}",
                        LOG_TAG, ex.getClass().getSimpleName(), ex);
                return false;
            }
        }
    }

    public record SyncToken(String userKey, long generation) {
        private static SyncToken invalid() {
            return new SyncToken("", -1L);
        }
    }

    @FunctionalInterface
    interface CacheRemover {
        void remove(List<String> keys) throws Exception;
    }

    /**
     * Current means the token has a non-blank key, the session still resolves to that key, and the
     * generation has not moved since the token was taken.
     */
    private static boolean isCurrentSync(SessionManager session, SyncToken token) {
        return token != null && !StringUtils.isBlank(token.userKey()) && token.userKey().equals(resolveUserCacheKey(session))
                && token.generation() == CACHE_GENERATIONS.getOrDefault(token.userKey(), 0L);
    }

    /**
     * Needs resultCode 200 (missing or unreadable reads as -1), a results object, and an array at
     * results.result. An example is {"resultCode":200,"results":{"result":[...]}}. A deep copy is
     * returned, so the caller cannot alter the response tree.
     */
    public static JsonArray extractServerFunctionArray(JsonObject root) {
        if (root == null) {
            return null;
        }
        int resultCode = readInt(root, "resultCode", -1);
        if (resultCode != 200 || !root.has("results") || !root.get("results").isJsonObject()) {
            logger.warn("{} invalid response resultCode={} hasResults={}",
                    LOG_TAG, resultCode, root.has("results"));
            return null;
        }
        JsonObject results = root.getAsJsonObject("results");
        JsonElement resultElement = results.get("result");
        if (resultElement == null || resultElement.isJsonNull() || !resultElement.isJsonArray()) {
            logger.warn("{} invalid result hasResult={}", LOG_TAG, results.has("result"));
            return null;
        }
        return resultElement.getAsJsonArray().deepCopy();
    }

    static Long getCachedUpdateTime(SessionManager session) {
        String userKey = resolveUserCacheKey(session);
        return StringUtils.isBlank(userKey) ? null : getCachedUpdateTime(userKey);
    }

    static Long getCachedUpdateTime(String userKey) {
        if (StringUtils.isBlank(userKey)) {
            return null;
        }
        // Reads the value as a Long first. If that gives nothing positive, it reads it again as a
        // String and parses it, so either stored form is accepted.
        Long cachedLong = BelieveConfig.get(updateTimeCacheKey(userKey), Long.class);
        if (cachedLong != null && cachedLong > 0L) {
            return cachedLong;
        }
        String cachedString = BelieveConfig.get(updateTimeCacheKey(userKey), String.class);
        return parsePositiveLong(cachedString);
    }

    /**
     * Local items go in first and server items second. A server item with an existing id replaces
     * the value but keeps the local position, because LinkedHashMap keeps insertion order on
     * re-put. For example, local [A,B] and server [B',C] give [A,B',C]. Non-objects and items
     * without an id are dropped, and repeated ids within one array keep the last one.
     */
    static JsonArray mergeFunctionItems(JsonArray localArray, JsonArray serverArray) {
        Map<String, JsonObject> itemMap = new LinkedHashMap<>();
        appendByFunctionId(itemMap, localArray);
        appendByFunctionId(itemMap, serverArray);

        JsonArray merged = new JsonArray();
        for (JsonObject item : itemMap.values()) {
            merged.add(item.deepCopy());
        }
        return merged;
    }

    static long parseResponseUpdateTime(JsonObject root) {
        if (root == null || !root.has("results") || !root.get("results").isJsonObject()) {
            return 0L;
        }
        JsonObject results = root.getAsJsonObject("results");
        Long updateTime = parsePositiveLong(results.get("updateTime"));
        return updateTime == null ? 0L : updateTime.longValue();
    }

    /**
     * Blank, unparsable or non-array text all become an empty array, so a damaged stored list
     * merges as if nothing were stored.
     */
    static JsonArray parseArray(String json) {
        if (StringUtils.isBlank(json)) {
            return new JsonArray();
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            return element != null && element.isJsonArray() ? element.getAsJsonArray().deepCopy() : new JsonArray();
        } catch (RuntimeException ex) {
            logger.debug("{} ignore invalid cached function list", LOG_TAG, ex);
            return new JsonArray();
        }
    }

    static String resolveUserCacheKey(SessionManager session) {
        if (session == null) {
            return "";
        }
        // The bare JID is preferred, with the username as fallback. After trimming, any character
        // outside letters, digits, dot, underscore and hyphen becomes "_", so "Ann Lee@host/x"
        // becomes "Ann_Lee_host_x". Distinct identities such as "a@b" and "a_b" share one key.
        String identity = StringUtils.defaultIfBlank(session.getStrUserBareJid(), session.getUsername());
        if (StringUtils.isBlank(identity)) {
            return "";
        }
        return identity.trim().replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static void appendByFunctionId(Map<String, JsonObject> itemMap, JsonArray array) {
        if (array == null) {
            return;
        }
        for (JsonElement element : array) {
            if (element == null || element.isJsonNull() || !element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            // Items are keyed by whatever readFirstNonBlank returns for functionId or
            // functionCode, and items whose result is blank are skipped.
            String functionId = AppFunctionConfigUtil.readFirstNonBlank(object, "functionId", "functionCode");
            if (StringUtils.isNotBlank(functionId)) {
                itemMap.put(functionId, object.deepCopy());
            }
        }
    }

    private static JsonArray loadCachedFunctionList(String userKey) {
        return parseArray(BelieveConfig.get(functionListCacheKey(userKey), String.class));
    }

    private static void saveCachedFunctionList(String userKey, JsonArray functions) {
        // A null list is stored as "[]" rather than as a missing entry.
        BelieveConfig.put(functionListCacheKey(userKey), functions == null ? "[]" : functions.toString());
    }

    private static void saveCachedUpdateTime(String userKey, long updateTime) {
        BelieveConfig.put(updateTimeCacheKey(userKey), updateTime);
    }

    /**
     * Produces keys such as "appFunction.Ann_Lee.functionListJson". updateTimeCacheKey differs
     * only in the suffix.
     */
    private static String functionListCacheKey(String userKey) {
        return CACHE_KEY_PREFIX + "." + userKey + "." + FUNCTION_LIST_SUFFIX;
    }

    private static String updateTimeCacheKey(String userKey) {
        return CACHE_KEY_PREFIX + "." + userKey + "." + UPDATE_TIME_SUFFIX;
    }

    private static int readInt(JsonObject object, String key, int fallback) {
        if (object == null || StringUtils.isBlank(key) || !object.has(key)) {
            return fallback;
        }
        try {
            // Any conversion failure, such as a non-numeric string or an object value, falls back
            // rather than throwing.
            return object.get(key).getAsInt();
        } catch (RuntimeException ex) {
            return fallback;
        }
    }

    private static Long parsePositiveLong(JsonElement element) {
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return null;
        }
        try {
            long parsed = element.getAsLong();
            return parsed > 0L ? Long.valueOf(parsed) : null;
        } catch (RuntimeException ex) {
            // Retries through the trimming string parser, so a string value " 123 " that getAsLong
            // rejects still yields 123.
            return parsePositiveLong(element.getAsString());
        }
    }

    private static Long parsePositiveLong(String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            long parsed = Long.parseLong(value.trim());
            return parsed > 0L ? Long.valueOf(parsed) : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public record SyncResult(JsonArray functions, String mode, int serverCount, int finalCount,
                             long responseUpdateTime, boolean success) {
        /**
         * The only result with success false. It has null functions, mode "invalid" and zero
         * counts.
         */
        private static SyncResult failed() {
            return new SyncResult(null, "invalid", 0, 0, 0L, false);
        }
    }
}
