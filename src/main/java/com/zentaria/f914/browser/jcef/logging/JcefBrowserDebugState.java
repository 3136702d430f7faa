/*
 * Collects browser load, navigation, title and console events into one process-wide state guarded
 * by a single lock, and hands out point-in-time copies through snapshot(). Callers report events
 * through the on* methods. Each one updates flat "last seen" fields and counters and adds a
 * timestamped line to a bounded recent-log deque. The overloads that take a browser id also update
 * a per-browser LoadLifecycle and emit a structured trace through JcefLoadTraceLogger.
 * onLoadUrlCalled and onLoadStart each start a daemon thread that later re-checks that lifecycle
 * under the same lock, using its sequence number to skip checks made stale by a newer load, while
 * console messages are also scanned for probe output, CSP violations, runtime errors and missing
 * native API names.
 */
package com.zentaria.f914.browser.jcef.logging;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The private constructor and the static INSTANCE make this the only object of the class, so every
 * caller shares the same counters and logs.
 */
public final class JcefBrowserDebugState {
    private static final Logger log = LoggerFactory.getLogger(JcefBrowserDebugState.class);
    /**
     * Built only inside snapshot() while the lock is held, so all fields come from one consistent
     * moment. The list fields are fresh ArrayLists, so later events do not change a snapshot
     * already handed out, and each list is ordered newest first.
     */
    public record Snapshot(
            String currentUrl,
            String finalUrlAfterRedirect,
            String title,
            String lastLoadStatus,
            int loadStartCount,
            int loadEndCount,
            int loadErrorCount,
            int titleChangeCount,
            int consoleMessageCount,
            String lastRequestUrl,
            String lastResponseStatus,
            String lastFailedResource,
            long lastLoadTimeMs,
            int mainFrameNavCount,
            int subFrameNavCount,
            String cookieInfo,
            String localStorageStatus,
            String sessionStorageStatus,
            String userAgentSample,
            int cspErrorCount,
            int ssoRedirectSignalCount,
            int popupEventCount,
            int downloadEventCount,
            List<String> jsRuntimeErrors,
            List<String> missingNativeApis,
            List<String> missingNativeApiEvents,
            List<String> recentLogs) {
    }

    /**
     * Caps logs, jsRuntimeErrors and missingNativeApiEvents at 20 entries each. Once a deque
     * passes the cap, its oldest entries are dropped from the tail.
     */
    private static final int MAX_LOGS = 20;
    private static final DateTimeFormatter TIME_FMT = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");
    private static final JcefBrowserDebugState INSTANCE = new JcefBrowserDebugState();
    /**
     * Captures the identifier between "ReferenceError:" and "is not defined", ignoring case. For
     * example, "Uncaught ReferenceError: foo.bar is not defined" yields "foo.bar".
     */
    private static final Pattern REFERENCE_ERROR_PATTERN = Pattern.compile("(?i)referenceerror:\\s*([a-zA-Z0-9_$.]+)\\s+is not defined");
    /**
     * Captures the dotted identifier just before "is not a function", for example "cm.open" from
     * "TypeError: cm.open is not a function". The pattern needs at least two characters, so a
     * one-letter name does not match.
     */
    private static final Pattern MISSING_MEMBER_PATTERN = Pattern.compile("(?i)([a-zA-Z_$][a-zA-Z0-9_$.]+)\\s+is not a function");

