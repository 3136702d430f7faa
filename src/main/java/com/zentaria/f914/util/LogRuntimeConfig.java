/*
 * Resolves logging and memory-monitor settings by checking each key first as a JVM system
 * property, then as an environment variable of the same name, then against a built-in default.
 * bootstrap settles every key once by writing the winning value back into system properties, then
 * creates the log directory. getBoolean and getLong repeat the property-then-environment lookup on
 * every call and cache nothing.
 */
package com.zentaria.f914.util;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class LogRuntimeConfig {

    public static final String PROP_DEBUG = "BELIEVE_DEBUG";
    public static final String PROP_LOG_DIR = "BELIEVE_LOG_DIR";
    public static final String PROP_APP_LOG_LEVEL = "BELIEVE_APP_LOG_LEVEL";
    public static final String PROP_TRACE_LOG_LEVEL = "BELIEVE_TRACE_LOG_LEVEL";
    public static final String PROP_REACTION_TRACE_LOG_LEVEL = "BELIEVE_REACTION_TRACE_LOG_LEVEL";
    public static final String PROP_API_ACCESS_LOG_LEVEL = "BELIEVE_API_ACCESS_LOG_LEVEL";
    public static final String PROP_MESSAGE_PIPELINE_LOG_LEVEL = "BELIEVE_MESSAGE_PIPELINE_LOG_LEVEL";
    public static final String PROP_DIAGNOSTICS = "BELIEVE_DIAGNOSTICS";
    public static final String PROP_MEMORY_MONITOR_ENABLED = "BELIEVE_MEMORY_MONITOR_ENABLED";
    public static final String PROP_MEMORY_MONITOR_VERBOSE = "BELIEVE_MEMORY_MONITOR_VERBOSE";
    public static final String PROP_MEMORY_MONITOR_LOG_LEVEL = "BELIEVE_MEMORY_MONITOR_LOG_LEVEL";
    public static final String PROP_MEMORY_MONITOR_INTERVAL_SECONDS = "BELIEVE_MEMORY_MONITOR_INTERVAL_SECONDS";
    public static final String PROP_MEMORY_MONITOR_HEAP_WARN_PERCENT = "BELIEVE_MEMORY_MONITOR_HEAP_WARN_PERCENT";
    public static final String PROP_MEMORY_MONITOR_PROCESS_WARN_MB = "BELIEVE_MEMORY_MONITOR_PROCESS_WARN_MB";
    public static final String PROP_MEMORY_MONITOR_PROCESS_TREE_WARN_MB = "BELIEVE_MEMORY_MONITOR_PROCESS_TREE_WARN_MB";
    public static final String PROP_MEMORY_MONITOR_JCEF_WARN_MB = "BELIEVE_MEMORY_MONITOR_JCEF_WARN_MB";
    public static final String PROP_MEMORY_MONITOR_IMAGE_WARN_MB = "BELIEVE_MEMORY_MONITOR_IMAGE_WARN_MB";
    public static final String PROP_MEMORY_MONITOR_MESSAGE_WARN_COUNT = "BELIEVE_MEMORY_MONITOR_MESSAGE_WARN_COUNT";

    private static final String APP_NAME = "Believe";

    private LogRuntimeConfig() {
    }

    /**
     * Keys that already hold a non-blank property are left alone, so calling bootstrap again
     * changes nothing already set. Defaults follow the debug flag: with debug off, trace loggers
     * get OFF, memory-monitor logging gets WARN and the interval is 300 seconds; with debug on
     * they get DEBUG, INFO and 30.
     */
    public static void bootstrap() {
        // The debug flag is read before any key is written, so every debug-dependent default below
        // uses the same value.
        boolean debug = isDebugEnabled();
        setIfBlank(PROP_DEBUG, Boolean.toString(debug));
        setIfBlank(PROP_LOG_DIR, resolveLogDir().toString());
        setIfBlank(PROP_APP_LOG_LEVEL, debug ? "DEBUG" : "INFO");
        setIfBlank(PROP_TRACE_LOG_LEVEL, debug ? "DEBUG" : "OFF");
        setIfBlank(PROP_REACTION_TRACE_LOG_LEVEL, debug ? "DEBUG" : "OFF");
        setIfBlank(PROP_API_ACCESS_LOG_LEVEL, "INFO");
        setIfBlank(PROP_MESSAGE_PIPELINE_LOG_LEVEL, debug ? "DEBUG" : "INFO");
        setIfBlank(PROP_DIAGNOSTICS, Boolean.toString(debug));
        setIfBlank(PROP_MEMORY_MONITOR_ENABLED, "true");
        setIfBlank(PROP_MEMORY_MONITOR_VERBOSE, Boolean.toString(debug));
        setIfBlank(PROP_MEMORY_MONITOR_LOG_LEVEL, debug ? "INFO" : "WARN");
        setIfBlank(PROP_MEMORY_MONITOR_INTERVAL_SECONDS, debug ? "30" : "300");
        setIfBlank(PROP_MEMORY_MONITOR_HEAP_WARN_PERCENT, "75");
        setIfBlank(PROP_MEMORY_MONITOR_PROCESS_WARN_MB, "1536");
        setIfBlank(PROP_MEMORY_MONITOR_PROCESS_TREE_WARN_MB, "2048");
        setIfBlank(PROP_MEMORY_MONITOR_JCEF_WARN_MB, "768");
        setIfBlank(PROP_MEMORY_MONITOR_IMAGE_WARN_MB, "256");
        setIfBlank(PROP_MEMORY_MONITOR_MESSAGE_WARN_COUNT, "5000");
        // Reads the property back, so the directory created is whichever value won: property,
        // environment or default.
        ensureDir(Paths.get(System.getProperty(PROP_LOG_DIR)));
    }

    /**
     * A non-blank property decides on its own, even when it parses to false. Both sources go
     * through Boolean.parseBoolean, so only a case-insensitive "true" counts; getBoolean also
     * accepts 1, yes and on.
     */
    public static boolean isDebugEnabled() {
        String sys = System.getProperty(PROP_DEBUG);
        if (sys != null && !sys.isBlank()) {
            return Boolean.parseBoolean(sys);
        }
        String env = System.getenv(PROP_DEBUG);
        return env != null && Boolean.parseBoolean(env);
    }

    public static boolean isDiagnosticsEnabled() {
        // Falls back to the debug flag when the diagnostics key is unset or is not a recognised
        // boolean.
        return getBoolean(PROP_DIAGNOSTICS, isDebugEnabled());
    }

    /**
     * Input is trimmed and lower-cased: 1, true, yes and on give true; 0, false, no and off give
     * false. Anything else, such as "enabled", returns defaultValue rather than false.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        String raw = firstNonBlank(System.getProperty(key), System.getenv(key));
        if (raw == null) {
            return defaultValue;
        }
        String normalized = raw.trim().toLowerCase();
        if ("1".equals(normalized) || "true".equals(normalized) || "yes".equals(normalized) || "on".equals(normalized)) {
            return true;
        }
        if ("0".equals(normalized) || "false".equals(normalized) || "no".equals(normalized) || "off".equals(normalized)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Unset, blank or unparsable values, e.g. "30s" or a number past the long range, return
     * defaultValue instead of throwing.
     */
    public static long getLong(String key, long defaultValue) {
        String raw = firstNonBlank(System.getProperty(key), System.getenv(key));
        if (raw == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException ignored) {
            return defaultValue;
        }
    }

    /**
     * A configured path is made absolute against the working directory and normalised, so
     * "logs/../out" becomes <cwd>/out.
     */
    public static Path resolveLogDir() {
        String configured = firstNonBlank(System.getProperty(PROP_LOG_DIR), System.getenv(PROP_LOG_DIR));
        if (configured != null) {
            return Paths.get(configured).toAbsolutePath().normalize();
        }
        return resolveAppHome().resolve("logs");
    }

    /**
     * A null or blank first returns the log directory itself, and an absolute path throws
     * IllegalArgumentException. The result is normalised after resolving, so "a/../b.log" becomes
     * <logDir>/b.log.
     */
    public static Path resolveLogPath(String first, String... more) {
        Path logDir = resolveLogDir();
        if (first == null || first.isBlank()) {
            return logDir;
        }
        Path relative = Paths.get(first, more == null ? new String[0] : more);
        if (relative.isAbsolute()) {
            throw new IllegalArgumentException("Log path must be relative to BELIEVE_LOG_DIR");
        }
        return logDir.resolve(relative).normalize();
    }

    /**
     * On Windows this is APPDATA/APP_NAME, or home/APP_NAME when APPDATA is blank. On mac it is
     * home/Library/Application Support/APP_NAME. Elsewhere it is a dot-prefixed, lower-cased
     * APP_NAME folder in home. The OS is matched by substring of the lower-cased os.name.
     */
    private static Path resolveAppHome() {
        String os = System.getProperty("os.name", "").toLowerCase();
        String home = System.getProperty("user.home");
        if (os.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData != null && !appData.isBlank()) {
                return Paths.get(appData, APP_NAME);
            }
            return Paths.get(home, APP_NAME);
        }
        if (os.contains("mac")) {
            return Paths.get(home, "Library", "Application Support", APP_NAME);
        }
        return Paths.get(home, "." + APP_NAME.toLowerCase());
    }

    /**
     * Only a null or blank property counts as unset, and in that case the environment variable
     * takes precedence over value. Every caller passes a non-null value, so setProperty never
     * receives null.
     */
    private static void setIfBlank(String key, String value) {
        String current = System.getProperty(key);
        if (current == null || current.isBlank()) {
            System.setProperty(key, firstNonBlank(System.getenv(key), value));
        }
    }

    private static String firstNonBlank(String first, String second) {
        if (first != null && !first.isBlank()) {
            return first;
        }
        if (second != null && !second.isBlank()) {
            return second;
        }
        return null;
    }

    /**
     * Parent folders are created too, and any failure is swallowed so that bootstrap still
     * completes.
     */
    private static void ensureDir(Path dir) {
        if (dir == null) {
            return;
        }
        try {
            Files.createDirectories(dir);
        } catch (Exception ignored) {
        }
    }
}
