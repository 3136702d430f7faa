/*
 * Provides opt-in performance profiling through two channels: a JFR recording written to a
 * timestamped file under the log directory, and timed scopes that emit a custom JFR event, a log
 * line, or both. Recording start and stop share ACTIVE_RECORDING and ACTIVE_DESTINATION under
 * RECORDING_LOCK. startScope reads the active recording without that lock, so a scope opened
 * before the recording starts creates no JFR event. beginStartup and finishStartup keep one
 * process-wide startup scope, and Scope.close commits the event and logs the elapsed time at most
 * once.
 */
package com.zentaria.f914.performance;

import com.zentaria.f914.util.LogRuntimeConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jdk.jfr.Category;
import jdk.jfr.Configuration;
import jdk.jfr.Event;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.Recording;
import jdk.jfr.RecordingState;
import jdk.jfr.StackTrace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opt-in desktop performance profiling.
 *
 * <p>The JFR recording is started only when {@code BELIEVE_PERF_JFR_ENABLED=true}. Text phase
 * timings are separately enabled with {@code BELIEVE_PERF_TRACE_ENABLED=true}.</p>
 */
public final class DesktopPerformanceRecorder {

    public static final String PROP_JFR_ENABLED = "BELIEVE_PERF_JFR_ENABLED";
    public static final String PROP_TRACE_ENABLED = "BELIEVE_PERF_TRACE_ENABLED";
    public static final String PROP_RUN_LABEL = "BELIEVE_PERF_RUN_LABEL";
    public static final String PROP_SCENARIO = "BELIEVE_PERF_SCENARIO";
    public static final String PROP_DURATION_SECONDS = "BELIEVE_PERF_JFR_DURATION_SECONDS";
    public static final String EVENT_NAME = "com.zentaria.believe.PerformancePhase";

    private static final Logger logger =
            LoggerFactory.getLogger(DesktopPerformanceRecorder.class);
    /**
     * UTC timestamps with milliseconds keep file names from two starts within the same second
     * distinct.
     */
    private static final DateTimeFormatter FILE_TIMESTAMP = DateTimeFormatter
            .ofPattern("yyyyMMdd-HHmmss-SSS")
            .withZone(ZoneOffset.UTC);
    /**
     * 24 * 60 * 60 = 86400 seconds is the upper bound applied to the configured duration.
     */
    private static final long MAX_DURATION_SECONDS = 24L * 60L * 60L;

    private static final Object RECORDING_LOCK = new Object();
    private static final AtomicReference<Recording> ACTIVE_RECORDING = new AtomicReference<>();
    private static final AtomicReference<Path> ACTIVE_DESTINATION = new AtomicReference<>();
    private static final AtomicReference<Scope> STARTUP_SCOPE = new AtomicReference<>();
    private static final AtomicBoolean STARTUP_FINISHED = new AtomicBoolean(false);
    /**
     * Read once at class initialization, so later changes to the trace setting are not seen.
     */
    private static final boolean TRACE_ENABLED =
            LogRuntimeConfig.getBoolean(PROP_TRACE_ENABLED, false);

    private DesktopPerformanceRecorder() {
    }