    /**
     * Guards every mutable field below, including the ones read by the delayed checker threads; no
     * field is touched outside a synchronized block on this object.
     */
    private final Object lock = new Object();
    private final Deque<String> logs = new ArrayDeque<>();
    /**
     * Maps a URL to the time its load or request started. onLoadStart and onRequestUrl put
     * entries, and onLoadEnd removes them to compute lastLoadTimeMs; an entry whose URL never
     * reaches onLoadEnd stays in the map.
     */
    private final Map<String, Long> requestStartMs = new HashMap<>();
    /**
     * The LinkedHashSet drops repeated API names but keeps the order in which each name was first
     * detected.
     */
    private final Set<String> missingNativeApis = new LinkedHashSet<>();
    private final Deque<String> missingNativeApiEvents = new ArrayDeque<>();
    private final Deque<String> jsRuntimeErrors = new ArrayDeque<>();
    /**
     * Keyed by browser id, with blank ids folded into "unknown"; each browser holds one entry,
     * which onLoadUrlCalled replaces.
     */
    private final Map<String, LoadLifecycle> loadLifecycles = new HashMap<>();
    /**
     * Incremented for every new lifecycle, so a checker thread can tell whether the lifecycle it
     * was scheduled for is still the current one.
     */
    private long loadSeq = 0L;

    private String currentUrl = "about:blank";
    private String finalUrlAfterRedirect = "about:blank";
    private String title = "";
    private String lastLoadStatus = "IDLE";
    private String lastRequestUrl = "";
    private String lastResponseStatus = "";
    private String lastFailedResource = "";
    /**
     * -1 means no load time has been measured or reported yet.
     */
    private long lastLoadTimeMs = -1L;
    private int mainFrameNavCount = 0;
    private int subFrameNavCount = 0;
    private String cookieInfo = "";
    private String localStorageStatus = "";
    private String sessionStorageStatus = "";
    private String userAgentSample = "";
    private int cspErrorCount = 0;
    private int ssoRedirectSignalCount = 0;
    private int popupEventCount = 0;
    private int downloadEventCount = 0;

    private int loadStartCount = 0;
    private int loadEndCount = 0;
    private int loadErrorCount = 0;
    private int titleChangeCount = 0;
    private int consoleMessageCount = 0;

    private JcefBrowserDebugState() {
    }

    public static JcefBrowserDebugState getInstance() {
        return INSTANCE;
    }

    /**
     * Attributes the event to browser "unknown" in the main frame, so every single-argument call
     * shares one lifecycle entry.
     */
    public void onLoadStart(String url) {
        onLoadStart("unknown", "unknown", url, true);
    }

    /**
     * Always installs a fresh lifecycle with a new sequence number, replacing any earlier one for
     * the browser. A pending check from the previous load then sees a mismatched seq and does
     * nothing.
     */
    public void onLoadUrlCalled(String browserId, String hostId, String targetUrl, String currentUrl) {
        synchronized (lock) {
            long seq = ++loadSeq;
            LoadLifecycle lifecycle = new LoadLifecycle(seq, hostId);
            lifecycle.calledAt = System.currentTimeMillis();
            lifecycle.targetUrl = StringUtils.defaultString(targetUrl);
            lifecycle.currentUrl = StringUtils.defaultString(currentUrl);
            loadLifecycles.put(StringUtils.defaultIfBlank(browserId, "unknown"), lifecycle);
            trace("loadURL_called", browserId, hostId, targetUrl, currentUrl, "unknown", "unknown", "unknown", 0L, "decision=watch_start");
            scheduleLoadNotStartedCheck(StringUtils.defaultIfBlank(browserId, "unknown"), seq);
        }
    }

    public void onLoadingStateChange(String browserId, String hostId, boolean isLoading, String currentUrl) {
        synchronized (lock) {
            // If no loadURL was seen for this browser, a lifecycle is created on the spot, with
            // calledAt at 0, so elapsedFromCall reports 0 for it. The ++loadSeq inside the lambda
            // runs only when the entry is absent.
            LoadLifecycle lifecycle = loadLifecycles.computeIfAbsent(StringUtils.defaultIfBlank(browserId, "unknown"), k -> new LoadLifecycle(++loadSeq, hostId));
            lifecycle.isLoading = isLoading;
            lifecycle.currentUrl = StringUtils.defaultString(currentUrl);
            trace("onLoadingStateChange", browserId, hostId, lifecycle.targetUrl, lifecycle.currentUrl, String.valueOf(isLoading), lifecycle.httpStatus, "unknown", elapsedFromCall(lifecycle), "");
        }
    }

