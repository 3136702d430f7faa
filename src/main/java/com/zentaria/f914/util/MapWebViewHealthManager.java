/*
 * Decides whether the map uses an embedded WebView, and keeps a persisted downgrade state for
 * Windows in BelieveConfig. System properties can force the answer. Otherwise, on Windows with
 * autosafe on, a recorded render failure, or an unclean previous exit while the map was active,
 * sets the downgrade. While downgraded, the embedded view is refused, except for one probe per run
 * once the next-probe time has passed. A recorded success clears the downgrade.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.config.BelieveConfig;

import org.slf4j.Logger;

public final class MapWebViewHealthManager {
    private static final String KEY_DOWNGRADED = "mapWebViewWindowsDowngraded";
    private static final String KEY_NEXT_PROBE_AT = "mapWebViewWindowsNextProbeAt";
    private static final String KEY_LAST_FAILURE_AT = "mapWebViewWindowsLastFailureAt";
    private static final String KEY_LAST_SUCCESS_AT = "mapWebViewWindowsLastSuccessAt";
    private static final String KEY_LAST_FAILURE_REASON = "mapWebViewWindowsLastFailureReason";
    /**
     * 24 hours in milliseconds: 24*60*60*1000 = 86,400,000.
     */
    private static final long PROBE_INTERVAL_MS = 24L * 60L * 60L * 1000L;
    /**
     * These flags live per JVM and are not persisted: they allow at most one probe and one
     * crash-hint check per run.
     */
    private static volatile boolean probeAttemptedThisSession = false;
    private static volatile boolean crashHintAppliedThisSession = false;

    private MapWebViewHealthManager() {
    }

    /**
     * Checks run in priority order. believe.map.webview set to true or false decides on any OS;
     * non-Windows then returns true. On Windows, believe.map.webview.windows decides next. If
     * autosafe is anything other than "true" (its default), the result is true. Only after all
     * these is the persisted downgrade read.
     */
    public static boolean shouldUseEmbeddedOnWindows(Logger logger, String msgId) {
        String globalToggle = System.getProperty("believe.map.webview", "");
        if ("false".equalsIgnoreCase(globalToggle)) {
            return false;
        }
        if ("true".equalsIgnoreCase(globalToggle)) {
            return true;
        }

        if (!BelieveConfig.isWindows()) {
            return true;
        }

        String windowsOverride = System.getProperty("believe.map.webview.windows", "");
        if ("false".equalsIgnoreCase(windowsOverride)) {
            logger.info("Map WebView disabled on Windows by override msgId={}", msgId);
            return false;
        }
        if ("true".equalsIgnoreCase(windowsOverride)) {
            return true;
        }

        String autoSafe = System.getProperty("believe.map.webview.windows.autosafe", "true");
        if (!"true".equalsIgnoreCase(autoSafe)) {
            return true;
        }


        // The crash hint runs before KEY_DOWNGRADED is read, so a downgrade it records already
        // applies to this call.
        applyCrashHint(logger);

        boolean downgraded = Boolean.TRUE.equals(BelieveConfig.get(KEY_DOWNGRADED, Boolean.class));
        if (!downgraded) {
            return true;
        }

        Long nextProbeAt = BelieveConfig.get(KEY_NEXT_PROBE_AT, Long.class);
        long now = System.currentTimeMillis();
        // A missing probe time counts as 0, so a downgrade without one is due immediately.
        // Example: a failure at T sets dueAt to T+86,400,000. A call at T+1h returns false; the
        // first call after T+24h returns true and sets probeAttemptedThisSession. Later calls in
        // that run return false until a success clears the downgrade.
        long dueAt = nextProbeAt == null ? 0L : nextProbeAt.longValue();
        if (now >= dueAt && !probeAttemptedThisSession) {
            probeAttemptedThisSession = true;
            logger.info("Map WebView daily probe enabled msgId={} now={} dueAt={}", msgId, now, dueAt);
            return true;
        }

        logger.info("Map WebView stays downgraded on Windows msgId={} dueAt={} now={}", msgId, dueAt, now);
        return false;
    }

    /**
     * A null reason becomes "unknown"; any other is trimmed. Each key is written separately
     * through safePut, so a failed write leaves the others in place. ex may be null.
     */
    public static void recordMapRenderFailure(String reason, Throwable ex, Logger logger) {
        String normalizedReason = reason == null ? "unknown" : reason.trim();
        long now = System.currentTimeMillis();
        long nextProbeAt = now + PROBE_INTERVAL_MS;

        safePut(KEY_DOWNGRADED, true, logger);
        safePut(KEY_LAST_FAILURE_AT, now, logger);
        safePut(KEY_NEXT_PROBE_AT, nextProbeAt, logger);
        safePut(KEY_LAST_FAILURE_REASON, normalizedReason, logger);
        logger.warn("Map WebView failure recorded reason={} nextProbeAt={}", normalizedReason, nextProbeAt, ex);
    }

    /**
     * Always records the success time. The downgrade flag, probe time and reason are cleared only
     * if a downgrade was set, and KEY_LAST_FAILURE_AT is kept.
     */
    public static void recordMapRenderSuccess(Logger logger) {
        long now = System.currentTimeMillis();
        boolean downgraded = Boolean.TRUE.equals(BelieveConfig.get(KEY_DOWNGRADED, Boolean.class));

        safePut(KEY_LAST_SUCCESS_AT, now, logger);
        if (downgraded) {
            safePut(KEY_DOWNGRADED, false, logger);
            safeRemove(KEY_NEXT_PROBE_AT, logger);
            safeRemove(KEY_LAST_FAILURE_REASON, logger);
            logger.info("Map WebView recovered, downgrade removed at={}", now);
        }
    }

    /**
     * Runs once per JVM. Unset properties count as false. When both are true, a failure is
     * recorded, which also pushes the next probe 24 hours ahead even if one was already due.
     */
    private static void applyCrashHint(Logger logger) {
        if (crashHintAppliedThisSession) {
            return;
        }
        crashHintAppliedThisSession = true;

        boolean lastRunUnclean = Boolean.parseBoolean(System.getProperty("believe.last_run_unclean", "false"));
        boolean lastRunMapWebViewActive = Boolean.parseBoolean(System.getProperty("believe.last_run_map_webview_active", "false"));
        if (lastRunUnclean && lastRunMapWebViewActive) {
            logger.warn("Apply map WebView downgrade from previous unclean exit + map active");
            recordMapRenderFailure("unclean-exit-map-active", null, logger);
        }
    }

    /**
     * Persistence errors are logged at warn and not rethrown to callers.
     */
    private static void safePut(String key, Object value, Logger logger) {
        try {
            BelieveConfig.put(key, value);
        } catch (Exception ex) {
            logger.warn("Persist map webview health state failed key={}", key, ex);
        }
    }

    private static void safeRemove(String key, Logger logger) {
        try {
            BelieveConfig.removeQuietly(key);
        } catch (Exception ex) {
            logger.warn("Remove map webview health state failed key={}", key, ex);
        }
    }
}