    /**
     * Returns the current destination when a recording is already running. A recording that exists
     * but is no longer running is closed and replaced. Any failure returns empty and leaves no
     * active recording.
     */
    public static Optional<Path> startFlightRecordingIfEnabled() {
        if (!LogRuntimeConfig.getBoolean(PROP_JFR_ENABLED, false)) {
            return Optional.empty();
        }

        synchronized (RECORDING_LOCK) {
            Recording current = ACTIVE_RECORDING.get();
            if (current != null && current.getState() == RecordingState.RUNNING) {
                return Optional.ofNullable(ACTIVE_DESTINATION.get());
            }
            // A recording that has stopped, for example after its duration elapsed, is closed
            // before a new one is created.
            if (current != null) {
                current.close();
                ACTIVE_RECORDING.set(null);
                ACTIVE_DESTINATION.set(null);
            }

            Recording recording = null;
            try {
                String runLabel = configuredToken(PROP_RUN_LABEL, "manual");
                String scenario = configuredToken(PROP_SCENARIO, "all");
                Path destination = LogRuntimeConfig.resolveLogPath("performance",
                        "believe-desktop-" + runLabel + "-" + scenario
                                + "-" + FILE_TIMESTAMP.format(Instant.now()) + ".jfr");
                // The parent directory must exist before JFR can write the destination file.
                Files.createDirectories(destination.getParent());

                // "profile" is one of the JDK's built-in JFR configurations; lookup failures are
                // handled by the catch below.
                recording = new Recording(Configuration.getConfiguration("profile"));
                recording.setName("believe-desktop-" + runLabel + "-" + scenario);
                recording.setToDisk(true);
                // If the recording is still running when the JVM exits, its data is dumped to the
                // destination.
                recording.setDumpOnExit(true);
                recording.setDestination(destination);
                // A zero threshold records every phase event, however short.
                recording.enable(PerformancePhaseEvent.class).withThreshold(Duration.ZERO);

                // The duration is clamped to 0..86400. For example, -5 becomes 0 (run until exit)
                // and 100000 becomes 86400.
                long seconds = Math.min(Math.max(0L,
                        LogRuntimeConfig.getLong(PROP_DURATION_SECONDS, 0L)), MAX_DURATION_SECONDS);
                if (seconds > 0L) {
                    recording.setDuration(Duration.ofSeconds(seconds));
                }
                recording.start();

                ACTIVE_RECORDING.set(recording);
                ACTIVE_DESTINATION.set(destination);
                logger.info("[PERF_JFR] state=started label={} scenario={} durationSeconds={} path={}",
                        runLabel, scenario, seconds == 0L ? "until-exit" : seconds, destination);
                return Optional.of(destination);
            } catch (Exception ex) {
                // A partially configured recording is closed so it does not linger after a failed
                // start.
                if (recording != null) {
                    recording.close();
                }
                ACTIVE_RECORDING.set(null);
                ACTIVE_DESTINATION.set(null);
                logger.warn("[PERF_JFR] state=start_failed reason={}", ex.toString());
                return Optional.empty();
            }
        }
    }

    /**
     * Shared state is cleared with getAndSet before stopping, and the finally block closes the
     * recording even if stop throws.
     */
    public static void stopFlightRecording() {
        synchronized (RECORDING_LOCK) {
            Recording recording = ACTIVE_RECORDING.getAndSet(null);
            Path destination = ACTIVE_DESTINATION.getAndSet(null);
            if (recording == null) {
                return;
            }
            try {
                if (recording.getState() == RecordingState.RUNNING) {
                    recording.stop();
                }
                logger.info("[PERF_JFR] state=stopped path={}", destination);
            } catch (Exception ex) {
                logger.warn("[PERF_JFR] state=stop_failed path={} reason={}",
                        destination, ex.toString());
            } finally {
                recording.close();
            }
        }
    }

    /**
     * Starts the root startup scope unless startup has already begun or finished.
     */
    public static void beginStartup() {
        if (!STARTUP_FINISHED.get() && STARTUP_SCOPE.get() == null) {
            // compareAndSet keeps the first stored startup scope and never overwrites one already
            // set.
            STARTUP_SCOPE.compareAndSet(null, startScope("startup", "application-launch"));
        }
    }

    /**
     * Closes the process's one-shot startup scope; later calls do nothing.
     */
    public static void finishStartup(String outcome) {
        // The flag makes this one-shot: once it is set, both this method and beginStartup do
        // nothing.
        if (!STARTUP_FINISHED.compareAndSet(false, true)) {
            return;
        }
        Scope startupScope = STARTUP_SCOPE.getAndSet(null);
        if (startupScope != null) {
            // The outcome is set before close so both the JFR event and the log line carry it.
            startupScope.outcome(outcome).close();
        }
    }

    /**
     * Returns the shared no-op scope when tracing is off and no recording is running. Otherwise
     * the event's timing begins here, on the calling thread.
     */
    public static Scope startScope(String scenario, String phase) {
        Recording recording = ACTIVE_RECORDING.get();
        boolean jfrEnabled = recording != null && recording.getState() == RecordingState.RUNNING;
        if (!TRACE_ENABLED && !jfrEnabled) {
            return Scope.noop();
        }

        String safeScenario = sanitizeToken(scenario, "unknown");
        String safePhase = sanitizeToken(phase, "unknown");
        PerformancePhaseEvent event = null;
        if (jfrEnabled) {
            event = new PerformancePhaseEvent();
            event.runLabel = configuredToken(PROP_RUN_LABEL, "manual");
            event.scenario = safeScenario;
            event.phase = safePhase;
            event.threadName = Thread.currentThread().getName();
            event.begin();
        }
        // emitLog is always true on this path, so a log line is written even when only JFR is
        // active.
        return new Scope(event, safeScenario, safePhase, TRACE_ENABLED || jfrEnabled);
    }