    public void onLoadStart(String browserId, String hostId, String url, boolean mainFrame) {
        synchronized (lock) {
            LoadLifecycle lifecycle = loadLifecycles.computeIfAbsent(StringUtils.defaultIfBlank(browserId, "unknown"), k -> new LoadLifecycle(++loadSeq, hostId));
            // Sets the reference time here only when onLoadUrlCalled did not, so elapsed times are
            // measured from loadURL whenever it was reported.
            if (lifecycle.calledAt <= 0) {
                lifecycle.calledAt = System.currentTimeMillis();
            }
            lifecycle.loadStarted = true;
            lifecycle.startedAt = System.currentTimeMillis();
            lifecycle.currentUrl = StringUtils.defaultIfBlank(url, lifecycle.currentUrl);
            lifecycle.mainFrame = mainFrame;
            lifecycle.isLoading = true;

            lastLoadStatus = "LOADING";
            currentUrl = StringUtils.defaultIfBlank(url, currentUrl);
            // Keyed by the resolved global URL. onLoadEnd removes by its own resolved URL, so if
            // the URL changed in between, the lookup misses and lastLoadTimeMs keeps its old
            // value.
            requestStartMs.put(currentUrl, lifecycle.startedAt);
            loadStartCount++;
            append("onLoadStart url=" + StringUtils.defaultString(url) + " browserId=" + browserId + " mainFrame=" + mainFrame);
            trace("onLoadStart", browserId, hostId, lifecycle.targetUrl, lifecycle.currentUrl, "true", lifecycle.httpStatus, String.valueOf(mainFrame), elapsedFromCall(lifecycle), "");
            // Passes the lifecycle's own seq. If loadURL replaces this lifecycle within the 8
            // seconds, the stalled check skips it.
            scheduleLoadStalledCheck(StringUtils.defaultIfBlank(browserId, "unknown"), lifecycle.seq);
        }
    }

    public void onLoadEnd(String url, int statusCode) {
        onLoadEnd("unknown", "unknown", url, statusCode, true);
    }

    public void onLoadEnd(String browserId, String hostId, String url, int statusCode, boolean mainFrame) {
        synchronized (lock) {
            LoadLifecycle lifecycle = loadLifecycles.computeIfAbsent(StringUtils.defaultIfBlank(browserId, "unknown"), k -> new LoadLifecycle(++loadSeq, hostId));
            lifecycle.loadEnded = true;
            lifecycle.endedAt = System.currentTimeMillis();
            lifecycle.mainFrame = mainFrame;
            lifecycle.isLoading = false;
            lifecycle.currentUrl = StringUtils.defaultIfBlank(url, lifecycle.currentUrl);
            lifecycle.httpStatus = String.valueOf(statusCode);

            currentUrl = StringUtils.defaultIfBlank(url, currentUrl);
            // The URL seen at load end is taken as the result of any redirects, as onAddressChange
            // does for main-frame changes.
            finalUrlAfterRedirect = currentUrl;
            lastLoadStatus = "LOADED(" + statusCode + ")";
            lastResponseStatus = String.valueOf(statusCode);
            loadEndCount++;
            Long startAt = requestStartMs.remove(currentUrl);
            // Skips timing when no start was recorded. Math.max clamps a negative gap if the wall
            // clock moved backwards: a start at 1000 and an end at 1350 give 350 ms.
            if (startAt != null && startAt > 0) {
                lastLoadTimeMs = Math.max(0L, System.currentTimeMillis() - startAt);
            }
            append("onLoadEnd status=" + statusCode + " url=" + StringUtils.defaultString(url) + " browserId=" + browserId + " mainFrame=" + mainFrame);
            trace("onLoadEnd", browserId, hostId, lifecycle.targetUrl, lifecycle.currentUrl, "false", lifecycle.httpStatus, String.valueOf(mainFrame), elapsedFromCall(lifecycle), "marker=onLoadEnd_entered");
        }
    }

