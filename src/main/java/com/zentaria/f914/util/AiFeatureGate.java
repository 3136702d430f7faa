/*
 * Decides whether AI features are on by reading the AI_FEATURE entry from the session's
 * app-function list, and notifies listeners when that decision flips. evaluate maps the entry to a
 * SourceStatus; only a boolean false or the string "false" disables, and every other shape fails
 * open. requireEnabled turns a disabled state into an IOException for callers, and
 * onAppFunctionListChanged compares the old and new lists. Listeners are held in a static
 * copy-on-write set, so duplicates are ignored and iteration runs over a snapshot.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide gate for AI capabilities, driven by the app-function
 * configuration of the current session.
 */
public final class AiFeatureGate {

    /** Backend app-function identifier for all AI related capabilities. */
    public static final String FUNCTION_ID = "AI_FEATURE";

    private static final String LOG_TAG = "[AI_FEATURE_GATE]";
    private static final Logger logger = LoggerFactory.getLogger(AiFeatureGate.class);
    /**
     * Listeners registered through addListener; add and remove both ignore null.
     */
    private static final CopyOnWriteArraySet<Listener> LISTENERS = new CopyOnWriteArraySet<>();

    private AiFeatureGate() {
    }

    /** Why the current gate state was produced. */
    public enum SourceStatus {
        /**
         * Each constant carries the enabled flag returned by isEnabled; only EXPLICIT_DISABLED
         * carries false.
         */
        EXPLICIT_ENABLED(true),
        EXPLICIT_DISABLED(false),
        /** Fail open while the session/function cache has not been initialized. */
        CACHE_NOT_READY(true),
        /** App-function lists without AI_FEATURE fail open. */
        ITEM_MISSING(true),
        /** A malformed or absent enable field is treated as unknown, not as false. */
        ENABLE_MISSING(true),
        ENABLE_INVALID(true);

        private final boolean enabled;

        SourceStatus(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    @FunctionalInterface
    public interface Listener {
        void onAiFeatureChanged(boolean enabled, SourceStatus status);
    }

    public static boolean isEnabled() {
        SessionManager sessionManager = BelieveManager.getSessionManager();
        // A missing session manager is passed on as a null list, which evaluates to
        // CACHE_NOT_READY and therefore enabled.
        return evaluate(sessionManager == null ? null : sessionManager.getAppFunctionList()).isEnabled();
    }

    public static boolean isEnabled(JsonArray appFunctionList) {
        return evaluate(appFunctionList).isEnabled();
    }

    public static SourceStatus evaluate(JsonArray appFunctionList) {
        if (appFunctionList == null) {
            return SourceStatus.CACHE_NOT_READY;
        }
        // Lookup goes through AppFunctionConfigUtil.findFunction, which returns the first entry
        // whose id matches exactly.
        JsonObject function = AppFunctionConfigUtil.findFunction(appFunctionList, FUNCTION_ID);
        if (function == null) {
            return SourceStatus.ITEM_MISSING;
        }
        if (!function.has("enable")) {
            return SourceStatus.ENABLE_MISSING;
        }
        JsonElement value = function.get("enable");
        // An enable key set to JSON null, or to an object or array, lands here as ENABLE_INVALID.
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive()) {
            return SourceStatus.ENABLE_INVALID;
        }
        try {
            // Numbers such as 0 or 1 are neither boolean nor string, so they end as
            // ENABLE_INVALID, which is enabled.
            if (value.getAsJsonPrimitive().isBoolean()) {
                return value.getAsBoolean() ? SourceStatus.EXPLICIT_ENABLED : SourceStatus.EXPLICIT_DISABLED;
            }
            if (value.getAsJsonPrimitive().isString()) {
                // For example, "  TRUE " normalizes to "true" and gives EXPLICIT_ENABLED, while
                // "yes" falls through to ENABLE_INVALID.
                String normalized = StringUtils.trimToEmpty(value.getAsString()).toLowerCase(Locale.ROOT);
                if ("true".equals(normalized)) {
                    return SourceStatus.EXPLICIT_ENABLED;
                }
                if ("false".equals(normalized)) {
                    return SourceStatus.EXPLICIT_DISABLED;
                }
            }
        } catch (RuntimeException ex) {
            // A conversion failure is logged at debug level and then falls through to
            // ENABLE_INVALID.
            logger.debug("{} invalid enable value type={}", LOG_TAG, value.getClass().getSimpleName(), ex);
        }
        return SourceStatus.ENABLE_INVALID;
    }

    public static void requireEnabled(String featureCode) throws IOException {
        // The status is read fresh from the session on every call; nothing is cached here.
        SourceStatus status = currentStatus();
        if (status.isEnabled()) {
            return;
        }
        // A blank or null feature code is reported as "unknown" in both the log and the exception
        // message.
        String safeFeatureCode = StringUtils.defaultIfBlank(featureCode, "unknown");
        logger.info("{} request blocked feature={} sourceStatus={}", LOG_TAG, safeFeatureCode, status);
        throw new IOException("AI feature disabled: " + safeFeatureCode);
    }

    public static void addListener(Listener listener) {
        if (listener != null) {
            LISTENERS.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        if (listener != null) {
            LISTENERS.remove(listener);
        }
    }

    /** Logs status changes and notifies listeners when the enabled state flips. */
    public static void onAppFunctionListChanged(JsonArray previous, JsonArray current, String source) {
        SourceStatus previousStatus = evaluate(previous);
        SourceStatus currentStatus = evaluate(current);
        // Identical statuses produce neither a log line nor a notification.
        if (previousStatus == currentStatus) {
            return;
        }

        logger.info("{} state changed source={} enabled={} sourceStatus={} previousStatus={}",
                LOG_TAG,
                StringUtils.defaultIfBlank(source, "unknown"),
                currentStatus.isEnabled(),
                currentStatus,
                previousStatus);
        // A change that keeps the flag, such as ITEM_MISSING to EXPLICIT_ENABLED, is logged but
        // not broadcast, while EXPLICIT_ENABLED to EXPLICIT_DISABLED notifies listeners.
        if (previousStatus.isEnabled() == currentStatus.isEnabled()) {
            return;
        }
        // Listeners run on the calling thread; a runtime exception from one is logged so the
        // remaining listeners still run.
        for (Listener listener : LISTENERS) {
            try {
                listener.onAiFeatureChanged(currentStatus.isEnabled(), currentStatus);
            } catch (RuntimeException ex) {
                logger.warn("{} listener failed type={}", LOG_TAG, ex.getClass().getSimpleName(), ex);
            }
        }
    }

    /**
     * Same session lookup as isEnabled(), but keeps the status so requireEnabled can log it.
     */
    private static SourceStatus currentStatus() {
        SessionManager sessionManager = BelieveManager.getSessionManager();
        return evaluate(sessionManager == null ? null : sessionManager.getAppFunctionList());
    }
}
