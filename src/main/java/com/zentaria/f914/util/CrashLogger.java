package com.zentaria.f914.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crash log and unclean-exit detection. A session marker in the log directory lives while the app
 * runs and is removed on a clean exit; a marker found at start (or a run that logged an uncaught
 * exception) is kept as the unhandled previous crash until a report prompt handles it.
 */
public final class CrashLogger {
    private static final Logger logger = LoggerFactory.getLogger(CrashLogger.class);

    private static final String CRASH_LOG = "crash.log";
    private static final String SESSION_MARKER = "believe-session.properties";
    private static final String LAST_CRASH = "believe-last-crash.properties";
    private static final String KEY_MAP_ACTIVE = "mapWebViewActive";
    private static final String KEY_CRASHED = "crashed";

    /**
     * Guards the session properties and the marker and last-crash files. The shutdown hook and
     * uncaught-exception logging can race with other threads.
     */
    private static final Object LOCK = new Object();
    private static final Properties session = new Properties();
    private static volatile boolean lastRunUnclean;
    private static volatile boolean lastRunMapWebViewActive;
    private static volatile boolean initialized;

    private CrashLogger() {
    }

    public static void initialize() {
        synchronized (LOCK) {
            if (initialized) {
                return;
            }
            // Set before any file work, so a failed start is not retried and repeated calls never
            // add a second shutdown hook.
            initialized = true;
            Path marker = dirPath(SESSION_MARKER);
            Path lastCrash = dirPath(LAST_CRASH);
            try {
                Files.createDirectories(marker.getParent());
                if (Files.exists(marker)) {
                    // The previous run never reached a clean exit.
                    Files.move(marker, lastCrash, StandardCopyOption.REPLACE_EXISTING);
                }
                // Also true when an earlier crash record was never handled. It stays reported at
                // every start until markLastRunCrashReportHandled deletes it.
                if (Files.exists(lastCrash)) {
                    Properties previous = load(lastCrash);
                    lastRunUnclean = true;
                    lastRunMapWebViewActive = Boolean.parseBoolean(previous.getProperty(KEY_MAP_ACTIVE));
                }
                session.setProperty("startedAt", LocalDateTime.now().toString());
                session.setProperty("pid", String.valueOf(ProcessHandle.current().pid()));
                // On IOException the flags below are still published and the hook is still
                // registered. lastRunUnclean may then stay false.
                store(marker);
            } catch (IOException e) {
                logger.warn("[CRASH_LOG] session marker unavailable dir={}", marker.getParent(), e);
            }
            // Read by MapWebViewHealthManager.
            System.setProperty("believe.last_run_unclean", String.valueOf(lastRunUnclean));
            System.setProperty("believe.last_run_map_webview_active", String.valueOf(lastRunMapWebViewActive));
            // markCleanExit keeps the marker when this run logged an uncaught exception, so the
            // next start sees it as a crash.
            Runtime.getRuntime().addShutdownHook(new Thread(CrashLogger::markCleanExit, "CrashLogger-exit"));
        }
        logCrashReportEvent("startup lastRunUnclean=" + lastRunUnclean
                + " lastRunMapWebViewActive=" + lastRunMapWebViewActive);
    }

    public static boolean wasLastRunUnclean() {
        return lastRunUnclean;
    }

    public static boolean wasLastRunMapWebViewActive() {
        return lastRunMapWebViewActive;
    }

    public static Path getCrashLogPath() {
        return dirPath(CRASH_LOG);
    }

    /** Records in this run's marker that a map WebView was shown. */
    public static void markMapWebViewActive() {
        updateSession(KEY_MAP_ACTIVE);
    }

    /** The previous crash is not offered again. */
    public static void markLastRunCrashReportHandled(String reason) {
        synchronized (LOCK) {
            try {
                Files.deleteIfExists(dirPath(LAST_CRASH));
            } catch (IOException e) {
                logger.warn("[CRASH_LOG] clear previous crash record failed", e);
            }
        }
        logCrashReportEvent("last_run_handled reason=" + reason);
    }

    public static void logUncaught(Thread thread, Throwable throwable) {
        String threadName = thread == null ? "unknown" : thread.getName();
        logger.error("[CRASH_LOG] uncaught exception thread={}", threadName, throwable);
        StringWriter trace = new StringWriter();
        if (throwable != null) {
            throwable.printStackTrace(new PrintWriter(trace));
        }
        append("UNCAUGHT thread=" + threadName + System.lineSeparator() + trace);
        // Keeps this run's marker at exit, so the crash is offered at the next start.
        updateSession(KEY_CRASHED);
    }

    public static void logCrashReportEvent(String event) {
        append("EVENT " + event);
    }

    public static void logManualCrashTrigger(String trigger) {
        append("TRIGGER " + trigger);
    }

    private static void markCleanExit() {
        synchronized (LOCK) {
            // A crashed run keeps its marker, so the next initialize() moves it to the last-crash
            // record.
            if (Boolean.parseBoolean(session.getProperty(KEY_CRASHED))) {
                return;
            }
            try {
                Files.deleteIfExists(dirPath(SESSION_MARKER));
            } catch (IOException e) {
                logger.debug("[CRASH_LOG] remove session marker failed", e);
            }
        }
    }

    private static void updateSession(String flag) {
        synchronized (LOCK) {
            // Before initialize() nothing is recorded and the flag is lost. Each flag rewrites the
            // marker only once per run.
            if (!initialized || Boolean.parseBoolean(session.getProperty(flag))) {
                return;
            }
            session.setProperty(flag, "true");
            try {
                // Rewrites the whole marker with every session property, including startedAt and
                // pid.
                store(dirPath(SESSION_MARKER));
            } catch (IOException e) {
                logger.warn("[CRASH_LOG] session marker update failed flag={}", flag, e);
            }
        }
    }

    private static void append(String line) {
        Path log = getCrashLogPath();
        synchronized (LOCK) {
            try {
                Files.createDirectories(log.getParent());
                // One timestamped entry per call; stack traces span several lines. Failures are
                // only logged, never thrown to the caller.
                Files.writeString(log, LocalDateTime.now() + " " + line + System.lineSeparator(),
                        StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException e) {
                logger.warn("[CRASH_LOG] append failed path={}", log, e);
            }
        }
    }

    private static Path dirPath(String name) {
        return LogRuntimeConfig.resolveLogDir().resolve(name);
    }

    private static Properties load(Path path) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            properties.load(in);
        }
        return properties;
    }

    private static void store(Path path) throws IOException {
        try (OutputStream out = Files.newOutputStream(path)) {
            // newOutputStream truncates by default, so each store replaces the file's contents.
            session.store(out, "Believe session");
        }
    }
}