    public void onLoadError(String url, String errorText) {
        onLoadError("unknown", "unknown", url, errorText, true);
    }

    /**
     * Unlike onLoadEnd, this leaves finalUrlAfterRedirect, requestStartMs and lastLoadTimeMs
     * unchanged.
     */
    public void onLoadError(String browserId, String hostId, String url, String errorText, boolean mainFrame) {
        synchronized (lock) {
            LoadLifecycle lifecycle = loadLifecycles.computeIfAbsent(StringUtils.defaultIfBlank(browserId, "unknown"), k -> new LoadLifecycle(++loadSeq, hostId));
            lifecycle.loadErrored = true;
            lifecycle.erroredAt = System.currentTimeMillis();
            lifecycle.mainFrame = mainFrame;
            lifecycle.isLoading = false;
            lifecycle.currentUrl = StringUtils.defaultIfBlank(url, lifecycle.currentUrl);
            lifecycle.httpStatus = "ERROR";

            currentUrl = StringUtils.defaultIfBlank(url, currentUrl);
            lastLoadStatus = "ERROR(" + StringUtils.defaultString(errorText) + ")";
            // Uses the raw URL, so a blank URL records "" here, while currentUrl keeps its
            // previous value.
            lastFailedResource = StringUtils.defaultString(url);
            lastResponseStatus = "ERROR";
            loadErrorCount++;
            append("onLoadError error=" + StringUtils.defaultString(errorText) + " url=" + StringUtils.defaultString(url) + " browserId=" + browserId + " mainFrame=" + mainFrame);
            trace("onLoadError", browserId, hostId, lifecycle.targetUrl, lifecycle.currentUrl, "false", lifecycle.httpStatus, String.valueOf(mainFrame), elapsedFromCall(lifecycle), "marker=onLoadError_entered");
        }
    }

    public void onAddressChange(String url) {
        onAddressChange(url, true);
    }

    /**
     * Only main-frame changes move finalUrlAfterRedirect; both kinds increase a navigation
     * counter.
     */
    public void onAddressChange(String url, boolean mainFrame) {
        synchronized (lock) {
            currentUrl = StringUtils.defaultIfBlank(url, currentUrl);
            if (mainFrame) {
                finalUrlAfterRedirect = currentUrl;
                mainFrameNavCount++;
            } else {
                subFrameNavCount++;
            }
            append("onAddressChange url=" + StringUtils.defaultString(url) + " mainFrame=" + mainFrame);
        }
    }

    /**
     * The delegate call takes and releases the lock before this method takes it again, so another
     * event can run between the two blocks. get is used instead of computeIfAbsent, so no
     * lifecycle is created here.
     */
    public void onAddressChange(String browserId, String hostId, String url, boolean mainFrame) {
        onAddressChange(url, mainFrame);
        synchronized (lock) {
            LoadLifecycle lifecycle = loadLifecycles.get(StringUtils.defaultIfBlank(browserId, "unknown"));
            String target = lifecycle == null ? "" : lifecycle.targetUrl;
            String loading = lifecycle == null ? "unknown" : String.valueOf(lifecycle.isLoading);
            String status = lifecycle == null ? "unknown" : lifecycle.httpStatus;
            long elapsed = lifecycle == null ? 0L : elapsedFromCall(lifecycle);
            trace("onAddressChange", browserId, hostId, target, url, loading, status, String.valueOf(mainFrame), elapsed, "");
        }
    }

    /**
     * A blank URL still sets lastRequestUrl to "" but starts no timer. A later onLoadStart for the
     * same URL overwrites this start time.
     */
    public void onRequestUrl(String url) {
        synchronized (lock) {
            lastRequestUrl = StringUtils.defaultString(url);
            if (StringUtils.isNotBlank(url)) {
                requestStartMs.put(url, System.currentTimeMillis());
            }
            append("request url=" + lastRequestUrl);
        }
    }

    public void onResponseStatus(String status) {
        synchronized (lock) {
            lastResponseStatus = StringUtils.defaultString(status);
            append("response status=" + lastResponseStatus);
        }
    }