    /**
     * Example: "  Load Chats! " is trimmed and lowercased to "load chats!", each run of disallowed
     * characters becomes "-" giving "load-chats-", and stripping edge dashes yields "load-chats".
     * Input such as "!!!" reduces to "" and returns the fallback.
     */
    static String sanitizeToken(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        String safe = value.trim().toLowerCase().replaceAll("[^a-z0-9._-]+", "-");
        safe = safe.replaceAll("^-+|-+$", "");
        return safe.isBlank() ? fallback : safe;
    }

    private static String configuredToken(String key, String fallback) {
        // A non-blank system property wins; a missing or blank one falls through to the
        // environment variable of the same name.
        String value = System.getProperty(key);
        if (value == null || value.isBlank()) {
            value = System.getenv(key);
        }
        return sanitizeToken(value, fallback);
    }

    /**
     * The fixed event name identifies these events in recordings, and stack traces are not
     * captured for them.
     */
    @Name(EVENT_NAME)
    @Label("Believe Desktop Performance Phase")
    @Category({"Believe Desktop", "Performance"})
    @StackTrace(false)
    public static final class PerformancePhaseEvent extends Event {
        @Label("Run label")
        public String runLabel;

        @Label("Scenario")
        public String scenario;

        @Label("Phase")
        public String phase;

        @Label("Outcome")
        public String outcome;

        @Label("Item count")
        public long itemCount;

        @Label("Thread")
        public String threadName;
    }

    /**
     * The outcome defaults to "failed", so a scope closed without an explicit outcome is reported
     * as failed. An itemCount of -1 means no count was set.
     */
    public static final class Scope implements AutoCloseable {
        /**
         * The shared no-op instance ignores both setters and close, so it can be returned to any
         * number of callers.
         */
        private static final Scope NOOP = new Scope();

        private final PerformancePhaseEvent event;
        private final String scenario;
        private final String phase;
        private final boolean emitLog;
        private final long startNanos;
        /**
         * Guards against committing the event or logging twice when close is called again.
         */
        private final AtomicBoolean closed = new AtomicBoolean(false);
        private volatile String outcome = "failed";
        private volatile long itemCount = -1L;

        private Scope() {
            this.event = null;
            this.scenario = "noop";
            this.phase = "noop";
            this.emitLog = false;
            this.startNanos = 0L;
        }

        private Scope(PerformancePhaseEvent event, String scenario, String phase, boolean emitLog) {
            this.event = event;
            this.scenario = scenario;
            this.phase = phase;
            this.emitLog = emitLog;
            this.startNanos = System.nanoTime();
        }

        private static Scope noop() {
            return NOOP;
        }

        /**
         * The value is sanitized like other tokens; null or blank becomes "unknown".
         */
        public Scope outcome(String value) {
            if (this != NOOP) {
                this.outcome = sanitizeToken(value, "unknown");
            }
            return this;
        }

        public Scope itemCount(long value) {
            if (this != NOOP) {
                this.itemCount = value;
            }
            return this;
        }

        @Override
        public void close() {
            if (this == NOOP || !closed.compareAndSet(false, true)) {
                return;
            }
            // Elapsed time is measured from construction with nanoTime and logged as whole
            // milliseconds, truncated.
            long elapsedNanos = System.nanoTime() - startNanos;
            if (event != null) {
                event.outcome = outcome;
                event.itemCount = itemCount;
                // end stops the event's timing before commit writes it to the recording.
                event.end();
                event.commit();
            }
            if (emitLog) {
                // The run label is read again from configuration at close time rather than stored
                // in the scope.
                logger.info("[PERF_BASELINE] label={} scenario={} phase={} outcome={} itemCount={} "
                                + "elapsedMs={} thread={}",
                        configuredToken(PROP_RUN_LABEL, "manual"), scenario, phase, outcome,
                        itemCount, Duration.ofNanos(elapsedNanos).toMillis(),
                        Thread.currentThread().getName());
            }
        }
    }
}
