/*
 * Reads the session's app-function list, a JSON array of objects, to find a function by id and its
 * action URI. Several key spellings are tried in fixed order for both. Here a function counts as
 * enabled only when it is found, is not switched off by its enable field, and has a non-blank
 * action URI. The overloads without a list use the session manager's current list, and a null list
 * behaves like no functions.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared app-function configuration reader.
 *
 * <p>Accepts several key spellings for both the function id and the action URI,
 * tried in a fixed fallback order.</p>
 */
public final class AppFunctionConfigUtil {

    private static final Logger logger = LoggerFactory.getLogger(AppFunctionConfigUtil.class);

    /**
     * functionId is read before functionCode; the first non-blank value is taken as the entry's
     * id.
     */
    private static final String[] FUNCTION_ID_KEYS = {
        "functionId",
        "functionCode"
    };

    /**
     * The first non-blank key in this order wins; for example, an entry with a blank actionURI and
     * url "x" resolves to "x".
     */
    private static final String[] ACTION_URI_KEYS = {
        "actionURI",
        "actionUri",
        "actionURL",
        "actionUrl",
        "url",
        "uri"
    };

    private AppFunctionConfigUtil() {
    }

    public static boolean isFunctionEnabled(String functionId) {
        return isFunctionEnabled(currentAppFunctionList(), functionId);
    }

    public static boolean isFunctionEnabled(JsonArray appFunctionList, String functionId) {
        // An entry with enable true but no action URI counts as disabled here, unlike
        // AiFeatureGate, which only reads the enable field.
        return StringUtils.isNotBlank(resolveActionUri(appFunctionList, functionId));
    }

    public static String resolveActionUri(String functionId) {
        return resolveActionUri(currentAppFunctionList(), functionId);
    }

    public static String resolveActionUri(JsonArray appFunctionList, String functionId) {
        JsonObject function = findFunction(appFunctionList, functionId);
        if (function == null) {
            return "";
        }
        // A disabled entry yields "" even when it has a URI.
        if (!isFunctionItemEnabled(function)) {
            logger.debug("{} function disabled functionId={}", "[Appfunction V2]", StringUtils.trimToEmpty(functionId));
            return "";
        }
        return readFirstNonBlank(function, ACTION_URI_KEYS);
    }

    /**
     * The argument is trimmed and compared exactly and case-sensitively with each entry's id;
     * non-object elements are skipped and the first match is returned.
     */
    public static JsonObject findFunction(JsonArray appFunctionList, String functionId) {
        String normalizedFunctionId = StringUtils.trimToEmpty(functionId);
        if (appFunctionList == null || StringUtils.isBlank(normalizedFunctionId)) {
            return null;
        }
        for (JsonElement element : appFunctionList) {
            if (element == null || element.isJsonNull() || !element.isJsonObject()) {
                continue;
            }
            JsonObject object = element.getAsJsonObject();
            String currentFunctionId = readFirstNonBlank(object, FUNCTION_ID_KEYS);
            if (normalizedFunctionId.equals(currentFunctionId)) {
                return object;
            }
        }
        return null;
    }

    /**
     * Returns "" when no key has a non-blank value, or when the object or keys are null.
     */
    static String readFirstNonBlank(JsonObject object, String... keys) {
        if (object == null || keys == null) {
            return "";
        }
        for (String key : keys) {
            String value = readString(object, key);
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * Null, object and array values give ""; primitives are trimmed strings, so the number 7 gives
     * "7".
     */
    static String readString(JsonObject object, String key) {
        if (object == null || StringUtils.isBlank(key) || !object.has(key)) {
            return "";
        }
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return "";
        }
        try {
            return StringUtils.trimToEmpty(element.getAsString());
        } catch (RuntimeException ex) {
            logger.debug("{} ignore unparsable field key={} value={}", "[Appfunction V2]", key, element);
            return "";
        }
    }

    /**
     * Fails open: a missing, null, non-primitive or unparsable enable gives true. Strings disable
     * only when they equal "false" ignoring case, so "FALSE" disables but "0", "no" or the number
     * 0 stay enabled.
     */
    static boolean isFunctionItemEnabled(JsonObject object) {
        if (object == null || !object.has("enable")) {
            return true;
        }
        JsonElement element = object.get("enable");
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return true;
        }
        try {
            if (element.getAsJsonPrimitive().isBoolean()) {
                return element.getAsBoolean();
            }
            return !StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(element.getAsString()), "false");
        } catch (RuntimeException ex) {
            logger.debug("{} ignore unparsable enable value={}", "[Appfunction V2]", element);
            return true;
        }
    }

    /**
     * Returns null when there is no session manager, which every lookup treats as no functions.
     */
    private static JsonArray currentAppFunctionList() {
        SessionManager sessionManager = BelieveManager.getSessionManager();
        return sessionManager == null ? null : sessionManager.getAppFunctionList();
    }
}