    /**
     * Overrides any measured time with the reported one, with negative values clamped to 0.
     */
    public void onLoadTime(String url, long loadTimeMs) {
        synchronized (lock) {
            if (StringUtils.isNotBlank(url)) {
                currentUrl = url;
            }
            lastLoadTimeMs = Math.max(0, loadTimeMs);
            append("loadTime url=" + StringUtils.defaultString(url) + " ms=" + lastLoadTimeMs);
        }
    }

    public void onFailedResource(String url, String status) {
        synchronized (lock) {
            lastFailedResource = StringUtils.defaultString(url);
            append("failedResource url=" + lastFailedResource + " status=" + StringUtils.defaultString(status));
        }
    }

    public void onNavigationEvent(String event, String url) {
        onNavigationEvent(event, url, true);
    }

    /**
     * Increments the same frame counters as onAddressChange, so a navigation reported through both
     * methods is counted twice.
     */
    public void onNavigationEvent(String event, String url, boolean mainFrame) {
        synchronized (lock) {
            if (mainFrame) {
                mainFrameNavCount++;
            } else {
                subFrameNavCount++;
            }
            // One increment per event, however many keywords the URL contains.
            if (isSsoRedirectUrl(url)) {
                ssoRedirectSignalCount++;
            }
            append("navigation event=" + StringUtils.defaultString(event) + " url=" + StringUtils.defaultString(url) + " mainFrame=" + mainFrame);
        }
    }

    public void onPopup(String url) {
        synchronized (lock) {
            popupEventCount++;
            append("popup url=" + StringUtils.defaultString(url));
        }
    }

    public void onDownload(String url, String suggestedName) {
        synchronized (lock) {
            downloadEventCount++;
            append("download url=" + StringUtils.defaultString(url) + " suggestedName=" + StringUtils.defaultString(suggestedName));
        }
    }

    public void onTitleChange(String value) {
        synchronized (lock) {
            title = StringUtils.defaultString(value);
            titleChangeCount++;
            append("onTitleChange title=" + title);
        }
    }

    /**
     * With no lifecycle for the browser, the trace falls back to the global currentUrl and to
     * "unknown" for loading and status.
     */
    public void onTitleChange(String browserId, String hostId, String value) {
        onTitleChange(value);
        synchronized (lock) {
            LoadLifecycle lifecycle = loadLifecycles.get(StringUtils.defaultIfBlank(browserId, "unknown"));
            String target = lifecycle == null ? "" : lifecycle.targetUrl;
            String current = lifecycle == null ? currentUrl : lifecycle.currentUrl;
            String loading = lifecycle == null ? "unknown" : String.valueOf(lifecycle.isLoading);
            String status = lifecycle == null ? "unknown" : lifecycle.httpStatus;
            long elapsed = lifecycle == null ? 0L : elapsedFromCall(lifecycle);
            trace("onTitleChange", browserId, hostId, target, current, loading, status, "unknown", elapsed, "title=" + title);
        }
    }

    /**
     * The four scanners run one after another on the same message and do not depend on each other,
     * so one message can update probe fields, the CSP count, the error list and the native-API
     * records all at once. level is concatenated as given, so a null level prints as "null".
     */
    public void onConsoleMessage(String level, String message, String source, String line) {
        synchronized (lock) {
            String msg = StringUtils.defaultString(message);
            consoleMessageCount++;
            append("onConsoleMessage level=" + level + " message=" + msg + " source=" + StringUtils.defaultString(source) + " line=" + StringUtils.defaultString(line));
            parseBusinessProbe(msg);
            detectCspSignals(msg);
            captureRuntimeError(level, msg);
            captureMissingNativeApi(msg);
        }
    }

    public void onConsoleMessage(String browserId, String hostId, String level, String message, String source, String line) {
        onConsoleMessage(level, message, source, line);
        synchronized (lock) {
            LoadLifecycle lifecycle = loadLifecycles.get(StringUtils.defaultIfBlank(browserId, "unknown"));
            String target = lifecycle == null ? "" : lifecycle.targetUrl;
            String current = lifecycle == null ? currentUrl : lifecycle.currentUrl;
            String loading = lifecycle == null ? "unknown" : String.valueOf(lifecycle.isLoading);
            String status = lifecycle == null ? "unknown" : lifecycle.httpStatus;
            long elapsed = lifecycle == null ? 0L : elapsedFromCall(lifecycle);
            trace("onConsoleMessage", browserId, hostId, target, current, loading, status, "unknown", elapsed, "level=" + StringUtils.defaultString(level));
        }
    }

    /**
     * Takes the lock only because append requires it to be held.
     */
    public void appendGeneric(String value) {
        synchronized (lock) {
            append(value);
        }
    }

    public Snapshot snapshot() {
        synchronized (lock) {
            return new Snapshot(
                    currentUrl,
                    finalUrlAfterRedirect,
                    title,
                    lastLoadStatus,
                    loadStartCount,
                    loadEndCount,
                    loadErrorCount,
                    titleChangeCount,
                    consoleMessageCount,
                    lastRequestUrl,
                    lastResponseStatus,
                    lastFailedResource,
                    lastLoadTimeMs,
                    mainFrameNavCount,
                    subFrameNavCount,
                    cookieInfo,
                    localStorageStatus,
                    sessionStorageStatus,
                    userAgentSample,
                    cspErrorCount,
                    ssoRedirectSignalCount,
                    popupEventCount,
                    downloadEventCount,
                    new ArrayList<>(jsRuntimeErrors),
                    new ArrayList<>(missingNativeApis),
                    new ArrayList<>(missingNativeApiEvents),
                    new ArrayList<>(logs)
            );
        }
    }

    /**
     * The caller must hold lock, since ArrayDeque is not synchronized. New entries go to the head
     * and the tail is trimmed, so adding a 21st entry drops the oldest one.
     */
    private void append(String raw) {
        String entry = TIME_FMT.format(LocalTime.now()) + " | " + StringUtils.defaultString(raw);
        logs.addFirst(entry);
        while (logs.size() > MAX_LOGS) {
            logs.removeLast();
        }
    }

    // Traces LOAD_NOT_STARTED if onLoadStart has not arrived for this load shortly after loadURL.
    private void scheduleLoadNotStartedCheck(String browserId, long seq) {
        // A new thread is started for each loadURL. Because the caller still holds lock when it
        // starts the thread, the check cannot run until that call has finished.
        Thread checker = new Thread(() -> {
            try {
                Thread.sleep(1500L);
                synchronized (lock) {
                    LoadLifecycle lifecycle = loadLifecycles.get(browserId);
                    // A missing entry or a different seq means a newer load took over this
                    // browser's slot, so this check is stale.
                    if (lifecycle == null || lifecycle.seq != seq) {
                        return;
                    }
                    if (!lifecycle.loadStarted) {
                        trace("LOAD_NOT_STARTED", browserId, lifecycle.hostId, lifecycle.targetUrl, lifecycle.currentUrl,
                                String.valueOf(lifecycle.isLoading), lifecycle.httpStatus, String.valueOf(lifecycle.mainFrame),
                                elapsedFromCall(lifecycle), "loadURL called but onLoadStart not entered");
                    }
                }
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag and lets the thread end without tracing.
                Thread.currentThread().interrupt();
            }
        }, "jcef-load-not-started-check");
        // Daemon, so pending checks never keep the JVM alive.
        checker.setDaemon(true);
        checker.start();
    }

    // Traces LOAD_STALLED if a started load has neither ended nor errored after a while.
    private void scheduleLoadStalledCheck(String browserId, long seq) {
        Thread checker = new Thread(() -> {
            try {
                // Counted from each onLoadStart. Repeated onLoadStart calls on the same lifecycle
                // keep its seq, so each of their checks can emit its own trace.
                Thread.sleep(8000L);
                synchronized (lock) {
                    LoadLifecycle lifecycle = loadLifecycles.get(browserId);
                    if (lifecycle == null || lifecycle.seq != seq) {
                        return;
                    }
                    if (lifecycle.loadStarted && !lifecycle.loadEnded && !lifecycle.loadErrored) {
                        trace("LOAD_STALLED", browserId, lifecycle.hostId, lifecycle.targetUrl, lifecycle.currentUrl,
                                String.valueOf(lifecycle.isLoading), lifecycle.httpStatus, String.valueOf(lifecycle.mainFrame),
                                elapsedFromCall(lifecycle), "onLoadStart entered but neither onLoadEnd nor onLoadError entered");
                    }
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }, "jcef-load-stalled-check");
        checker.setDaemon(true);
        checker.start();
    }

    /**
     * Returns 0 when no reference time was set, so traces never show a meaningless gap measured
     * from the epoch.
     */
    private long elapsedFromCall(LoadLifecycle lifecycle) {
        if (lifecycle == null || lifecycle.calledAt <= 0) {
            return 0L;
        }
        return Math.max(0L, System.currentTimeMillis() - lifecycle.calledAt);
    }

    /**
     * Every caller already holds lock, so the values passed to the logger come from one consistent
     * state.
     */
    private void trace(String phase, String browserId, String hostId, String targetUrl, String currentUrl, String isLoading,
                       String httpStatus, String mainFrame, long elapsedMs, String extra) {
        JcefLoadTraceLogger.trace(log, phase, browserId, hostId, targetUrl, currentUrl, isLoading, httpStatus, mainFrame, elapsedMs, extra);
    }

    /**
     * Per-browser record of a single load attempt, read and written only under the outer lock.
     * mainFrame starts true and httpStatus stays "unknown" until onLoadEnd or onLoadError sets it.
     */
    private static final class LoadLifecycle {
        private final long seq;
        private final String hostId;
        private long calledAt;
        private long startedAt;
        private long endedAt;
        private long erroredAt;
        private boolean loadStarted;
        private boolean loadEnded;
        private boolean loadErrored;
        private boolean isLoading;
        private boolean mainFrame = true;
        private String targetUrl = "";
        private String currentUrl = "";
        private String httpStatus = "unknown";

        private LoadLifecycle(long seq, String hostId) {
            this.seq = seq;
            this.hostId = StringUtils.defaultIfBlank(hostId, "unknown");
        }
    }

    /**
     * Only messages tagged with the probe marker are used, and the first matching keyword wins,
     * with case counted: a probe message mentioning both cookie and localStorage updates
     * cookieInfo only. The whole message is stored, not just a parsed value.
     */
    private void parseBusinessProbe(String message) {
        if (StringUtils.isBlank(message) || !message.contains("[JCEF_BUSINESS_PROBE]")) {
            return;
        }
        if (message.contains("cookie")) {
            cookieInfo = message;
            return;
        }
        if (message.contains("localStorage")) {
            localStorageStatus = message;
            return;
        }
        if (message.contains("sessionStorage")) {
            sessionStorageStatus = message;
            return;
        }
        if (message.contains("ua=")) {
            userAgentSample = message;
        }
    }

    /**
     * Compares in lower case and counts at most one signal per message, even if several phrases
     * match.
     */
    private void detectCspSignals(String message) {
        String lower = StringUtils.defaultString(message).toLowerCase(Locale.ROOT);
        if (lower.contains("content security policy")
                || lower.contains("violates the following content security policy directive")
                || (lower.contains("refused to") && lower.contains("csp"))) {
            cspErrorCount++;
        }
    }

    /**
     * A message is kept if its level contains "error" or its text has one of the keywords. The
     * original-case message is stored newest first, within the same 20-entry cap.
     */
    private void captureRuntimeError(String level, String message) {
        String lower = StringUtils.defaultString(level).toLowerCase(Locale.ROOT);
        String msgLower = StringUtils.defaultString(message).toLowerCase(Locale.ROOT);
        if (!(lower.contains("error") || msgLower.contains("uncaught") || msgLower.contains("exception")
                || msgLower.contains("referenceerror") || msgLower.contains("typeerror"))) {
            return;
        }
        jsRuntimeErrors.addFirst(message);
        while (jsRuntimeErrors.size() > MAX_LOGS) {
            jsRuntimeErrors.removeLast();
        }
    }

    private void captureMissingNativeApi(String message) {
        if (StringUtils.isBlank(message)) {
            return;
        }
        // The ReferenceError form is tried first; the "is not a function" form is used only when
        // that gives no name.
        String apiName = null;
        Matcher m = REFERENCE_ERROR_PATTERN.matcher(message);
        if (m.find()) {
            apiName = StringUtils.defaultString(m.group(1));
        }
        if (StringUtils.isBlank(apiName)) {
            Matcher functionMatcher = MISSING_MEMBER_PATTERN.matcher(message);
            if (functionMatcher.find()) {
                apiName = StringUtils.defaultString(functionMatcher.group(1));
            }
        }
        // These fixed-name checks are case-sensitive substring tests and run whatever the patterns
        // found. So "ReferenceError: window.cm is not defined" adds "window.cm" here and again
        // through apiName: the set keeps one copy, but two events are recorded.
        if (message.contains("window.cm")) {
            missingNativeApis.add("window.cm");
            recordNativeApiEvent("window.cm", message);
        }
        if (message.contains("BelieveNativeBridge")) {
            missingNativeApis.add("BelieveNativeBridge");
            recordNativeApiEvent("BelieveNativeBridge", message);
        }
        if (StringUtils.isNotBlank(apiName) && looksLikeNativeApi(apiName)) {
            missingNativeApis.add(apiName);
            recordNativeApiEvent(apiName, message);
        }
    }

    /**
     * The argument shape is inferred from the raw message text, and the event list is trimmed to
     * the same 20-entry cap as the logs.
     */
    private void recordNativeApiEvent(String apiName, String rawMessage) {
        String argShape = inferArgumentShape(rawMessage);
        String timing = TIME_FMT.format(LocalTime.now());
        String event = timing + " | api=" + apiName + " | argShape=" + argShape + " | msg=" + StringUtils.defaultString(rawMessage);
        missingNativeApiEvents.addFirst(event);
        while (missingNativeApiEvents.size() > MAX_LOGS) {
            missingNativeApiEvents.removeLast();
        }
    }

    /**
     * The prefix checks count case, while "bridge" is matched anywhere in the name, ignoring case.
     * For example, "myBridgeApi" qualifies, and so does any name starting with "cm", such as
     * "cmdRunner".
     */
    private static boolean looksLikeNativeApi(String apiName) {
        String v = StringUtils.defaultString(apiName);
        return v.startsWith("window.cm")
                || v.startsWith("cm")
                || v.startsWith("BelieveNativeBridge")
                || v.startsWith("native")
                || v.toLowerCase(Locale.ROOT).contains("bridge");
    }

    /**
     * The first matching rule wins. "cm.open is not a function" has no parentheses, braces or
     * digits and yields "unknown", while "error at 12" yields "primitive-like".
     */
    private static String inferArgumentShape(String rawMessage) {
        String msg = StringUtils.defaultString(rawMessage);
        if (msg.contains("(") && msg.contains(")")) {
            return "function-call-like";
        }
        if (msg.contains("[object Object]") || msg.contains("{")) {
            return "object-like";
        }
        if (msg.matches(".*\\d+.*")) {
            return "primitive-like";
        }
        return "unknown";
    }

    private static boolean isSsoRedirectUrl(String url) {
        String lower = StringUtils.defaultString(url).toLowerCase(Locale.ROOT);
        return lower.contains("sso")
                || lower.contains("oauth")
                || lower.contains("login")
                || lower.contains("signin")
                || lower.contains("callback")
                || lower.contains("authorize");
    }
}
