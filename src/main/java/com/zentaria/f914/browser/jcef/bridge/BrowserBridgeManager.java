/*
 * Connects web pages in embedded JCEF browsers to native desktop services through JSON requests.
 * install() uses reflection to add a CefMessageRouter bound to the cefQuery pair, plus proxy load,
 * display and JS-dialog handlers, to a client. Each query is checked on dispatchExecutor for size,
 * rate, payload shape, method type and page eligibility, then routed through the registry filled
 * at construction and answered through the query callback before any afterReply action runs. Load
 * and address events inject an early stub script and later the full bridge script into eligible
 * pages. Rate windows, stub counters and installed clients live in concurrent maps shared by
 * dispatch threads.
 */
package com.zentaria.f914.browser.jcef.bridge;

import com.zentaria.f914.browser.attendance.AttendanceLocationBridgeResult;
import com.zentaria.f914.browser.attendance.AttendanceRedirectPolicy;
import com.zentaria.f914.browser.foxgpt.FoxGptH5Panel;
import com.zentaria.f914.browser.jcef.logging.JcefComponentRegistry;
import com.zentaria.f914.browser.jcef.logging.JcefLoadTraceLogger;
import com.zentaria.f914.browser.jcef.runtime.JcefRuntimeManager;
import com.zentaria.f914.calendar.CalendarService;
import com.zentaria.f914.desktopbridge.nativeservices.AppContextNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.CalendarNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.DeviceNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.FoxGptFloatingButtonNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.FoxGptPanelNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.FoxGptPrivacyConsentNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.FoxGptScreenshotTempNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.MapNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.MediaPreviewNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.MediaSelectNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.OaModuleRefreshNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.UserNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.WatermarkNativeService;
import com.zentaria.f914.desktopbridge.nativeservices.WindowNativeService;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.util.JcefBrowserLauncher;
import com.zentaria.f914.util.LogRuntimeConfig;
import com.zentaria.f914.util.UserAgentUtils;
import com.zentaria.f914.util.tools.ConfigSetJni;
import com.zentaria.f914.util.tools.MD5Tool;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves any number of CEF clients; its registry, native service objects and
 * rate-limit state are shared by every browser installed through it, so counts and limits are
 * tracked per browser id, not per instance.
 */
public class BrowserBridgeManager {
    private static final Logger log = LoggerFactory.getLogger(BrowserBridgeManager.class);
    /**
     * Read only by isBridgeEnabled; install() logs a warning when this property reads as off but
     * installs anyway, so setting it does not keep the router or the injected scripts away from a
     * client.
     */
    private static final String BRIDGE_ENABLED_PROP = "believe.jcef.bridge.enabled";
    /**
     * The injected bridge script looks for a global function with this name first and falls back
     * to LEGACY_QUERY_FUNCTION; install() binds the router only to the legacy pair, so pages
     * normally reach native code through the legacy name.
     */
    private static final String QUERY_FUNCTION = "believeNativeBridgeQuery";
    private static final String CANCEL_FUNCTION = "believeNativeBridgeCancel";
    private static final String LEGACY_QUERY_FUNCTION = "cefQuery";
    private static final String LEGACY_CANCEL_FUNCTION = "cefQueryCancel";
    /**
     * Sent to pages as the bridge version and as the __desktopBridgeVersion marker; the full
     * bridge script returns early when that marker already exists, so changing this string does
     * not replace a bridge object already present on a loaded page.
     */
    private static final String BRIDGE_VERSION = "desktop-bridge/phase5a";
    /**
     * The error codes below go into the code field of a failed BrowserBridgeResponse; the injected
     * invoke() rejects with the parsed response, so page scripts see these exact strings and may
     * branch on them.
     */
    private static final String ERROR_INVALID_PAYLOAD = "BRIDGE_INVALID_PAYLOAD";
    private static final String ERROR_METHOD_NOT_FOUND = "BRIDGE_METHOD_NOT_FOUND";
    private static final String ERROR_ORIGIN_NOT_ALLOWED = "BRIDGE_ORIGIN_NOT_ALLOWED";
    private static final String ERROR_HANDLER_FAILED = "BRIDGE_HANDLER_FAILED";
    private static final String ERROR_RATE_LIMITED = "BRIDGE_RATE_LIMITED";
    /**
     * Compared with the UTF-8 byte length of the whole raw request, not its character count: a
     * request carrying 6,000 CJK characters encodes to about 18,000 bytes and is rejected although
     * it has far fewer than 16,384 characters.
     */
    private static final int MAX_REQUEST_BYTES = 16 * 1024;
    /**
     * Together with RATE_LIMIT_MAX_REQUESTS this allows 20 requests per browser id per 1000 ms
     * window; a window is reset by the first request arriving 1000 ms or more after the window
     * start, not on a timer.
     */
    private static final int RATE_LIMIT_WINDOW_MS = 1000;
    private static final int RATE_LIMIT_MAX_REQUESTS = 20;
    private static final String SDK_COMPAT_VERSION = "1.0";
    /**
     * Shared stateless-looking instance used in two places: validateOrigin accepts
     * attendance.locationResult only when the page URL evaluates to REQUIRE_LOCATION, and
     * parseAttendanceLocationResult repeats the same check before reading the payload.
     */
    private static final AttendanceRedirectPolicy ATTENDANCE_REDIRECT_POLICY = new AttendanceRedirectPolicy();
    /**
     * Methods in this set skip isRateLimited entirely and so do not add to the per-browser count;
     * lookups are exact and case-sensitive, and a null method is looked up as the empty string,
     * which is not in the set.
     */
    private static final Set<String> RATE_LIMIT_BYPASS_METHODS = Set.of(
            "bridge.reportStubInvocation",
            "attendance.locationResult",
            "app.getContext",
            "app.getCapabilities",
            "app.getCurrentUser",
            "app.getLanguage",
            "app.getDarkMode",
            "app.getVersionInfo"
    );
    /**
     * Loaded once when the class initializes; a missing resource or a read failure leaves it
     * empty, and buildBridgeScript then omits the compat SDK from the injected script instead of
     * failing.
     */
    private static final String CM_COMPAT_SCRIPT = loadResourceScript("/browser/jcef/compat/js/desktop-civet-sdk.js");
    /**
     * Same CSS text as the literal inside buildDarkSurfaceInjectScript; that script does not read
     * this constant, so the two must be changed together to stay in step.
     */
    static final String ZENTARIA_PAGE_COLOR_SCHEME_CSS = "html{color-scheme:light!important;}input,textarea,select,button{color-scheme:light;}";
    /**
     * Callback method names tried by sendCallback: success or onSuccess with one String argument
     * first, and only if that fails, failure or onFailure with an int and a String; whichever name
     * resolves first is used.
     */
    private static final String TRIGGER_ON_SUCCESS = "onSuccess";
    private static final String TRIGGER_ON_FAILURE = "onFailure";
    private static final String TRIGGER_SUCCESS = "success";
    private static final String TRIGGER_FAILURE = "failure";
    private final BrowserBridgeRegistry registry = new BrowserBridgeRegistry();
    /**
     * Each native service below is created once per manager and is called from dispatchExecutor
     * threads, never from the Swing event thread, so any UI work they do has to hop threads on
     * their own.
     */
    private final AppContextNativeService appContextNativeService = new AppContextNativeService();
    private final CalendarNativeService calendarNativeService = new CalendarNativeService();
    private final UserNativeService userNativeService = new UserNativeService();
    private final DeviceNativeService deviceNativeService = new DeviceNativeService();
    private final WindowNativeService windowNativeService = new WindowNativeService();
    private final MediaPreviewNativeService mediaPreviewNativeService = new MediaPreviewNativeService();
    private final MediaSelectNativeService mediaSelectNativeService = new MediaSelectNativeService();
    private final OaModuleRefreshNativeService oaModuleRefreshNativeService = new OaModuleRefreshNativeService();
    private final WatermarkNativeService watermarkNativeService = new WatermarkNativeService();
    private final MapNativeService mapNativeService = new MapNativeService();
    private final FoxGptFloatingButtonNativeService foxGptFloatingButtonNativeService = new FoxGptFloatingButtonNativeService();
    private final FoxGptPanelNativeService foxGptPanelNativeService = new FoxGptPanelNativeService();
    private final FoxGptPrivacyConsentNativeService foxGptPrivacyConsentNativeService = new FoxGptPrivacyConsentNativeService();
    private final FoxGptScreenshotTempNativeService foxGptScreenshotTempNativeService = new FoxGptScreenshotTempNativeService();
    /**
     * Runs dispatchRequest for every query so the CEF callback thread returns immediately; the
     * default pool creates daemon threads, which do not keep the JVM alive at exit.
     */
    private final ExecutorService dispatchExecutor;
    /**
     * Never null: the constructor substitutes a no-op listener, so attendance.locationResult can
     * call it without a check.
     */
    private final AttendanceLocationResultListener attendanceLocationResultListener;
    /**
     * Keyed by System.identityHashCode of the client object so repeated install() calls for the
     * same client return true without adding a second router; the entry is removed whenever
     * installation fails so a later call can retry.
     */
    private final ConcurrentMap<Integer, Object> installedClients = new ConcurrentHashMap<>();
    /**
     * One window per browser id; requests whose browser id is blank are counted together under the
     * key unknown.
     */
    private final ConcurrentMap<String, RequestWindowState> requestWindowStates = new ConcurrentHashMap<>();
    /**
     * Per reported method name, counts bridge.reportStubInvocation calls since this manager was
     * created, across all browsers; the running count is logged and returned to the page.
     */
    private final ConcurrentMap<String, AtomicInteger> stubMethodCounters = new ConcurrentHashMap<>();
    /**
     * Keeps router and handler references alive after install().
     */
    private final List<Object> retainedBridgeHandlerRefs = new ArrayList<>();
    /**
     * Set once router creation returns null or hits a LinkageError; afterwards createMessageRouter
     * returns null at once, so every later install() fails fast without calling into the native
     * library again. Volatile because installs may run on different threads.
     */
    private volatile boolean messageRouterUnavailable;

    /**
     * Default setup: a cached pool of daemon threads named jcef-bridge-dispatch and a listener
     * that ignores attendance results.
     */
    public BrowserBridgeManager() {
        this(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "jcef-bridge-dispatch");
            t.setDaemon(true);
            return t;
        }), result -> {
        });
    }

    /**
     * Lets callers supply the dispatch executor while keeping the no-op attendance listener; a
     * null executor still falls back to the default daemon pool in the primary constructor.
     */
    public BrowserBridgeManager(ExecutorService dispatchExecutor) {
        this(dispatchExecutor, result -> {
        });
    }

    /**
     * Lets callers receive attendance location results while using the default daemon dispatch
     * pool.
     */
    public BrowserBridgeManager(AttendanceLocationResultListener attendanceLocationResultListener) {
        this(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "jcef-bridge-dispatch");
            t.setDaemon(true);
            return t;
        }), attendanceLocationResultListener);
    }

    /**
     * Every other constructor ends here; null arguments are replaced with defaults, and
     * registerMethods runs last so the registry is complete before install() can route any query.
     */
    public BrowserBridgeManager(
            ExecutorService dispatchExecutor,
            AttendanceLocationResultListener attendanceLocationResultListener
    ) {
        this.dispatchExecutor = dispatchExecutor == null
                ? Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "jcef-bridge-dispatch");
                    t.setDaemon(true);
                    return t;
                })
                : dispatchExecutor;
        this.attendanceLocationResultListener = attendanceLocationResultListener == null
                ? result -> {
                }
                : attendanceLocationResultListener;
        registerMethods();
    }

    /**
     * Returns true when the client is newly installed or was installed earlier, false for a null
     * client, a client without addMessageRouter, an unavailable router, or any reflective failure;
     * on failure the client key is released so install() may be called again.
     */
    public boolean install(Object cefClient) {
        if (!isBridgeEnabled()) {
            log.warn("[JCEF_BRIDGE] property {}={} indicates disabled, but bridge install will proceed for compat safety.", BRIDGE_ENABLED_PROP, StringUtils.defaultString(System.getProperty(BRIDGE_ENABLED_PROP), "<unset>"));
        }
        if (cefClient == null) return false;
        // Identity hash rather than equals/hashCode, so two client objects that compare equal are
        // still installed separately.
        int key = System.identityHashCode(cefClient);
        // putIfAbsent claims the client before any reflection runs, so a second concurrent call
        // for the same client returns true at once, possibly before the first call has finished
        // attaching handlers.
        if (installedClients.putIfAbsent(key, cefClient) != null) return true;
        try {
            // The router is installed before the other handlers: if the client has no
            // addMessageRouter or the router cannot be created, no load or display handler is
            // attached and no script is ever injected into its pages.
            if (!installRouterPair(cefClient, LEGACY_QUERY_FUNCTION, LEGACY_CANCEL_FUNCTION)) {
                installedClients.remove(key);
                return false;
            }
            // Order of the remaining steps: load, display, then JS dialog. A missing
            // addLoadHandler or addDisplayHandler throws and rolls back the key, while
            // attachJsDialogHandler swallows its own errors, so a client without dialog support
            // still installs.
            attachLoadHandler(cefClient);
            attachDisplayHandler(cefClient);
            attachJsDialogHandler(cefClient);
            log.info("[JCEF_BRIDGE] installed on client key={}", key);
            return true;
        } catch (Throwable ex) {
            installedClients.remove(key);
            log.warn("[JCEF_BRIDGE] install failed key={} error={}", key, ex.toString());
            return false;
        }
    }

    /**
     * Blank or unset counts as enabled; 0, false, no and off, trimmed and in any case, count as
     * disabled; any other text such as disabled or n counts as enabled.
     */
    private boolean isBridgeEnabled() {
        String raw = StringUtils.trimToEmpty(System.getProperty(BRIDGE_ENABLED_PROP));
        if (StringUtils.isBlank(raw)) return true;
        String lower = raw.trim().toLowerCase(Locale.ROOT);
        return !("0".equals(lower) || "false".equals(lower) || "no".equals(lower) || "off".equals(lower));
    }

    /**
     * Handlers run only after dispatchRequest has confirmed an object payload, a valid method
     * type, an eligible page and a registered name; some re-run validatePayload with required
     * keys, and all build their reply with the request's id so the page can match it.
     */
    private void registerMethods() {
        // Echoes the resolved host and browser ids, so a page can check that resolveHostId and
        // resolveBrowserId identify it as expected.
        registry.register("bridge.ping", req -> {
            if (!validatePayload(req, Set.of())) {
                return BrowserBridgeResponse.fail(req.getRequestId(), ERROR_INVALID_PAYLOAD, "payload must be object");
            }
            log.info("[JCEF_BRIDGE] invoke bridge.ping requestId={} hostId={} browserId={}",
                    req.getRequestId(), req.getHostId(), req.getBrowserId());
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("pong", true);
            data.put("timestamp", System.currentTimeMillis());
            data.put("hostId", req.getHostId());
            data.put("browserId", req.getBrowserId());
            return BrowserBridgeResponse.ok(req.getRequestId(), data);
        });
        // Receives the reports sent by reportEarlyStub in the early stub script and by other page
        // code; the method key must be present but may be blank, in which case the counter key
        // becomes unknown.
        registry.register("bridge.reportStubInvocation", req -> {
            if (!validatePayload(req, Set.of("method"))) {
                return BrowserBridgeResponse.fail(req.getRequestId(), ERROR_INVALID_PAYLOAD, "payload.method required");
            }
            String method = StringUtils.defaultIfBlank(getPayloadString(req.getPayload(), "method"), "unknown");
            String reason = StringUtils.defaultString(getPayloadString(req.getPayload(), "reason"), "stub");
            String errorCode = StringUtils.defaultString(getPayloadString(req.getPayload(), "errorCode"));
            String errorMsg = StringUtils.defaultString(getPayloadString(req.getPayload(), "errorMsg"));
            String inferredMethod = StringUtils.defaultString(getPayloadString(req.getPayload(), "inferredMethod"));
            String likelyMethod = StringUtils.defaultString(getPayloadString(req.getPayload(), "likelyMethod"));
            String lastLegacyMethod = StringUtils.defaultString(getPayloadString(req.getPayload(), "lastLegacyMethod"));
            String lastBridgeMethod = StringUtils.defaultString(getPayloadString(req.getPayload(), "lastBridgeMethod"));
            String lastUnsupportedMethod = StringUtils.defaultString(getPayloadString(req.getPayload(), "lastUnsupportedMethod"));
            String dialogKind = StringUtils.defaultString(getPayloadString(req.getPayload(), "dialogKind"));
            String lastPayload = StringUtils.defaultString(getPayloadString(req.getPayload(), "lastPayload"));
            boolean unsupportedDialog = false;
            // Any value that cannot be read as a JSON boolean, such as an object or array, counts
            // as false; a missing key also leaves it false.
            if (req.getPayload().has("unsupportedDialog")) {
                try {
                    unsupportedDialog = req.getPayload().get("unsupportedDialog").getAsBoolean();
                } catch (Exception ignore) {
                    unsupportedDialog = false;
                }
            }
            // The count is taken before the log level is chosen, so debug-level reports are
            // counted too.
            int count = stubMethodCounters.computeIfAbsent(method, k -> new AtomicInteger(0)).incrementAndGet();
            // Short debug line by default; the full warn line with all diagnostic fields and the
            // raw payload is written only when diagnostics are enabled or the page reports an
            // unsupported dialog.
            if (!LogRuntimeConfig.isDiagnosticsEnabled() && !unsupportedDialog) {
                log.debug(
                        "[JCEF_BRIDGE_STUB_HIT] method={} reason={} count={} code={} msg={} origin={} pageUrl={}",
                        method,
                        reason,
                        count,
                        errorCode,
                        StringUtils.abbreviate(errorMsg, 120),
                        req.getOrigin(),
                        req.getPageUrl()
                );
            } else {
                log.warn(
                        "[JCEF_BRIDGE_STUB_HIT] method={} reason={} count={} code={} msg={} inferredMethod={} likelyMethod={} lastLegacyMethod={} lastBridgeMethod={} lastUnsupportedMethod={} unsupportedDialog={} dialogKind={} origin={} pageUrl={} payload={} lastPayload={}",
                        method,
                        reason,
                        count,
                        errorCode,
                        StringUtils.abbreviate(errorMsg, 120),
                        inferredMethod,
                        likelyMethod,
                        lastLegacyMethod,
                        lastBridgeMethod,
                        lastUnsupportedMethod,
                        unsupportedDialog,
                        dialogKind,
                        req.getOrigin(),
                        req.getPageUrl(),
                        req.getPayload(),
                        StringUtils.abbreviate(lastPayload, 200)
                );
            }
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("ok", true);
            out.put("method", method);
            out.put("count", count);
            return BrowserBridgeResponse.ok(req.getRequestId(), out);
        });
        // Starts from the native service's context built with the advertised method list, then
        // overwrites currentHostId, currentUrl and isDesktopContainer; because put is called on
        // it, the service has to return a mutable map.
        registry.register("app.getContext", req -> {
            if (!validatePayload(req, Set.of())) {
                return BrowserBridgeResponse.fail(req.getRequestId(), ERROR_INVALID_PAYLOAD, "payload must be object");
            }
            log.info("[JCEF_BRIDGE] invoke app.getContext requestId={} hostId={} pageUrl={}",
                    req.getRequestId(), req.getHostId(), req.getPageUrl());
            Map<String, Object> data = appContextNativeService.getContext(buildCapabilities());
            data.put("currentHostId", req.getHostId());
            data.put("currentUrl", req.getPageUrl());
            data.put("isDesktopContainer", false);
            return BrowserBridgeResponse.ok(req.getRequestId(), data);
        });
        // A fixed table, independent of what is registered; chat and conference report false while
        // the other listed features report true.
        registry.register("app.getCapabilities", req -> {
            if (!validatePayload(req, Set.of())) {
                return BrowserBridgeResponse.fail(req.getRequestId(), ERROR_INVALID_PAYLOAD, "payload must be object");
            }
            log.info("[JCEF_BRIDGE] invoke app.getCapabilities requestId={}", req.getRequestId());
            Map<String, Object> capabilities = new LinkedHashMap<>();
            capabilities.put("bridge", true);
            capabilities.put("cmCompat", true);
            capabilities.put("watermark", true);
            capabilities.put("map", true);
            capabilities.put("calendar", true);
            capabilities.put("mediaSelect", true);
            capabilities.put("foxGptFloatingButton", true);
            capabilities.put("foxGptScreenshotTemp", true);
            capabilities.put("foxGptPrivacyConsentRecord", true);
            capabilities.put("chat", false);
            capabilities.put("conference", false);
            capabilities.put("optionBHost", true);
            return BrowserBridgeResponse.ok(req.getRequestId(), capabilities);
        });
        // No payload keys are needed; String.valueOf turns a missing user field into the text
        // null, which defaultString leaves as is, so such fields log as null.
        registry.register("app.getCurrentUser", req -> {
            Map<String, Object> currentUser = userNativeService.getCurrentUser();
            log.info("[JCEF_BRIDGE_DIAG] method=app.getCurrentUser requestId={} emp_no={} userId={} org={}",
                    req.getRequestId(),
                    StringUtils.defaultString(String.valueOf(currentUser.get("emp_no"))),
                    StringUtils.defaultString(String.valueOf(currentUser.get("userId"))),
                    StringUtils.defaultString(String.valueOf(currentUser.get("org"))));
            return BrowserBridgeResponse.ok(req.getRequestId(), currentUser);
        });
        // Looks up the employee number under emp_no, then userno, then civetno; if all are blank
        // the service receives an empty string and decides what to return.
        registry.register("app.getUserInfo", req -> {
            String empNo = getPayloadString(req.getPayload(), "emp_no");
            if (StringUtils.isBlank(empNo)) {
                empNo = getPayloadString(req.getPayload(), "userno");
            }
            if (StringUtils.isBlank(empNo)) {
                empNo = getPayloadString(req.getPayload(), "civetno");
            }
            Map<String, Object> userInfo = userNativeService.getUserInfo(empNo);
            log.info("[JCEF_BRIDGE_DIAG] method=app.getUserInfo requestId={} requestedEmp={} resolvedEmp={}",
                    req.getRequestId(), StringUtils.defaultString(empNo), StringUtils.defaultString(String.valueOf(userInfo.get("emp_no"))));
            return BrowserBridgeResponse.ok(req.getRequestId(), userInfo);
        });
        registry.register("app.getFriendsInfo", req -> {
            List<Map<String, Object>> friends = userNativeService.getFriendsInfo();
            log.info("[JCEF_BRIDGE_DIAG] method=app.getFriendsInfo requestId={} count={}", req.getRequestId(), friends.size());
            return BrowserBridgeResponse.ok(req.getRequestId(), friends);
        });
        // The data field is the bare language code rather than a map, unlike most other handlers.
        registry.register("app.getLanguage", req -> BrowserBridgeResponse.ok(req.getRequestId(), appContextNativeService.getCompatLanguageCode()));
        registry.register("app.getDarkMode", req -> {
            Map<String, Object> mode = appContextNativeService.getDarkMode();
            log.info("[JCEF_BRIDGE_DIAG] method=app.getDarkMode requestId={} mode={} darkMode={}",
                    req.getRequestId(),
                    StringUtils.defaultString(String.valueOf(mode.get("mode"))),
                    StringUtils.defaultString(String.valueOf(mode.get("darkMode"))));
            return BrowserBridgeResponse.ok(req.getRequestId(), mode);
        });
        registry.register("app.getVersionInfo", req -> {
            Map<String, Object> versionInfo = appContextNativeService.getVersionInfo(SDK_COMPAT_VERSION);
            log.info("[JCEF_BRIDGE_DIAG] method=app.getVersionInfo requestId={} appVersion={} sdkVersion={} language={} theme={}",
                    req.getRequestId(),
                    StringUtils.defaultString(String.valueOf(versionInfo.get("appVersion"))),
                    StringUtils.defaultString(String.valueOf(versionInfo.get("sdkVersion"))),
                    StringUtils.defaultString(String.valueOf(versionInfo.get("language"))),
                    StringUtils.defaultString(String.valueOf(versionInfo.get("theme"))));
            return BrowserBridgeResponse.ok(req.getRequestId(), versionInfo);
        });
        // The ok flag is added after clearing, so it reads true even when clearing was skipped or
        // some entries failed; callers must read skipped and failedEntries to know the outcome.
        registry.register("app.cleanCache", req -> {
            Map<String, Object> out = clearJcefDiskCache();
            out.put("ok", true);
            return BrowserBridgeResponse.ok(req.getRequestId(), out);
        });
        registry.register("oa.refreshModule", req -> BrowserBridgeResponse.ok(
                req.getRequestId(),
                oaModuleRefreshNativeService.refreshOaModule(req.getPayload())
        ));
        // Takes the date from date, then defaultDate, then value; an empty string is passed on
        // when none is set.
        registry.register("app.showCalendar", req -> {
            String date = getPayloadString(req.getPayload(), "date");
            if (StringUtils.isBlank(date)) {
                date = getPayloadString(req.getPayload(), "defaultDate");
            }
            if (StringUtils.isBlank(date)) {
                date = getPayloadString(req.getPayload(), "value");
            }
            return BrowserBridgeResponse.ok(req.getRequestId(), calendarNativeService.showCalendar(date));
        });
        registry.register("app.addCalendarEvent", req -> BrowserBridgeResponse.ok(
                req.getRequestId(),
                calendarNativeService.addCalendarEvent(req.getPayload())
        ));
        registry.register("app.deleteCalendarEvent", req -> BrowserBridgeResponse.ok(
                req.getRequestId(),
                calendarNativeService.deleteCalendarEvent(req.getPayload())
        ));
        // Besides the general page check in dispatchRequest, this method requires
        // O365CalendarBridgePolicy to accept the page URL; the sync runs asynchronously, so
        // syncStarted only reports that it was requested, not that it finished.
        registry.register("calendar.refreshO365", req -> {
            if (!O365CalendarBridgePolicy.isTrustedO365CalendarPage(req.getPageUrl())) {
                return BrowserBridgeResponse.fail(req.getRequestId(), ERROR_ORIGIN_NOT_ALLOWED, "O365 calendar page required");
            }
            CalendarService.recordO365BridgeEvent("refreshCalendar", req.getPageUrl());
            CalendarService.syncO365Async();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("success", true);
            out.put("syncStarted", true);
            return BrowserBridgeResponse.ok(req.getRequestId(), out);
        });
        // Same page requirement as calendar.refreshO365; closeRequested carries whatever
        // JcefBrowserLauncher.closeTrustedO365Window returns.
        registry.register("calendar.closeO365", req -> {
            if (!O365CalendarBridgePolicy.isTrustedO365CalendarPage(req.getPageUrl())) {
                return BrowserBridgeResponse.fail(req.getRequestId(), ERROR_ORIGIN_NOT_ALLOWED, "O365 calendar page required");
            }
            CalendarService.recordO365BridgeEvent("closeWindow", req.getPageUrl());
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("success", true);
            out.put("closeRequested", JcefBrowserLauncher.closeTrustedO365Window("o365_bridge_close"));
            return BrowserBridgeResponse.ok(req.getRequestId(), out);
        });
        // Answers with a fixed reply that reports the network as online; nothing is probed.
        registry.register("app.checkForNetwork", req -> {
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("ok", true);
            out.put("success", true);
            out.put("online", true);
            out.put("status", 1);
            out.put("netWork", "unknown");
            return BrowserBridgeResponse.ok(req.getRequestId(), out);
        });
        registry.register("device.getInfo", req -> BrowserBridgeResponse.ok(req.getRequestId(), deviceNativeService.getDeviceInfo()));
        registry.register("device.getId", req -> BrowserBridgeResponse.ok(req.getRequestId(), deviceNativeService.getDeviceId()));
        // The close action is looked up first through JcefBrowserLauncher and then through
        // FoxGptH5Panel for the calling browser; it is attached with afterReply so the reply
        // reaches the page before its container goes away.
        registry.register("window.close", req -> {
            if (!isTrustedPage(req.getPageUrl())) {
                return BrowserBridgeResponse.fail(req.getRequestId(), ERROR_ORIGIN_NOT_ALLOWED, "origin not allowed");
            }
            Runnable closeAction = JcefBrowserLauncher.prepareBrowserClose(req.getSourceBrowser());
            if (closeAction == null) {
                closeAction = FoxGptH5Panel.prepareBrowserClose(req.getSourceBrowser());
            }
            if (closeAction == null) {
                return BrowserBridgeResponse.fail(req.getRequestId(), ERROR_HANDLER_FAILED, "calling browser has no closable container");
            }
            return BrowserBridgeResponse.ok(req.getRequestId(), Map.of("success", true, "closeRequested", true))
                    .afterReply(closeAction);
        });
        // Only url is required; the trigger source string records request id, browser, host,
        // origin and page for the window service, with blank fields written as empty text.
        registry.register("window.openWebview", req -> {
            String url = getPayloadString(req.getPayload(), "url");
            if (StringUtils.isBlank(url)) {
                return BrowserBridgeResponse.fail(req.getRequestId(), ERROR_INVALID_PAYLOAD, "url required");
            }
            String triggerSource = String.format("bridge:%s requestId=%s browserId=%s hostId=%s origin=%s pageUrl=%s",
                    StringUtils.defaultIfBlank(req.getMethod(), "window.openWebview"),
                    StringUtils.defaultIfBlank(req.getRequestId(), ""),
                    StringUtils.defaultIfBlank(req.getBrowserId(), ""),
                    StringUtils.defaultIfBlank(req.getHostId(), ""),
                    StringUtils.defaultIfBlank(req.getOrigin(), ""),
                    StringUtils.defaultIfBlank(req.getPageUrl(), ""));
            return BrowserBridgeResponse.ok(req.getRequestId(), windowNativeService.openWebview(url, triggerSource));
        });
        // Targets come from urls (array or pipe-separated string) or, failing that, url; the start
        // index is chosen by pickImageIndex and is always within the list.
        registry.register("media.previewImage", req -> {
            List<String> urls = pickImageTargets(req.getPayload());
            if (urls.isEmpty()) {
                return BrowserBridgeResponse.fail(req.getRequestId(), ERROR_INVALID_PAYLOAD, "url/urls required");
            }
            int index = pickImageIndex(req.getPayload(), urls);
            return BrowserBridgeResponse.ok(req.getRequestId(), mediaPreviewNativeService.previewImages(urls, index));
        });
        registry.register("media.previewVideo", req -> {
            String url = getPayloadString(req.getPayload(), "url");
            if (StringUtils.isBlank(url)) {
                return BrowserBridgeResponse.fail(req.getRequestId(), ERROR_INVALID_PAYLOAD, "url required");
            }
            return BrowserBridgeResponse.ok(req.getRequestId(), mediaPreviewNativeService.previewVideo(url));
        });
        // The type key is optional and arrives as an empty string when absent.
        registry.register("document.openFile", req -> {
            String url = getPayloadString(req.getPayload(), "url");
            if (StringUtils.isBlank(url)) {
                return BrowserBridgeResponse.fail(req.getRequestId(), ERROR_INVALID_PAYLOAD, "url required");
            }
            String type = getPayloadString(req.getPayload(), "type");
            return BrowserBridgeResponse.ok(req.getRequestId(), mediaPreviewNativeService.previewDocument(url, type));
        });
        // maxCount defaults to 1 when missing or not a number; extensions may be a JSON array or
        // one string split on commas and pipes.
        registry.register("media.select", req -> {
            String type = getPayloadString(req.getPayload(), "type");
            int maxCount = getPayloadInt(req.getPayload(), "maxCount", 1);
            String accept = getPayloadString(req.getPayload(), "accept");
            List<String> extensions = getPayloadStringList(req.getPayload(), "extensions");
            return BrowserBridgeResponse.ok(req.getRequestId(), mediaSelectNativeService.chooseFiles(type, maxCount, accept, extensions));
        });
        // Six alias names all reach the same screenshot capture; the alias is passed through as
        // methodName so the service can tell callers apart.
        registerFoxGptScreenshotTempMethod("foxgpt.captureScreenshotTemp");
        registerFoxGptScreenshotTempMethod("foxgpt.captureScreenshot");
        registerFoxGptScreenshotTempMethod("foxgpt.screenshotMonitor");
        registerFoxGptScreenshotTempMethod("media.captureScreenshotTemp");
        registerFoxGptScreenshotTempMethod("screenshotMonitor");
        registerFoxGptScreenshotTempMethod("getScreenshotBase64");
        // Aliases passing null leave visibility entirely to the payload; those passing
        // Boolean.TRUE or Boolean.FALSE hand that value to setVisible as the fallback, and how it
        // combines with the payload is decided by the service.
        registerFoxGptFloatingButtonMethod("foxgpt.setFloatingButtonVisible", null);
        registerFoxGptFloatingButtonMethod("foxgpt.setButtonVisible", null);
        registerFoxGptFloatingButtonMethod("foxgpt.setButtonVisibility", null);
        registerFoxGptFloatingButtonMethod("foxgpt.setVisible", null);
        registerFoxGptFloatingButtonMethod("FoxGptIconOption-icon", null);
        registerFoxGptFloatingButtonMethod("FoxGPTIconOption-icon", null);
        registerFoxGptFloatingButtonMethod("FoxGptIconOption", null);
        registerFoxGptFloatingButtonMethod("FoxGPTIconOption", null);
        registerFoxGptFloatingButtonMethod("FoxGptIconOption-icon顯示", Boolean.TRUE);
        registerFoxGptFloatingButtonMethod("FoxGptIconOption-icon显示", Boolean.TRUE);
        registerFoxGptFloatingButtonMethod("FoxGPTIconOption-icon顯示", Boolean.TRUE);
        registerFoxGptFloatingButtonMethod("FoxGPTIconOption-icon显示", Boolean.TRUE);
        registerFoxGptFloatingButtonMethod("FoxGptIconOption顯示", Boolean.TRUE);
        registerFoxGptFloatingButtonMethod("FoxGptIconOption显示", Boolean.TRUE);
        registerFoxGptFloatingButtonMethod("FoxGptIconOption 顯示", Boolean.TRUE);
        registerFoxGptFloatingButtonMethod("FoxGptIconOption 显示", Boolean.TRUE);
        registerFoxGptFloatingButtonMethod("FoxGPTIconOption顯示", Boolean.TRUE);
        registerFoxGptFloatingButtonMethod("FoxGPTIconOption显示", Boolean.TRUE);
        registerFoxGptFloatingButtonMethod("FoxGPTIconOption 顯示", Boolean.TRUE);
        registerFoxGptFloatingButtonMethod("FoxGPTIconOption 显示", Boolean.TRUE);
        registerFoxGptFloatingButtonMethod("FoxGptIconOption-icon隱藏", Boolean.FALSE);
        registerFoxGptFloatingButtonMethod("FoxGptIconOption-icon隐藏", Boolean.FALSE);
        registerFoxGptFloatingButtonMethod("FoxGPTIconOption-icon隱藏", Boolean.FALSE);
        registerFoxGptFloatingButtonMethod("FoxGPTIconOption-icon隐藏", Boolean.FALSE);
        registerFoxGptFloatingButtonMethod("FoxGptIconOption隱藏", Boolean.FALSE);
        registerFoxGptFloatingButtonMethod("FoxGptIconOption隐藏", Boolean.FALSE);
        registerFoxGptFloatingButtonMethod("FoxGptIconOption 隱藏", Boolean.FALSE);
        registerFoxGptFloatingButtonMethod("FoxGptIconOption 隐藏", Boolean.FALSE);
        registerFoxGptFloatingButtonMethod("FoxGPTIconOption隱藏", Boolean.FALSE);
        registerFoxGptFloatingButtonMethod("FoxGPTIconOption隐藏", Boolean.FALSE);
        registerFoxGptFloatingButtonMethod("FoxGPTIconOption 隱藏", Boolean.FALSE);
        registerFoxGptFloatingButtonMethod("FoxGPTIconOption 隐藏", Boolean.FALSE);
        registerFoxGptFloatingButtonMethod("foxgpt.showFloatingButton", Boolean.TRUE);
        registerFoxGptFloatingButtonMethod("foxgpt.hideFloatingButton", Boolean.FALSE);
        registerFoxGptFloatingButtonMethod("foxgpt.show", Boolean.TRUE);
        registerFoxGptFloatingButtonMethod("foxgpt.hide", Boolean.FALSE);
        // Three aliases for the same consent update; the alias and page URL are passed through
        // with the payload.
        registerFoxGptPrivacyConsentMethod("foxgpt.updatePrivacyConsentRecord");
        registerFoxGptPrivacyConsentMethod("foxgpt.updatePrivacyConsent");
        registerFoxGptPrivacyConsentMethod("foxgpt.recordPrivacyConsent");
        // Opening the panel also passes the browser id, so the service knows which browser asked;
        // closing does not.
        registerFoxGptPanelOpenMethod("foxgpt.openPanel");
        registerFoxGptPanelCloseMethod("foxgpt.closePanel");
        // The config map from the watermark service is logged field by field and returned
        // unchanged as the reply data.
        registry.register("ui.watermark.set", req -> {
            Map<String, Object> watermarkConfig = watermarkNativeService.buildWatermarkConfig(req.getPayload());
            log.info("[JCEF_WATERMARK] requestId={} origin={} pageUrl={} payload={} show={} density={} withHorizontal={} angle={}",
                    req.getRequestId(),
                    req.getOrigin(),
                    req.getPageUrl(),
                    req.getPayload(),
                    watermarkConfig.get("show"),
                    watermarkConfig.get("density"),
                    watermarkConfig.get("withHorizontal"),
                    watermarkConfig.get("angle"));
            return BrowserBridgeResponse.ok(req.getRequestId(), watermarkConfig);
        });
        // Each coordinate and address is passed as trimmed text; missing keys become empty strings
        // and the map service decides what to show.
        registry.register("map.showLocation", req -> {
            String latitude = getPayloadString(req.getPayload(), "latitude");
            String longitude = getPayloadString(req.getPayload(), "longitude");
            String address = getPayloadString(req.getPayload(), "address");
            String url = getPayloadString(req.getPayload(), "url");
            return BrowserBridgeResponse.ok(req.getRequestId(), mapNativeService.showLocation(url, latitude, longitude, address));
        });
        registry.register("map.navigation", req -> {
            String fromLat = getPayloadString(req.getPayload(), "fromLatitude");
            String fromLng = getPayloadString(req.getPayload(), "fromLongitude");
            String toLat = getPayloadString(req.getPayload(), "toLatitude");
            String toLng = getPayloadString(req.getPayload(), "toLongitude");
            String fromAddress = getPayloadString(req.getPayload(), "fromAddress");
            String toAddress = getPayloadString(req.getPayload(), "toAddress");
            return BrowserBridgeResponse.ok(req.getRequestId(), mapNativeService.navigation(fromLat, fromLng, toLat, toLng, fromAddress, toAddress));
        });
        // Passes the page-supplied coordinates and address straight to the map service rather than
        // reading a position natively.
        registry.register("location.get", req -> {
            String latitude = getPayloadString(req.getPayload(), "latitude");
            String longitude = getPayloadString(req.getPayload(), "longitude");
            String address = getPayloadString(req.getPayload(), "address");
            return BrowserBridgeResponse.ok(req.getRequestId(), mapNativeService.getLocation(latitude, longitude, address));
        });
        // Exempt from the rate limit and checked against the attendance redirect policy instead of
        // the web-page whitelist; any payload that parseAttendanceLocationResult rejects yields
        // BRIDGE_INVALID_PAYLOAD, and an accepted result reaches the listener on the dispatch
        // thread.
        registry.register("attendance.locationResult", req -> {
            AttendanceLocationBridgeResult result = parseAttendanceLocationResult(req);
            if (result == null) {
                return BrowserBridgeResponse.fail(
                        req.getRequestId(),
                        ERROR_INVALID_PAYLOAD,
                        "attendance location payload invalid"
                );
            }
            attendanceLocationResultListener.onResult(result);
            return BrowserBridgeResponse.ok(req.getRequestId(), Map.of("accepted", Boolean.TRUE));
        });
    }

    /**
     * Accepts a payload only from a page the policy marks REQUIRE_LOCATION and with a non-blank
     * browser id. flowId must be 1 to 128 letters, digits, underscores or hyphens after trimming.
     * A success needs exactly flowId, status, latitude and longitude, so
     * {"flowId":"f-1","status":"success","latitude":25.0,"longitude":121.5} is accepted while
     * adding an accuracy key is rejected; a failure needs exactly flowId, status and errorCode,
     * with errorCode one of denied, unavailable, timeout or unknown. Any other status returns
     * null.
     */
    private static AttendanceLocationBridgeResult parseAttendanceLocationResult(BrowserBridgeRequest request) {
        if (request == null
                || StringUtils.isBlank(request.getBrowserId())
                || ATTENDANCE_REDIRECT_POLICY.evaluate(request.getPageUrl()).action()
                != AttendanceRedirectPolicy.Action.REQUIRE_LOCATION) {
            return null;
        }
        JsonObject payload = request.getPayload();
        String flowId = getPayloadString(payload, "flowId");
        String status = getPayloadString(payload, "status");
        if (StringUtils.isBlank(flowId) || !flowId.matches("[A-Za-z0-9_-]{1,128}")) {
            return null;
        }
        if ("success".equals(status)) {
            if (!Set.of("flowId", "status", "latitude", "longitude").equals(payload.keySet())) {
                return null;
            }
            Double latitude = getFiniteCoordinate(payload, "latitude", -90.0, 90.0);
            Double longitude = getFiniteCoordinate(payload, "longitude", -180.0, 180.0);
            if (latitude == null || longitude == null) {
                return null;
            }
            return AttendanceLocationBridgeResult.success(
                    request.getBrowserId(), request.getPageUrl(), flowId, latitude, longitude);
        }
        if ("failure".equals(status)) {
            if (!Set.of("flowId", "status", "errorCode").equals(payload.keySet())) {
                return null;
            }
            String errorCode = getPayloadString(payload, "errorCode");
            if (!Set.of("denied", "unavailable", "timeout", "unknown").contains(errorCode)) {
                return null;
            }
            return AttendanceLocationBridgeResult.failure(
                    request.getBrowserId(), request.getPageUrl(), flowId, errorCode);
        }
        return null;
    }

    /**
     * Only a JSON number is accepted: the string "25.0" is rejected, as is any value outside the
     * inclusive range, so 90.0 passes for latitude and 90.0001 does not. Any Gson failure also
     * yields null.
     */
    private static Double getFiniteCoordinate(JsonObject payload, String key, double minimum, double maximum) {
        try {
            JsonElement element = payload.get(key);
            if (element == null || !element.isJsonPrimitive()
                    || !element.getAsJsonPrimitive().isNumber()) {
                return null;
            }
            double value = element.getAsDouble();
            return Double.isFinite(value) && value >= minimum && value <= maximum
                    ? value : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Loads the JCEF router classes by name, so this class can load and run without JCEF on the
     * classpath. The query and cancel names are written to the config's public fields when they
     * exist. A null router or a LinkageError marks the router unavailable for all later installs;
     * any other failure inside create is rethrown to install(), which rolls back.
     */
    private Object createMessageRouter(String queryFunction, String cancelFunction) throws Exception {
        if (messageRouterUnavailable) {
            return null;
        }
        Class<?> routerClass = Class.forName("org.cef.browser.CefMessageRouter");
        Class<?> configClass = Class.forName("org.cef.browser.CefMessageRouter$CefMessageRouterConfig");
        Object config = configClass.getDeclaredConstructor().newInstance();
        setFieldIfPresent(config, "jsQueryFunction", queryFunction);
        setFieldIfPresent(config, "jsCancelFunction", cancelFunction);
        Method create = routerClass.getMethod("create", configClass);
        try {
            Object router = create.invoke(null, config);
            if (router == null) {
                messageRouterUnavailable = true;
                log.warn("[JCEF_BRIDGE] message router unavailable: create returned null query={}", queryFunction);
            }
            return router;
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            if (cause instanceof LinkageError) {
                messageRouterUnavailable = true;
                log.warn("[JCEF_BRIDGE] message router unavailable: native linkage failed query={} error={}",
                        queryFunction, cause.toString());
                return null;
            }
            throw ex;
        } catch (LinkageError ex) {
            messageRouterUnavailable = true;
            log.warn("[JCEF_BRIDGE] message router unavailable: native linkage failed query={} error={}",
                    queryFunction, ex.toString());
            return null;
        }
    }

    /**
     * Looks for addMessageRouter before creating anything native, so a client that cannot accept a
     * router never causes one to be created; router and handler are retained before being wired so
     * they stay reachable from Java for the client's lifetime.
     */
    private boolean installRouterPair(Object cefClient, String queryFunction, String cancelFunction) throws Exception {
        Method addMethod = findAddMessageRouterMethod(cefClient);
        if (addMethod == null) {
            log.debug("[JCEF_BRIDGE] router install skipped reason=client_missing_addMessageRouter clientClass={}",
                    cefClient.getClass().getName());
            return false;
        }
        Object router = createMessageRouter(queryFunction, cancelFunction);
        if (router == null) {
            return false;
        }
        Object handler = createRouterHandler();
        retainBridgeHandlerRef(router);
        retainBridgeHandlerRef(handler);
        addRouterHandler(router, handler);
        addMessageRouterToClient(cefClient, router, addMethod);
        log.info("[JCEF_BRIDGE] router installed query={} cancel={}", queryFunction, cancelFunction);
        return true;
    }

    /**
     * A dynamic proxy stands in for CefMessageRouterHandler. getNativeRef reports 0, onQuery is
     * routed to onQuery, cancels are ignored, and every other call, including equals, hashCode and
     * toString, gets the default value for its return type (false, 0 or null).
     */
    private Object createRouterHandler() throws Exception {
        Class<?> cefMessageRouterHandler = Class.forName("org.cef.handler.CefMessageRouterHandler");
        return Proxy.newProxyInstance(
                cefMessageRouterHandler.getClassLoader(),
                new Class<?>[]{cefMessageRouterHandler},
                (proxy, method, args) -> {
                    String name = method.getName();
                    if ("getNativeRef".equals(name)) {
                        return 0L;
                    }
                    if ("onQuery".equals(name)) {
                        return onQuery(args);
                    }
                    if ("onQueryCanceled".equals(name)) {
                        return null;
                    }
                    return getDefaultReturnValue(method.getReturnType());
                }
        );
    }

    /**
     * Returning true claims the query for this handler; fewer than six arguments returns false.
     * The browser, frame, request string and callback are read from positions 0, 1, 3 and 5 of the
     * CEF signature, and the page URL is taken from the frame, not from the request body.
     */
    private Boolean onQuery(Object[] args) {
        if (args == null || args.length < 6) return false;
        // onQuery(CefBrowser browser, CefFrame frame, long queryId, String request, boolean persistent, CefQueryCallback callback)
        Object browser = args[0];
        Object frame = args[1];
        String request = args[3] == null ? "" : String.valueOf(args[3]);
        Object callback = args[5];
        String pageUrl = getUrlFromFrame(frame);
        dispatchRequestAsync(request, pageUrl, callback, browser);
        return true;
    }

    /**
     * A null callback means no reply could be delivered, so nothing is dispatched. Otherwise
     * dispatchRequest runs on dispatchExecutor; if it throws, a BRIDGE_HANDLER_FAILED reply with
     * an empty request id is sent instead. The after-reply action runs only after sendCallback, so
     * a close triggered by window.close happens after the page gets its answer.
     */
    private void dispatchRequestAsync(String request, String pageUrl, Object callback, Object sourceBrowser) {
        if (callback == null) return;
        CompletableFuture.supplyAsync(() -> dispatchRequest(request, pageUrl, sourceBrowser), dispatchExecutor)
                .whenComplete((resp, ex) -> {
                    BrowserBridgeResponse finalResp = resp;
                    if (ex != null) {
                        finalResp = BrowserBridgeResponse.fail("", ERROR_HANDLER_FAILED, StringUtils.defaultString(ex.getMessage(), "failed"));
                    }
                    sendCallback(callback, finalResp);
                    if (finalResp != null) {
                        finalResp.runAfterReply();
                    }
                });
    }

    /**
     * Checks run in a fixed order and the first failure ends the call: byte size, JSON parse, rate
     * limit, object payload, method type, page eligibility, non-blank method, registry lookup.
     * Browser and host ids are filled in before the rate limit because the limit is counted per
     * browser id. Every path, accepted or rejected, writes one structured call log.
     */
    private BrowserBridgeResponse dispatchRequest(String request, String pageUrl, Object sourceBrowser) {
        long start = System.currentTimeMillis();
        BrowserBridgeRequest req = null;
        try {
            // Measured before parsing so oversized text is never handed to the JSON parser; the
            // byte length is computed again only for the log line.
            if (request != null && request.getBytes(StandardCharsets.UTF_8).length > MAX_REQUEST_BYTES) {
                BrowserBridgeResponse rejected = BrowserBridgeResponse.fail("", ERROR_INVALID_PAYLOAD, "request payload too large");
                log.warn("[JCEF_BRIDGE_REJECT] code={} reason=request payload too large pageUrl={} payloadBytes={}",
                        ERROR_INVALID_PAYLOAD, StringUtils.defaultString(pageUrl), request.getBytes(StandardCharsets.UTF_8).length);
                logStructuredCall(start, null, rejected);
                return rejected;
            }
            req = BrowserBridgeRequest.fromJson(request, MAX_REQUEST_BYTES);
            if (req == null) {
                BrowserBridgeResponse rejected = BrowserBridgeResponse.fail("", ERROR_INVALID_PAYLOAD, "invalid request json");
                log.warn("[JCEF_BRIDGE_REJECT] code={} reason=invalid request json pageUrl={} rawRequest={}",
                        ERROR_INVALID_PAYLOAD, StringUtils.defaultString(pageUrl), StringUtils.abbreviate(StringUtils.defaultString(request), 256));
                logStructuredCall(start, null, rejected);
                return rejected;
            }
            // Supplies a fallback id of the form req_<millis>_<absolute hash of the raw request>;
            // whether it replaces an id the page sent is decided by
            // BrowserBridgeRequest.ensureRequestId.
            req.ensureRequestId("req_" + System.currentTimeMillis() + "_" + Math.abs(request == null ? 0 : request.hashCode()));
            // Origin and page URL are set from the frame URL reported by CEF, so the checks below
            // judge the actual page rather than the origin and pageUrl fields inside the request
            // body.
            req.setOrigin(extractOrigin(pageUrl));
            req.setPageUrl(StringUtils.defaultString(pageUrl));
            req.setHostId(resolveHostId(sourceBrowser));
            req.setBrowserId(resolveBrowserId(sourceBrowser));
            req.setSourceBrowser(sourceBrowser);
            log.debug("[JCEF_BRIDGE] request requestId={} method={} hostId={} browserId={} origin={} pageUrl={}",
                    req.getRequestId(), req.getMethod(), req.getHostId(), req.getBrowserId(), req.getOrigin(), req.getPageUrl());
            // isRateLimited returns true while the browser is within its budget, so a request is
            // rejected here only when its method is not exempt and the budget is spent.
            if (!shouldBypassRateLimit(req.getMethod()) && !isRateLimited(req.getBrowserId())) {
                BrowserBridgeResponse rejected = BrowserBridgeResponse.fail(req.getRequestId(), ERROR_RATE_LIMITED, "rate limit exceeded");
                log.warn("[JCEF_BRIDGE_REJECT] requestId={} method={} code={} reason=rate limit exceeded browserId={}",
                        req.getRequestId(), req.getMethod(), ERROR_RATE_LIMITED, req.getBrowserId());
                logStructuredCall(start, req, rejected);
                return rejected;
            }
            // Runs after the rate check, so malformed requests still consume the browser's budget.
            if (!validatePayload(req, Set.of())) {
                BrowserBridgeResponse rejected = BrowserBridgeResponse.fail(req.getRequestId(), ERROR_INVALID_PAYLOAD, "payload must be object");
                log.warn("[JCEF_BRIDGE_REJECT] requestId={} method={} code={} reason=payload must be object",
                        req.getRequestId(), req.getMethod(), ERROR_INVALID_PAYLOAD);
                logStructuredCall(start, req, rejected);
                return rejected;
            }
            if (!req.isMethodTypeValid()) {
                BrowserBridgeResponse rejected = BrowserBridgeResponse.fail(req.getRequestId(), ERROR_INVALID_PAYLOAD, "method type invalid");
                log.warn("[JCEF_BRIDGE_REJECT] requestId={} method={} code={} reason=method type invalid",
                        req.getRequestId(), req.getMethod(), ERROR_INVALID_PAYLOAD);
                logStructuredCall(start, req, rejected);
                return rejected;
            }
            // For most methods this is the web-page whitelist; attendance.locationResult is judged
            // by the attendance redirect policy instead, see validateOrigin.
            if (!validateOrigin(req.getOrigin(), req.getPageUrl(), req.getMethod())) {
                BrowserBridgeResponse rejected = BrowserBridgeResponse.fail(req.getRequestId(), ERROR_ORIGIN_NOT_ALLOWED, "origin not allowed");
                log.warn("[JCEF_BRIDGE_REJECT] requestId={} method={} code={} reason=origin not allowed origin={} pageUrl={}",
                        req.getRequestId(), req.getMethod(), ERROR_ORIGIN_NOT_ALLOWED, req.getOrigin(), req.getPageUrl());
                logStructuredCall(start, req, rejected);
                return rejected;
            }
            String method = req.getMethod();
            if (StringUtils.isBlank(method)) {
                BrowserBridgeResponse rejected = BrowserBridgeResponse.fail(req.getRequestId(), ERROR_INVALID_PAYLOAD, "method required");
                log.warn("[JCEF_BRIDGE_REJECT] requestId={} code={} reason=method required",
                        req.getRequestId(), ERROR_INVALID_PAYLOAD);
                logStructuredCall(start, req, rejected);
                return rejected;
            }
            // Lookup is by the exact method string the page sent; aliases must be registered
            // individually to be found.
            BrowserBridgeMethodHandler handler = registry.find(method);
            if (handler == null) {
                BrowserBridgeResponse rejected = BrowserBridgeResponse.fail(req.getRequestId(), ERROR_METHOD_NOT_FOUND, "method not found");
                log.warn("[JCEF_BRIDGE_REJECT] requestId={} method={} code={} reason=method not found",
                        req.getRequestId(), method, ERROR_METHOD_NOT_FOUND);
                logStructuredCall(start, req, rejected);
                return rejected;
            }
            BrowserBridgeResponse response;
            try {
                log.debug("[JCEF_BRIDGE] invoke handler requestId={} method={}", req.getRequestId(), method);
                // A handler exception becomes a generic handler failed reply without the exception
                // text, whereas the outer catch below passes the exception message to the page.
                response = handler.handle(req);
            } catch (Exception ex) {
                log.warn("[JCEF_BRIDGE] handler failed requestId={} method={} error={}", req.getRequestId(), method, ex.toString());
                response = BrowserBridgeResponse.fail(req.getRequestId(), ERROR_HANDLER_FAILED, "handler failed");
            }
            logStructuredCall(start, req, response);
            return response;
        } catch (Exception ex) {
            BrowserBridgeResponse response = BrowserBridgeResponse.fail(req == null ? "" : req.getRequestId(), ERROR_HANDLER_FAILED, StringUtils.defaultString(ex.getMessage(), "failed"));
            logStructuredCall(start, req, response);
            return response;
        }
    }

    /**
     * Checks presence only: a required key holding JSON null still counts as present, and an empty
     * set of keys just checks that the payload is an object.
     */
    private boolean validatePayload(BrowserBridgeRequest req, Set<String> requiredKeys) {
        if (req == null || !req.isPayloadObject()) return false;
        JsonObject payload = req.getPayload();
        for (String key : requiredKeys) {
            if (!payload.has(key)) return false;
        }
        return true;
    }

    /**
     * The decision depends only on the page URL and method; the origin argument does not affect
     * the result.
     */
    private boolean validateOrigin(String origin, String pageUrl, String method) {
        if ("attendance.locationResult".equals(method)) {
            return ATTENDANCE_REDIRECT_POLICY.evaluate(pageUrl).action()
                    == AttendanceRedirectPolicy.Action.REQUIRE_LOCATION;
        }
        return BrowserBridgeWhitelistConfig.isEligibleWebPage(pageUrl);
    }

    /**
     * An empty id is returned for a null browser; otherwise the id comes from
     * JcefLoadTraceLogger.id.
     */
    private String resolveBrowserId(Object sourceBrowser) {
        if (sourceBrowser == null) return "";
        return JcefLoadTraceLogger.id(sourceBrowser);
    }

    /**
     * Returns unknown when no browser id can be resolved, so host lookups never receive a blank
     * key.
     */
    private String resolveHostId(Object sourceBrowser) {
        String browserId = resolveBrowserId(sourceBrowser);
        if (StringUtils.isBlank(browserId)) return "unknown";
        return JcefComponentRegistry.getInstance().resolveHostId(browserId);
    }

    /**
     * The method list is written out by hand and returned inside app.getContext; it is not derived
     * from the registry, so registering or removing a method does not change it.
     */
    private Map<String, Object> buildCapabilities() {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("bridgeVersion", BRIDGE_VERSION);
        out.put("methods", List.of(
                "bridge.ping",
                "bridge.reportStubInvocation",
                "app.getContext",
                "app.getCapabilities",
                "app.getCurrentUser",
                "app.getUserInfo",
                "app.getFriendsInfo",
                "app.showCalendar",
                "app.addCalendarEvent",
                "app.deleteCalendarEvent",
                "app.checkForNetwork",
                "app.cleanCache",
                "oa.refreshModule",
                "media.select",
                "foxgpt.setFloatingButtonVisible",
                "foxgpt.setButtonVisible",
                "foxgpt.setButtonVisibility",
                "foxgpt.setVisible",
                "FoxGptIconOption-icon",
                "FoxGPTIconOption-icon",
                "FoxGptIconOption",
                "FoxGPTIconOption",
                "FoxGptIconOption-icon顯示",
                "FoxGptIconOption-icon显示",
                "FoxGptIconOption-icon隱藏",
                "FoxGptIconOption-icon隐藏",
                "FoxGptIconOption顯示",
                "FoxGptIconOption显示",
                "FoxGptIconOption 顯示",
                "FoxGptIconOption 显示",
                "FoxGptIconOption隱藏",
                "FoxGptIconOption隐藏",
                "FoxGptIconOption 隱藏",
                "FoxGptIconOption 隐藏",
                "foxgpt.showFloatingButton",
                "foxgpt.hideFloatingButton",
                "foxgpt.show",
                "foxgpt.hide",
                "foxgpt.updatePrivacyConsentRecord",
                "foxgpt.updatePrivacyConsent",
                "foxgpt.recordPrivacyConsent",
                "foxgpt.openPanel",
                "foxgpt.closePanel",
                "foxgpt.captureScreenshotTemp",
                "foxgpt.captureScreenshot",
                "foxgpt.screenshotMonitor",
                "media.captureScreenshotTemp",
                "screenshotMonitor",
                "getScreenshotBase64",
                "ui.watermark.set",
                "map.showLocation",
                "map.navigation",
                "location.get"
        ));
        return out;
    }

    /**
     * Each alias gets its own handler that captures methodName, and the capture request carries
     * the resolved browser id, host id and page URL so the service can find the calling browser.
     */
    private void registerFoxGptScreenshotTempMethod(String methodName) {
        registry.register(methodName, req -> {
            log.info(
                    "[FOXGPT_SCREENSHOT_TEMP] bridge request method={} requestId={} browserId={} hostId={} pageUrl={}",
                    methodName,
                    req.getRequestId(),
                    req.getBrowserId(),
                    req.getHostId(),
                    req.getPageUrl()
            );
            Map<String, Object> shot = foxGptScreenshotTempNativeService.captureBrowserScreenshot(
                    req.getBrowserId(),
                    req.getHostId(),
                    req.getPageUrl(),
                    methodName,
                    req.getPayload()
            );
            return BrowserBridgeResponse.ok(req.getRequestId(), shot);
        });
    }

    /**
     * The lambda captures both the alias and its fallback, so every alias registered here behaves
     * independently even though they call the same service method.
     */
    private void registerFoxGptFloatingButtonMethod(String methodName, Boolean fallbackVisible) {
        registry.register(methodName, req -> BrowserBridgeResponse.ok(
                req.getRequestId(),
                foxGptFloatingButtonNativeService.setVisible(req.getPayload(), fallbackVisible, methodName, req.getPageUrl())
        ));
    }

    private void registerFoxGptPrivacyConsentMethod(String methodName) {
        registry.register(methodName, req -> BrowserBridgeResponse.ok(
                req.getRequestId(),
                foxGptPrivacyConsentNativeService.updateRecord(req.getPayload(), methodName, req.getPageUrl())
        ));
    }

    private void registerFoxGptPanelOpenMethod(String methodName) {
        registry.register(methodName, req -> BrowserBridgeResponse.ok(
                req.getRequestId(),
                foxGptPanelNativeService.openPanel(req.getPayload(), methodName, req.getPageUrl(), req.getBrowserId())
        ));
    }

    private void registerFoxGptPanelCloseMethod(String methodName) {
        registry.register(methodName, req -> BrowserBridgeResponse.ok(
                req.getRequestId(),
                foxGptPanelNativeService.closePanel(req.getPayload(), methodName, req.getPageUrl())
        ));
    }

    /**
     * Deletes everything below the runtime cache directory but keeps the directory itself. Paths
     * are sorted in reverse so children are removed before their parents, for example
     * cache/a/b.txt before cache/a. A locked file counts once as failed and its now non-empty
     * parent usually counts again, so one locked file can give failedEntries of 2. When the
     * runtime has no cache path the result has skipped true and reason runtime_not_initialized.
     */
    private Map<String, Object> clearJcefDiskCache() {
        Map<String, Object> out = new LinkedHashMap<>();
        AtomicLong deleted = new AtomicLong(0L);
        AtomicLong failed = new AtomicLong(0L);
        String cachePathText = "";
        boolean skipped = false;
        try {
            JcefRuntimeManager.CefRuntimeConfig cfg = JcefRuntimeManager.getInstance().getRuntimeConfig();
            Path cachePath = cfg == null ? null : cfg.cachePath();
            if (cachePath == null) {
                skipped = true;
                out.put("reason", "runtime_not_initialized");
            } else {
                Path root = cachePath.toAbsolutePath().normalize();
                cachePathText = root.toString();
                // Created first so that a missing cache directory yields zero deletions instead of
                // Files.walk failing on a non-existent root.
                Files.createDirectories(root);
                try (Stream<Path> st = Files.walk(root)) {
                    List<Path> paths = st
                            .filter(p -> !p.equals(root))
                            .sorted(Comparator.reverseOrder())
                            .toList();
                    for (Path p : paths) {
                        try {
                            // deleteIfExists returning false, meaning the entry vanished
                            // meanwhile, counts neither as deleted nor as failed.
                            if (Files.deleteIfExists(p)) {
                                deleted.incrementAndGet();
                            }
                        } catch (Exception ex) {
                            failed.incrementAndGet();
                            log.warn("[JCEF_BRIDGE] clean cache delete failed path={} error={}", p, ex.toString());
                        }
                    }
                }
                // Re-created after the walk in case the root was removed while its contents were
                // being deleted.
                Files.createDirectories(root);
            }
        } catch (Exception ex) {
            failed.incrementAndGet();
            log.warn("[JCEF_BRIDGE] clean cache failed error={}", ex.toString(), ex);
        }
        out.put("cachePath", cachePathText);
        out.put("deletedEntries", deleted.get());
        out.put("failedEntries", failed.get());
        out.put("skipped", skipped);
        return out;
    }

    /**
     * Returns true when the request is allowed. The per-key state is locked while it is read and
     * updated, so concurrent requests from one browser are counted one at a time. After a reset
     * the count is 1; requests then count 2 to 20 and pass, and the 21st inside the same 1000 ms
     * is refused.
     */
    private boolean isRateLimited(String browserId) {
        String key = StringUtils.defaultIfBlank(browserId, "unknown");
        long now = System.currentTimeMillis();
        RequestWindowState state = requestWindowStates.computeIfAbsent(key, k -> new RequestWindowState(now));
        synchronized (state) {
            // The first request at least 1000 ms after windowStart opens a new window starting at
            // that request's time, not at the old start plus 1000.
            if (now - state.windowStart >= RATE_LIMIT_WINDOW_MS) {
                state.windowStart = now;
                state.requestCount.set(1);
                return true;
            }
            int count = state.requestCount.incrementAndGet();
            return count <= RATE_LIMIT_MAX_REQUESTS;
        }
    }

    /**
     * Package-private hook exposing the bypass rule to tests in this package.
     */
    static boolean shouldBypassRateLimitForTest(String method) {
        return shouldBypassRateLimit(method);
    }

    private static boolean shouldBypassRateLimit(String method) {
        return RATE_LIMIT_BYPASS_METHODS.contains(StringUtils.defaultString(method));
    }

    /**
     * Writes one info line per request with sanitized URL and payload key names, never payload
     * values, and a second warn line when the reply failed or is missing; a null request logs
     * empty ids.
     */
    private void logStructuredCall(
            long startTime,
            BrowserBridgeRequest req,
            BrowserBridgeResponse resp
    ) {
        long endTime = System.currentTimeMillis();
        // Clamped at zero so a backwards clock adjustment during the call cannot log a negative
        // latency.
        long latencyMs = Math.max(0L, endTime - startTime);
        String requestId = req == null ? "" : req.getRequestId();
        String method = req == null ? "" : req.getMethod();
        String pageUrl = req == null ? "" : req.getPageUrl();
        String origin = req == null ? "" : req.getOrigin();
        String hostId = req == null ? "" : req.getHostId();
        String browserId = req == null ? "" : req.getBrowserId();
        String payloadKeys = safePayloadKeys(req);
        boolean success = resp != null && resp.isSuccess();
        // A null response is logged with BRIDGE_HANDLER_FAILED as its code.
        String code = resp == null ? ERROR_HANDLER_FAILED : resp.getCode();
        log.info(
                "[JCEF_BRIDGE_CALL] requestId={} method={} origin={} pageUrl={} hostId={} browserId={} payloadKeys={} start={} end={} latency={} success={} code={}",
                requestId,
                method,
                origin,
                safeUrlForBridgeLog(pageUrl),
                hostId,
                browserId,
                payloadKeys,
                startTime,
                endTime,
                latencyMs,
                success,
                code
        );
        if (resp == null || !resp.isSuccess()) {
            log.warn(
                    "[JCEF_BRIDGE_CALL_FAIL] requestId={} code={} message={}",
                    requestId,
                    code,
                    resp == null ? "null response" : StringUtils.defaultString(resp.getMessage(), "unknown error")
            );
        }
    }

    /**
     * Logs key names only, sorted and capped at twelve: a payload with 15 keys logs its first 12
     * names in sorted order followed by ,... while an empty payload or a null request logs [].
     */
    private static String safePayloadKeys(BrowserBridgeRequest req) {
        if (req == null || req.getPayload().isEmpty()) {
            return "[]";
        }
        List<String> keys = req.getPayload().keySet().stream().sorted().limit(12).toList();
        String suffix = req.getPayload().size() > keys.size() ? ",..." : "";
        return "[" + String.join(",", keys) + suffix + "]";
    }

    private static String safeUrlForBridgeLog(String rawUrl) {
        String value = StringUtils.trimToEmpty(rawUrl);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.startsWith("data:")) {
            return "data:...";
        }
        if (lower.startsWith("file:")) {
            return "file:...";
        }
        try {
            URI uri = new URI(value);
            String scheme = StringUtils.defaultString(uri.getScheme());
            String host = StringUtils.defaultString(uri.getHost());
            String path = StringUtils.defaultString(uri.getRawPath());
            String query = StringUtils.isBlank(uri.getRawQuery()) ? "" : "?...";
            String fragment = StringUtils.isBlank(uri.getRawFragment()) ? "" : "#...";
            if (StringUtils.isNotBlank(scheme) && StringUtils.isNotBlank(host)) {
                return StringUtils.abbreviate(scheme + "://" + host + path + query + fragment, 220);
            }
        } catch (Exception ignore) {
            // fall through to lightweight sanitization
        }
        int queryIdx = value.indexOf('?');
        String sanitized = queryIdx >= 0 ? value.substring(0, queryIdx) + "?..." : value;
        return StringUtils.abbreviate(sanitized, 220);
    }

    /**
     * Called on a dispatch thread once an attendance location payload has passed every check;
     * implementations that touch Swing must switch threads themselves.
     */
    @FunctionalInterface
    public interface AttendanceLocationResultListener {
        void onResult(AttendanceLocationBridgeResult result);
    }

    /**
     * windowStart is read and written only while holding the state's own lock; requestCount is
     * atomic but is also changed only inside that lock.
     */
    private static final class RequestWindowState {
        private long windowStart;
        private final AtomicInteger requestCount;

        private RequestWindowState(long windowStart) {
            this.windowStart = windowStart;
            this.requestCount = new AtomicInteger(1);
        }
    }

    /**
     * Takes the first public one-argument method named addMessageRouter; getMethods has no fixed
     * order, so with several such overloads the one chosen is not predictable.
     */
    private Method findAddMessageRouterMethod(Object cefClientImpl) {
        for (Method m : cefClientImpl.getClass().getMethods()) {
            if (!"addMessageRouter".equals(m.getName()) || m.getParameterTypes().length != 1) continue;
            return m;
        }
        return null;
    }

    /**
     * The method is invoked on the client with the router as its only argument; any exception
     * reaches install(), which rolls back the client key.
     */
    private void addMessageRouterToClient(Object client, Object router, Method addMethod) throws Exception {
        if (addMethod == null) throw new IllegalStateException("addMessageRouter not found");
        addMethod.setAccessible(true);
        addMethod.invoke(client, router);
    }

    /**
     * Uses whichever addHandler overload it meets first; for the two-argument form it passes true,
     * which in JCEF's addHandler(handler, first) places this handler ahead of others. Throws when
     * the router has neither form.
     */
    private void addRouterHandler(Object router, Object handler) throws Exception {
        for (Method m : router.getClass().getMethods()) {
            if (!"addHandler".equals(m.getName())) continue;
            if (m.getParameterTypes().length == 2) {
                m.setAccessible(true);
                m.invoke(router, handler, true);
                return;
            }
            if (m.getParameterTypes().length == 1) {
                m.setAccessible(true);
                m.invoke(router, handler);
                return;
            }
        }
        throw new IllegalStateException("addHandler not found");
    }

    /**
     * Only onLoadStart, onLoadingStateChange and onLoadEnd do work; every other load callback gets
     * its return type's default. The proxy is retained before registration, and a client without a
     * one-argument addLoadHandler makes install() fail and roll back.
     */
    private void attachLoadHandler(Object client) throws Exception {
        Class<?> cefLoadHandler = Class.forName("org.cef.handler.CefLoadHandler");
        Object loadHandler = Proxy.newProxyInstance(
                cefLoadHandler.getClassLoader(),
                new Class<?>[]{cefLoadHandler},
                (proxy, method, args) -> {
                    if ("onLoadStart".equals(method.getName())) {
                        onLoadStart(args);
                    } else if ("onLoadingStateChange".equals(method.getName())) {
                        onLoadingStateChange(args);
                    } else if ("onLoadEnd".equals(method.getName())) {
                        onLoadEnd(args);
                    }
                    return getDefaultReturnValue(method.getReturnType());
                }
        );
        retainBridgeHandlerRef(loadHandler);
        for (Method m : client.getClass().getMethods()) {
            if (!"addLoadHandler".equals(m.getName()) || m.getParameterTypes().length != 1) continue;
            m.setAccessible(true);
            m.invoke(client, loadHandler);
            return;
        }
        throw new IllegalStateException("addLoadHandler not found");
    }

    /**
     * Only onAddressChange is acted on; other display callbacks return the default for their type,
     * which for boolean callbacks is false.
     */
    private void attachDisplayHandler(Object client) throws Exception {
        Class<?> cefDisplayHandler = Class.forName("org.cef.handler.CefDisplayHandler");
        Object displayHandler = Proxy.newProxyInstance(
                cefDisplayHandler.getClassLoader(),
                new Class<?>[]{cefDisplayHandler},
                (proxy, method, args) -> {
                    if ("onAddressChange".equals(method.getName())) {
                        onAddressChange(args);
                    }
                    return getDefaultReturnValue(method.getReturnType());
                }
        );
        retainBridgeHandlerRef(displayHandler);
        for (Method m : client.getClass().getMethods()) {
            if (!"addDisplayHandler".equals(m.getName()) || m.getParameterTypes().length != 1) continue;
            m.setAccessible(true);
            m.invoke(client, displayHandler);
            return;
        }
        throw new IllegalStateException("addDisplayHandler not found");
    }

    /**
     * Null is ignored so callers can pass the result of a reflective create without checking it.
     */
    private void retainBridgeHandlerRef(Object ref) {
        if (ref == null) {
            return;
        }
        synchronized (retainedBridgeHandlerRefs) {
            retainedBridgeHandlerRefs.add(ref);
        }
    }

    /**
     * Main-frame loads only. The early stub is injected here so page scripts that call the bridge
     * or the compat globals before the load completes find placeholders instead of undefined
     * names; pages that fail the whitelist get nothing.
     */
    private void onLoadStart(Object[] args) {
        if (args == null || args.length < 2) return;
        Object browser = args[0];
        Object frame = args[1];
        if (!isMainFrame(frame)) return;
        String frameUrl = getUrlFromFrame(frame);
        String browserUrl = getUrlFromBrowser(browser);
        // The frame URL is preferred because the browser URL can still show the previous page at
        // load start; the browser URL is used only when the frame reports none.
        String pageUrl = StringUtils.defaultIfBlank(frameUrl, browserUrl);
        boolean trusted = isTrustedPage(pageUrl);
        log.info("[JCEF_BRIDGE_EARLY] phase=loadStart trusted={} frameUrl={} browserUrl={} pageUrl={}",
                trusted, frameUrl, browserUrl, pageUrl);
        if (!trusted) {
            return;
        }
        executeJavaScript(browser, buildEarlyBridgeStubScript(), pageUrl);
    }

    /**
     * Acts only when loading stops, that is when the second argument is Boolean false. The full
     * bridge script is injected again then; its bridge part returns early if a bridge with a
     * version marker exists, while the geolocation, OA and compat parts run again.
     */
    private void onLoadingStateChange(Object[] args) {
        if (args == null || args.length < 2) return;
        Object browser = args[0];
        boolean isLoading = false;
        try {
            Object loading = args[1];
            isLoading = loading instanceof Boolean && (Boolean) loading;
        } catch (Exception ignore) {
            isLoading = false;
        }
        if (isLoading) {
            return;
        }
        String pageUrl = getUrlFromBrowser(browser);
        if (StringUtils.isBlank(pageUrl)) {
            return;
        }
        boolean trusted = isTrustedPage(pageUrl);
        log.info("[JCEF_BRIDGE_REINJECT] phase=loadingStateIdle trusted={} pageUrl={} origin={}",
                trusted, pageUrl, extractOrigin(pageUrl));
        if (!trusted) {
            return;
        }
        executeJavaScript(browser, buildBridgeScript(), pageUrl);
    }

    /**
     * Reinstalls the early stub when the main frame's address changes, which covers in-page
     * navigations that may not fire a full load; the new address is taken from the third argument,
     * falling back to the browser URL.
     */
    private void onAddressChange(Object[] args) {
        if (args == null || args.length < 3) return;
        Object browser = args[0];
        Object frame = args[1];
        if (!isMainFrame(frame)) return;
        String addressUrl = StringUtils.defaultString(args[2] == null ? "" : String.valueOf(args[2]));
        String browserUrl = getUrlFromBrowser(browser);
        String pageUrl = StringUtils.defaultIfBlank(addressUrl, browserUrl);
        boolean trusted = isTrustedPage(pageUrl);
        log.info("[JCEF_BRIDGE_REINJECT] phase=addressChange trusted={} pageUrl={} browserUrl={}",
                trusted, pageUrl, browserUrl);
        if (!trusted) {
            return;
        }
        executeJavaScript(browser, buildEarlyBridgeStubScript(), pageUrl);
    }

    /**
     * Injects the full bridge at main-frame load end; the stub installed at load start has no
     * version marker, so the full bridge replaces it here.
     */
    private void onLoadEnd(Object[] args) {
        if (args == null || args.length < 2) return;
        Object browser = args[0];
        Object frame = args[1];
        if (!isMainFrame(frame)) return;
        String frameUrl = getUrlFromFrame(frame);
        String browserUrl = getUrlFromBrowser(browser);
        String pageUrl = StringUtils.defaultIfBlank(frameUrl, browserUrl);
        boolean trusted = isTrustedPage(pageUrl);
        if (!trusted) {
            log.info("[JCEF_BRIDGE_INJECT_SKIP] reason=non-web-page pageUrl={} origin={}",
                    pageUrl, extractOrigin(pageUrl));
            return;
        }
        log.info("[JCEF_BRIDGE_INJECT] reason=trusted pageUrl={} origin={} frameUrl={} browserUrl={}",
                pageUrl, extractOrigin(pageUrl), frameUrl, browserUrl);
        executeJavaScript(browser, buildBridgeScript(), pageUrl);
    }

    /**
     * Failure to find or attach the dialog handler is logged at debug and never stops install().
     * onBeforeUnloadDialog is always continued with true, so a page's leave-page prompt never
     * blocks closing or navigating.
     */
    private void attachJsDialogHandler(Object client) {
        try {
            Class<?> cefJsDialogHandler = Class.forName("org.cef.handler.CefJSDialogHandler");
            Object handler = Proxy.newProxyInstance(
                    cefJsDialogHandler.getClassLoader(),
                    new Class<?>[]{cefJsDialogHandler},
                    (proxy, method, args) -> {
                        if ("onJSDialog".equals(method.getName())) {
                            return onJsDialog(args);
                        }
                        if ("onBeforeUnloadDialog".equals(method.getName())) {
                            continueJsDialog(args != null && args.length >= 4 ? args[3] : null, true, "");
                            return true;
                        }
                        return getDefaultReturnValue(method.getReturnType());
                    }
            );
            for (Method m : client.getClass().getMethods()) {
                if (!"addJSDialogHandler".equals(m.getName()) || m.getParameterTypes().length != 1) continue;
                m.setAccessible(true);
                m.invoke(client, handler);
                log.info("[JCEF_BRIDGE] jsDialog handler attached");
                return;
            }
        } catch (Throwable ex) {
            log.debug("[JCEF_BRIDGE] jsDialog handler attach skipped: {}", ex.toString());
        }
    }

    /**
     * Returning true tells CEF the dialog is handled here, and the callback is always continued
     * with success and the default prompt text; a confirm therefore always reads as accepted and a
     * prompt returns its default value. CSP unsafe-eval messages are continued without being
     * shown; all others are shown in a message box first. Fewer than six arguments are also
     * reported as handled.
     */
    private boolean onJsDialog(Object[] args) {
        if (args == null || args.length < 6) {
            return true;
        }
        String originUrl = StringUtils.defaultString(args[1] == null ? "" : String.valueOf(args[1]));
        String messageText = StringUtils.defaultString(args[3] == null ? "" : String.valueOf(args[3]));
        String defaultPromptText = StringUtils.defaultString(args[4] == null ? "" : String.valueOf(args[4]));
        String displayMessage = StringUtils.defaultIfBlank(messageText, defaultPromptText);
        if (shouldSuppressCspUnsafeEvalDialog(displayMessage)) {
            log.info("[JCEF_JS_DIALOG] suppressed csp unsafe-eval dialog originUrl={} message={}",
                    originUrl, StringUtils.abbreviate(displayMessage, 280));
            continueJsDialogLater(args[5], defaultPromptText);
            return true;
        }
        log.warn("[JCEF_JS_DIALOG] originUrl={} message={} defaultPrompt={}",
                originUrl,
                StringUtils.abbreviate(messageText, 280),
                StringUtils.abbreviate(defaultPromptText, 120));
        showJsDialogMessageThenContinue(args[5], messageText, defaultPromptText);
        return true;
    }

    /**
     * All three phrases must appear, compared in lower case, so only the browser's standard CSP
     * eval refusal is hidden; any other alert text is still shown.
     */
    static boolean shouldSuppressCspUnsafeEvalDialog(String messageText) {
        String lower = StringUtils.defaultString(messageText).toLowerCase(Locale.ROOT);
        return lower.contains("refused to evaluate a string as javascript")
                && lower.contains("unsafe-eval")
                && lower.contains("content security policy");
    }

    /**
     * The continue call is posted to the Swing event thread, so it runs after onJsDialog has
     * returned to CEF.
     */
    private void continueJsDialogLater(Object callback, String defaultPromptText) {
        SwingUtilities.invokeLater(() -> continueJsDialog(callback, true, defaultPromptText));
    }

    /**
     * A blank message or a headless JVM skips the message box and continues at once. Otherwise the
     * modal box is shown on the event thread, posted there if needed so the CEF thread is not
     * blocked, and the callback continues in finally so the page resumes even if showing the box
     * fails.
     */
    private void showJsDialogMessageThenContinue(Object callback, String messageText, String defaultPromptText) {
        String displayMessage = StringUtils.defaultIfBlank(messageText, defaultPromptText);
        if (StringUtils.isBlank(displayMessage) || isHeadlessAwt()) {
            continueJsDialog(callback, true, defaultPromptText);
            return;
        }
        Runnable show = () -> {
            try {
                Window owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
                JOptionPane.showMessageDialog(
                        owner,
                        displayMessage,
                        resolveJsDialogTitle(),
                        JOptionPane.INFORMATION_MESSAGE
                );
            } catch (Throwable ex) {
                log.debug("[JCEF_JS_DIALOG] show dialog failed: {}", ex.toString());
            } finally {
                continueJsDialog(callback, true, defaultPromptText);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            SwingUtilities.invokeLater(show);
        }
    }

    /**
     * Either the java.awt.headless property or the AWT environment reporting headless is enough.
     */
    private boolean isHeadlessAwt() {
        return Boolean.parseBoolean(System.getProperty("java.awt.headless"))
                || GraphicsEnvironment.isHeadless();
    }

    /**
     * Falls back to a fixed title when the i18n lookup fails or returns blank.
     */
    private String resolveJsDialogTitle() {
        try {
            return StringUtils.defaultIfBlank(BelieveManager.getI18nUtil().get("jcef.dialog.title"), "Believe");
        } catch (Throwable ignored) {
            return "Believe";
        }
    }

    /**
     * Invokes the callback's Continue(boolean, String) reflectively; a null input text is sent as
     * empty, and any failure is only logged at debug.
     */
    private void continueJsDialog(Object callback, boolean ok, String userInput) {
        if (callback == null) {
            return;
        }
        try {
            Method continueMethod = callback.getClass().getMethod("Continue", boolean.class, String.class);
            continueMethod.setAccessible(true);
            continueMethod.invoke(callback, ok, StringUtils.defaultString(userInput));
        } catch (Throwable ex) {
            log.debug("[JCEF_JS_DIALOG] callback continue failed: {}", ex.toString());
        }
    }

    /**
     * A null response is replaced by a BRIDGE_HANDLER_FAILED reply. If delivering the JSON to
     * success or onSuccess fails for any reason, including the method not existing, failure or
     * onFailure is tried with code -1 and the response message; if that also fails nothing more is
     * done.
     */
    private void sendCallback(Object callback, BrowserBridgeResponse response) {
        if (callback == null) return;
        BrowserBridgeResponse safeResp = response == null
                ? BrowserBridgeResponse.fail("", ERROR_HANDLER_FAILED, "no response")
                : response;
        try {
            String method = invokeCallback(callback, List.of(TRIGGER_SUCCESS, TRIGGER_ON_SUCCESS), String.class, safeResp.toJson());
            log.debug(
                    "[JCEF_BRIDGE_CALLBACK] type={} method={} code={} requestId={} payload={}",
                    TRIGGER_SUCCESS,
                    method,
                    StringUtils.defaultString(safeResp.getCode()),
                    StringUtils.defaultString(safeResp.getRequestId()),
                    StringUtils.abbreviate(safeResp.toJson(), 360)
            );
        } catch (Throwable ex) {
            log.warn("[JCEF_BRIDGE] callback success failed error={}", ex.toString());
            try {
                String method = invokeCallback(
                        callback,
                        List.of(TRIGGER_FAILURE, TRIGGER_ON_FAILURE),
                        Integer.TYPE,
                        String.class,
                        -1,
                        StringUtils.defaultString(safeResp.getMessage(), "callback failed")
                );
                log.warn(
                        "[JCEF_BRIDGE_CALLBACK] type={} method={} requestId={} message={}",
                        TRIGGER_FAILURE,
                        method,
                        StringUtils.defaultString(safeResp.getRequestId()),
                        StringUtils.defaultString(safeResp.getMessage(), "callback failed")
                );
            } catch (Throwable ignore2) {
                // ignore
            }
        }
    }

    /**
     * One-argument form used for the success callbacks.
     */
    private String invokeCallback(
            Object callback,
            List<String> methodNames,
            Class<?> argType,
            Object argValue
    ) throws Exception {
        return invokeCallbackBySignature(callback, methodNames, new Class<?>[]{argType}, new Object[]{argValue});
    }

    /**
     * Two-argument form used for the failure callbacks, whose first parameter is the primitive int
     * type.
     */
    private String invokeCallback(
            Object callback,
            List<String> methodNames,
            Class<?> argType1,
            Class<?> argType2,
            Object argValue1,
            Object argValue2
    ) throws Exception {
        return invokeCallbackBySignature(callback, methodNames, new Class<?>[]{argType1, argType2}, new Object[]{argValue1, argValue2});
    }

    /**
     * Tries each name in order and returns the first that invokes without throwing; a name is also
     * skipped when it exists but its invocation throws, so the next name is still tried. The last
     * Exception is rethrown; if the last failure was an Error, an IllegalStateException is thrown
     * instead.
     */
    private String invokeCallbackBySignature(
            Object callback,
            List<String> methodNames,
            Class<?>[] parameterTypes,
            Object[] args
    ) throws Exception {
        Throwable last = null;
        for (String name : methodNames) {
            try {
                Method m = callback.getClass().getMethod(name, parameterTypes);
                m.setAccessible(true);
                m.invoke(callback, args);
                return name;
            } catch (Throwable ex) {
                last = ex;
            }
        }
        if (last instanceof Exception) {
            throw (Exception) last;
        }
        throw new IllegalStateException("callback invoke failed");
    }

    private void executeJavaScript(Object browser, String script, String url) {
        if (browser == null || StringUtils.isBlank(script)) return;
        runOnEdtSync(() -> {
            try {
                Method m = browser.getClass().getMethod("executeJavaScript", String.class, String.class, int.class);
                m.setAccessible(true);
                m.invoke(browser, script, StringUtils.defaultString(url), 0);
            } catch (Exception ex) {
                log.warn("[JCEF_BRIDGE] executeJavaScript failed url={}", url, ex);
            }
        });
    }

    /**
     * Runs inline when already on the event thread; otherwise posts the action and waits up to
     * 1500 ms. After a timeout the caller moves on but the posted action still runs later, so a
     * script can be injected after this method has returned.
     */
    private void runOnEdtSync(Runnable action) {
        if (action == null) return;
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
            return;
        }
        try {
            CompletableFuture<Void> f = new CompletableFuture<>();
            SwingUtilities.invokeLater(() -> {
                try {
                    action.run();
                    f.complete(null);
                } catch (Throwable ex) {
                    f.completeExceptionally(ex);
                }
            });
            f.get(1500, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            log.warn("[JCEF_BRIDGE] EDT dispatch timeout/failure: {}", ex.toString());
        }
    }

    /**
     * Concatenates the geolocation guard, the bridge object, OA globals, the dark-mode style and,
     * if loaded, the compat SDK, in that order; because the bridge comes before the SDK,
     * window.BelieveNativeBridge already exists when the SDK runs.
     */
    private String buildBridgeScript() {
        String bridgeVersion = escapeJs(BRIDGE_VERSION);
        String queryFunction = escapeJs(QUERY_FUNCTION);
        String legacyQueryFunction = escapeJs(LEGACY_QUERY_FUNCTION);
        String oaGlobalScript = buildOaGlobalInjectScript();
        String darkSurfaceScript = buildDarkSurfaceInjectScript();
        // invoke() builds a request with id req_<ms>_<sequence>, sends it through the preferred
        // query function, resolves with res.data when success is true and otherwise rejects with
        // the whole parsed response; unparsable JSON rejects with BAD_RESPONSE and a missing query
        // function with BRIDGE_UNAVAILABLE. The IIFE exits early when a bridge with a version
        // marker is already installed.
        String compat = "(function(window){\n" +
                "  if (window.BelieveNativeBridge && window.BelieveNativeBridge.__desktopBridgeVersion) {\n" +
                "    return;\n" +
                "  }\n" +
                "  var BRIDGE_VERSION = '" + bridgeVersion + "';\n" +
                "  var QUERY_FUNCTION = '" + queryFunction + "';\n" +
                "  var LEGACY_QUERY_FUNCTION = '" + legacyQueryFunction + "';\n" +
                "  function now(){\n" +
                "    return Date.now();\n" +
                "  }\n" +
                "  function nextRequestId(){\n" +
                "    window.__believeNativeBridgeSeq = (window.__believeNativeBridgeSeq || 0) + 1;\n" +
                "    return 'req_' + now() + '_' + window.__believeNativeBridgeSeq;\n" +
                "  }\n" +
                "  function safeOrigin(){\n" +
                "    try {\n" +
                "      return String((window.location && window.location.origin) || '');\n" +
                "    } catch (e) {\n" +
                "      return '';\n" +
                "    }\n" +
                "  }\n" +
                "  function safePageUrl(){\n" +
                "    try {\n" +
                "      return String((window.location && window.location.href) || '');\n" +
                "    } catch (e) {\n" +
                "      return '';\n" +
                "    }\n" +
                "  }\n" +
                "  function isAvailable(){\n" +
                "    return typeof window[QUERY_FUNCTION] === 'function' || typeof window[LEGACY_QUERY_FUNCTION] === 'function';\n" +
                "  }\n" +
                "  function pickQueryFunction(){\n" +
                "    if (typeof window[QUERY_FUNCTION] === 'function') {\n" +
                "      return QUERY_FUNCTION;\n" +
                "    }\n" +
                "    if (typeof window[LEGACY_QUERY_FUNCTION] === 'function') {\n" +
                "      return LEGACY_QUERY_FUNCTION;\n" +
                "    }\n" +
                "    return '';\n" +
                "  }\n" +
                "  function invoke(method, payload) {\n" +
                "    return new Promise(function (resolve, reject) {\n" +
                "      var queryFunctionName = pickQueryFunction();\n" +
                "      if (!isAvailable()) {\n" +
                "        try {\n" +
                "          if (window.console && typeof window.console.warn === 'function') {\n" +
                "            window.console.warn('[JCEF_BRIDGE_JS] unavailable pageUrl=' + safePageUrl() + ' origin=' + safeOrigin());\n" +
                "          }\n" +
                "        } catch (e) { /* warning is best effort; rejection below remains authoritative */ }\n" +
                "        reject({ success: false, code: 'BRIDGE_UNAVAILABLE', message: 'bridge function unavailable' });\n" +
                "        return;\n" +
                "      }\n" +
                "      var req = {\n" +
                "        requestId: nextRequestId(),\n" +
                "        method: String(method || ''),\n" +
                "        payload: (payload && typeof payload === 'object') ? payload : {},\n" +
                "        origin: safeOrigin(),\n" +
                "        pageUrl: safePageUrl(),\n" +
                "        timestamp: now(),\n" +
                "        sdkVersion: BRIDGE_VERSION\n" +
                "      };\n" +
                "      window[queryFunctionName]({\n" +
                "        request: JSON.stringify(req),\n" +
                "        persistent: false,\n" +
                "        onSuccess: function (raw) {\n" +
                "          var res;\n" +
                "          try {\n" +
                "            res = JSON.parse(raw);\n" +
                "          } catch (e) {\n" +
                "            reject({ success: false, code: 'BAD_RESPONSE', message: 'invalid response json', raw: raw });\n" +
                "            return;\n" +
                "          }\n" +
                "          if (res && res.success) {\n" +
                "            resolve(res.data);\n" +
                "            return;\n" +
                "          }\n" +
                "          reject(res || { success: false, code: 'UNKNOWN', message: 'empty response' });\n" +
                "        },\n" +
                "        onFailure: function (code, message) {\n" +
                "          reject({ success: false, code: String(code || 'BRIDGE_ERROR'), message: String(message || 'bridge failure') });\n" +
                "        }\n" +
                "      });\n" +
                "    });\n" +
                "  }\n" +
                "  window.BelieveNativeBridge = {\n" +
                "    __desktopBridgeVersion: BRIDGE_VERSION,\n" +
                "    isAvailable: isAvailable,\n" +
                "    getVersion: function () { return BRIDGE_VERSION; },\n" +
                "    invoke: invoke\n" +
                "  };\n" +
                "  window.BelieveNativeBridge.__desktopBridgeVersion = BRIDGE_VERSION;\n" +
                "  window.__believeDesktopBridge = window.BelieveNativeBridge;\n" +
                "})(window);\n";
        // Placed first so the guard is installed before the bridge or any page SDK code can call
        // getCurrentPosition.
        String geolocationCompatibilityScript = buildGeolocationCompatibilityScript();
        // Without a loaded compat SDK the remaining parts are still injected; only the SDK is left
        // out.
        if (StringUtils.isBlank(CM_COMPAT_SCRIPT)) {
            return geolocationCompatibilityScript + "\n" + compat + "\n" + oaGlobalScript + "\n" + darkSurfaceScript;
        }
        return geolocationCompatibilityScript + "\n" + compat + "\n" + oaGlobalScript + "\n" + darkSurfaceScript + "\n" + CM_COMPAT_SCRIPT;
    }

    /** Wraps getCurrentPosition so its callbacks fire at most once and time out after 10 seconds. */
    private String buildGeolocationCompatibilityScript() {
        // Wraps the function once, marking the wrapper with a flag that later injections check.
        // Installing tries plain assignment, then defineProperty on the geolocation object, then
        // on its prototype, stopping at the first that sticks, and logs which stage failed. The
        // timeout error uses code 3, matching TIMEOUT, and a late native callback after it is
        // ignored.
        return """
                (function(window){
                  function safeLog(level, message){
                    try {
                      var consoleRef = window.console;
                      var logger = consoleRef && consoleRef[level];
                      if (typeof logger === 'function') { logger.call(consoleRef, message); }
                      return true;
                    } catch (logError) { return false; }
                  }
                  try {
                    var nav = window.navigator;
                    var geolocation = nav && nav.geolocation;
                    var current = geolocation && geolocation.getCurrentPosition;
                    if (typeof current !== 'function' || current.__believeJcefCallbackGuardV1) { return; }
                    var nativeGetCurrentPosition = current.bind(geolocation);
                    var guardedGetCurrentPosition = function(success, error, options){
                      var settled = false;
                      var timer = window.setTimeout(function(){
                        safeLog('warn', '[JCEF_GEOLOCATION] native callback timeout');
                        finishError({
                          code: 3,
                          message: 'JCEF geolocation permission prompt timed out',
                          PERMISSION_DENIED: 1,
                          POSITION_UNAVAILABLE: 2,
                          TIMEOUT: 3
                        });
                      }, 10000);
                      function finishSuccess(position){
                        if (settled) { return; }
                        settled = true;
                        window.clearTimeout(timer);
                        safeLog('info', '[JCEF_GEOLOCATION] native callback success');
                        if (typeof success === 'function') { success(position); }
                      }
                      function finishError(reason){
                        if (settled) { return; }
                        settled = true;
                        window.clearTimeout(timer);
                        safeLog('warn', '[JCEF_GEOLOCATION] native callback error code=' + String(reason && reason.code || 'unknown'));
                        if (typeof error === 'function') { error(reason); }
                      }
                      try {
                        return nativeGetCurrentPosition(finishSuccess, finishError, options);
                      } catch (nativeError) {
                        finishError(nativeError);
                        return undefined;
                      }
                    };
                    guardedGetCurrentPosition.__believeJcefCallbackGuardV1 = true;
                    var installed = false;
                    var installFailureStage = 'none';
                    try { geolocation.getCurrentPosition = guardedGetCurrentPosition; installed = geolocation.getCurrentPosition === guardedGetCurrentPosition; } catch (assignError) { installFailureStage = 'assignment'; }
                    if (!installed && window.Object && window.Object.defineProperty) {
                      try {
                        window.Object.defineProperty(geolocation, 'getCurrentPosition', { value: guardedGetCurrentPosition, configurable: true });
                        installed = geolocation.getCurrentPosition === guardedGetCurrentPosition;
                      } catch (instanceDefineError) { installFailureStage = 'instance_define'; }
                    }
                    if (!installed && window.Object && window.Object.getPrototypeOf && window.Object.defineProperty) {
                      try {
                        var geolocationPrototype = window.Object.getPrototypeOf(geolocation);
                        window.Object.defineProperty(geolocationPrototype, 'getCurrentPosition', { value: guardedGetCurrentPosition, configurable: true });
                        installed = geolocation.getCurrentPosition === guardedGetCurrentPosition;
                      } catch (prototypeDefineError) { installFailureStage = 'prototype_define'; }
                    }
                    safeLog('info', '[JCEF_GEOLOCATION] callback guard installed=' + String(installed) + ' failureStage=' + installFailureStage);
                  } catch (geolocationCompatibilityError) {
                    safeLog('warn', '[JCEF_GEOLOCATION] callback guard unavailable; native behavior retained');
                  }
                })(window);
                """;
    }

    /** In dark mode, forces a light color scheme for form controls on the company's hosts. */
    private String buildDarkSurfaceInjectScript() {
        // Outside dark mode the script is empty and nothing is added to the page.
        if (!isDarkStyleMode()) {
            return "";
        }
        // Limited to one host and its subdomains as written in the script. The style element is
        // found by its id and reused, so repeated injection rewrites one element instead of adding
        // copies.
        return """
                (function(){
                  try {
                    var host = String((window.location && window.location.hostname) || '').toLowerCase();
                    if (!(host === 'corp.example' || host.endsWith('.corp.example'))) { return; }
                    var doc = window.document;
                    if (!doc || !doc.documentElement) { return; }
                    doc.documentElement.style.colorScheme = 'light';
                    var style = doc.getElementById('__believe_jcef_dark_surface__');
                    if (!style) {
                      style = doc.createElement('style');
                      style.id = '__believe_jcef_dark_surface__';
                      (doc.head || doc.documentElement).appendChild(style);
                    }
                    style.textContent = 'html{color-scheme:light!important;}input,textarea,select,button{color-scheme:light;}';
                  } catch (ignore) { /* optional compatibility path; defaults remain unchanged */ }
                })();
                """;
    }

    /**
     * Any session failure, including no session, counts as light mode; the style mode compares
     * ignoring case.
     */
    private boolean isDarkStyleMode() {
        try {
            return "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Language and theme are read once and baked into the script text, so a page keeps the values
     * from its last injection until the script is built and injected again.
     */
    private String buildEarlyBridgeStubScript() {
        // tw is used whenever the session language is blank or cannot be read.
        String lang = "tw";
        String theme = "light";
        try {
            lang = StringUtils.defaultIfBlank(BelieveManager.getSessionManager().getCurApiLanguage(), "tw");
        } catch (Exception ignore) {
            // ignore
        }
        // Only the exact lower-case string dark selects the dark theme here, whereas
        // isDarkStyleMode ignores case.
        try {
            theme = "dark".equals(BelieveManager.getSessionManager().getStyleMode()) ? "dark" : "light";
        } catch (Exception ignore) {
            // ignore
        }
        // The stub bridge lacks a version marker, so the full bridge later replaces it, and until
        // then invoke rejects with BRIDGE_BOOTSTRAPPING. Compat functions are added only where
        // none exist: getCurrentUser answers from the user seed, prompt returns its second
        // argument, alert and confirm return true, and other names report CMJS_EARLY_STUB through
        // deal and fail. Alerts and confirms containing any listed phrase are swallowed.
        // window.close is redirected to closeWindow or the window.close bridge method and always
        // returns false.
        String stub = "(function(window){\n" +
                "  if (window.BelieveNativeBridge && window.BelieveNativeBridge.__desktopBridgeVersion) {\n" +
                "    window.__believeDesktopBridge = window.BelieveNativeBridge;\n" +
                "  } else {\n" +
                "    if (!window.BelieveNativeBridge) {\n" +
                "      window.BelieveNativeBridge = {\n" +
                "        isAvailable: function(){ return false; },\n" +
                "        getVersion: function(){ return 'desktop-bridge/bootstrap'; },\n" +
                "        invoke: function(){ return Promise.reject({ success:false, code:'BRIDGE_BOOTSTRAPPING', message:'bridge initializing' }); }\n" +
                "      };\n" +
                "    }\n" +
                "    window.__believeDesktopBridge = window.BelieveNativeBridge;\n" +
                "  }\n" +
                "  function syncHollyTheme(mode){\n" +
                "    try {\n" +
                "      var normalized = String(mode || '').toLowerCase() === 'dark' ? 'dark' : 'light';\n" +
                "      var loc = window.location || {};\n" +
                "      var host = String(loc.hostname || '').toLowerCase();\n" +
                "      var path = String(loc.pathname || '').toLowerCase();\n" +
                "      if (host !== 'portal.corp.example' || path.indexOf('/holly/') !== 0) { return; }\n" +
                "      if (!window.localStorage) { return; }\n" +
                "      var state = {};\n" +
                "      var raw = window.localStorage.getItem('app');\n" +
                "      if (raw) {\n" +
                "        try { state = JSON.parse(raw) || {}; } catch (ignoreParse) { state = {}; }\n" +
                "      }\n" +
                "      if (typeof state !== 'object' || state === null || Array.isArray(state)) { state = {}; }\n" +
                "      state.theme = normalized;\n" +
                "      window.localStorage.setItem('app', JSON.stringify(state));\n" +
                "      if (document && document.documentElement) {\n" +
                "        document.documentElement.classList.toggle('dark', normalized === 'dark');\n" +
                "      }\n" +
                "    } catch (ignoreHollyTheme) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "  }\n" +
                "  syncHollyTheme('" + escapeJs(theme) + "');\n" +
                "  function reportEarlyStub(name, detail){\n" +
                "    try {\n" +
                "      if (typeof window.cefQuery !== 'function') { return; }\n" +
                "      var req = {\n" +
                "        requestId: 'early_' + Date.now() + '_' + String(name || ''),\n" +
                "        method: 'bridge.reportStubInvocation',\n" +
                "        payload: {\n" +
                "          method: String(name || ''),\n" +
                "          reason: 'early_stub',\n" +
                "          errorCode: 'CMJS_EARLY_STUB',\n" +
                "          errorMsg: String(detail || ''),\n" +
                "          pageReadyState: String((document && document.readyState) || ''),\n" +
                "          sdkVersion: 'desktop-bridge/bootstrap'\n" +
                "        },\n" +
                "        origin: String((window.location && window.location.origin) || ''),\n" +
                "        pageUrl: String((window.location && window.location.href) || ''),\n" +
                "        timestamp: Date.now(),\n" +
                "        sdkVersion: 'desktop-bridge/bootstrap'\n" +
                "      };\n" +
                "      window.cefQuery({ request: JSON.stringify(req), persistent: false, onSuccess: function(){}, onFailure: function(){} });\n" +
                "    } catch (ignoreReport) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "  }\n" +
                "  function noopMethod(name){\n" +
                "    return function(){\n" +
                "      var arg0 = arguments && arguments.length > 0 ? arguments[0] : null;\n" +
                "      var opts = (arg0 && typeof arg0 === 'object') ? arg0 : {};\n" +
                "      if (String(name || '') === 'getCurrentUser') {\n" +
                "        var seed = window.__believeCurrentUserSeed || {};\n" +
                "        var emp = '';\n" +
                "        try { emp = String(seed.emp_no || seed.userno || seed.userId || '').trim(); } catch (ignoreEmp) { emp = ''; }\n" +
                "        var value = {\n" +
                "          emp_no: emp,\n" +
                "          userno: String(seed.userno || emp),\n" +
                "          userId: String(seed.userId || emp),\n" +
                "          emp_name: String(seed.emp_name || seed.name || emp),\n" +
                "          emp_nickname: String(seed.emp_nickname || seed.nick_name || seed.emp_name || emp),\n" +
                "          name: String(seed.name || seed.emp_name || emp),\n" +
                "          nick_name: String(seed.nick_name || seed.emp_nickname || seed.emp_name || emp),\n" +
                "          organization: String(seed.organization || seed.org || ''),\n" +
                "          org: String(seed.org || seed.organization || ''),\n" +
                "          Language: String(seed.Language || '')\n" +
                "        };\n" +
                "        var response = {};\n" +
                "        for (var k in value) { if (Object.prototype.hasOwnProperty.call(value, k)) { response[k] = value[k]; } }\n" +
                "        response.actionId = 'getCurrentUser';\n" +
                "        response.value = value;\n" +
                "        try { if (typeof opts.success === 'function') { opts.success(response); } } catch (ignoreSuccess) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "        try { if (typeof window.feedback === 'function') { window.feedback('getCurrentUser', JSON.stringify(response)); } } catch (ignoreFeedback) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "        reportEarlyStub('getCurrentUser', 'seedEmp=' + emp + '; readyState=' + String((document && document.readyState) || ''));\n" +
                "        return response;\n" +
                "      }\n" +
                "      if (String(name || '') === 'civet_js_prompt') {\n" +
                "        return arguments && arguments.length > 1 && arguments[1] != null ? String(arguments[1]) : '';\n" +
                "      }\n" +
                "      if (String(name || '') === 'civet_js_alert' || String(name || '') === 'civet_js_confirm') {\n" +
                "        return true;\n" +
                "      }\n" +
                "      var out = { code:'CMJS_EARLY_STUB', errmsg:String(name || '') + ' bootstrap stub' };\n" +
                "      try { if (typeof opts.deal === 'function') { opts.deal(out); } } catch (ignore1) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "      try { if (typeof opts.fail === 'function') { opts.fail(out); } } catch (ignore2) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "      return out;\n" +
                "    };\n" +
                "  }\n" +
                "  if (!window.__believeEarlyDialogHookV1) {\n" +
                "    window.__believeEarlyDialogHookV1 = true;\n" +
                "    var nativeAlert = (typeof window.alert === 'function') ? window.alert.bind(window) : function(){};\n" +
                "    var nativeConfirm = (typeof window.confirm === 'function') ? window.confirm.bind(window) : function(){ return true; };\n" +
                "    function shouldSuppressDialog(msg){\n" +
                "      var text = '';\n" +
                "      try { text = String(msg == null ? '' : msg).toLowerCase(); } catch (e) { text = ''; }\n" +
                "      return text.indexOf('請使用最新版相信客戶端執行此操作') >= 0\n" +
                "        || text.indexOf('请使用最新版相信客户端执行此操作') >= 0\n" +
                "        || text.indexOf('最新版相信客戶端') >= 0\n" +
                "        || text.indexOf('最新版相信客户端') >= 0\n" +
                "        || text.indexOf('請使用香信客戶端執行此操作') >= 0\n" +
                "        || text.indexOf('请使用香信客户端执行此操作') >= 0\n" +
                "        || text.indexOf('請使用相信客戶端執行此操作') >= 0\n" +
                "        || text.indexOf('请使用相信客户端执行此操作') >= 0\n" +
                "        || text.indexOf('暫不支持該方法') >= 0\n" +
                "        || text.indexOf('暂不支持该方法') >= 0\n" +
                "        || text.indexOf('latest believe client') >= 0;\n" +
                "    }\n" +
                "    window.alert = function(msg){\n" +
                "      if (shouldSuppressDialog(msg)) {\n" +
                "        return true;\n" +
                "      }\n" +
                "      return nativeAlert(msg == null ? '' : String(msg));\n" +
                "    };\n" +
                "    window.confirm = function(msg){\n" +
                "      if (shouldSuppressDialog(msg)) {\n" +
                "        return true;\n" +
                "      }\n" +
                "      return nativeConfirm(msg == null ? '' : String(msg));\n" +
                "    };\n" +
                "  }\n" +
                "  var cm = window.cm || {};\n" +
                "  var cmJs = window.cmJs || {};\n" +
                "  cm.appName = cm.appName || '相信';\n" +
                "  cm.CivetDevice = cm.CivetDevice || 'iOS';\n" +
                "  cm.CivetVersion = cm.CivetVersion || '" + escapeJs(UserAgentUtils.getDesktopAppVersion()) + "';\n" +
                "  cm.CivetJsVersion = cm.CivetJsVersion || '" + escapeJs(SDK_COMPAT_VERSION) + "';\n" +
                "  cm.CivetJsSDKVersion = cm.CivetJsSDKVersion || '" + escapeJs(SDK_COMPAT_VERSION) + "';\n" +
                "  cm.useCivet = true;\n" +
                "  cm.useCivetFn = function(){ return true; };\n" +
                "  cm.useCivetValue = true;\n" +
                "  if (typeof cmJs.civet_js_alert !== 'function') { cmJs.civet_js_alert = noopMethod('civet_js_alert'); }\n" +
                "  if (typeof cmJs.civet_js_confirm !== 'function') { cmJs.civet_js_confirm = noopMethod('civet_js_confirm'); }\n" +
                "  if (typeof cmJs.civet_js_prompt !== 'function') { cmJs.civet_js_prompt = noopMethod('civet_js_prompt'); }\n" +
                "  if (typeof cm.civet_js_alert !== 'function') { cm.civet_js_alert = cmJs.civet_js_alert; }\n" +
                "  if (typeof cm.civet_js_confirm !== 'function') { cm.civet_js_confirm = cmJs.civet_js_confirm; }\n" +
                "  if (typeof cm.civet_js_prompt !== 'function') { cm.civet_js_prompt = cmJs.civet_js_prompt; }\n" +
                "  var earlyCmMethods = [\n" +
                "    'selectMedia','showWebGif','view_picture','view_video','view_public_no_info','activity_intent','activity_intent2',\n" +
                "    'show_calendar','show_location','navigation','find_location','scan_qrcode','scan_pcode','open_file','chat',\n" +
                "    'getCurrentUser','getFriendsInfo','getUserInfo','get_location','getDeviceId','authorizationStatus','getDarkMode',\n" +
                "    'getLanguage','getDeviceinfo','allowLongPress','globalSearch','audioRecorder','refreshOaModule','refreshCalendar',\n" +
                "    'open_web','open_webview','open_webview2','open_webview_and_CloseCurrentWindow','hideOptionMenu','showOptionMenu',\n" +
                "    'hideMenuItems','showMenuItems','closeWindow','hideNav','hideNavAndStatusBar','showNav','actionURI',\n" +
                "    'readNFC','writeNFC','secretPage','watermark','watermarkSlanted','wechatPay','aliPay','shareNews',\n" +
                "    'openAPP','closeApp','telSipPhone','copyToClipboard','cleanCache','setScreenDirection','callPhoneNum',\n" +
                "    'open_webview_half_screen','open_webview_full_blur','webview_will_show_alert','webview_will_close_alert',\n" +
                "    'setFoxGptButtonVisible','showFoxGptButton','hideFoxGptButton','setFoxGptVisible','showFoxGpt','hideFoxGpt',\n" +
                "    'setFoxGPTButtonVisible','setFoxGPTVisible','FoxGptIconOption-icon','FoxGPTIconOption-icon','FoxGptIconOption','FoxGPTIconOption','FoxGptIconOption-icon顯示','FoxGptIconOption-icon显示','FoxGptIconOption顯示','FoxGptIconOption显示','FoxGptIconOption 顯示','FoxGptIconOption 显示','FoxGptIconOption-icon隱藏','FoxGptIconOption-icon隐藏','FoxGptIconOption隱藏','FoxGptIconOption隐藏','FoxGptIconOption 隱藏','FoxGptIconOption 隐藏','showFoxGPTButton','hideFoxGPTButton','showFoxGPT','hideFoxGPT','screenshotMonitor','getScreenshotBase64'\n" +
                "    ,'updateFoxGptPrivacyConsentRecord','updateFoxGptPrivacyConsent','recordFoxGptPrivacyConsent'\n" +
                "  ];\n" +
                "  for (var i = 0; i < earlyCmMethods.length; i += 1) {\n" +
                "    var m = String(earlyCmMethods[i] || '');\n" +
                "    if (m && typeof cmJs[m] !== 'function') {\n" +
                "      cmJs[m] = noopMethod(m);\n" +
                "    }\n" +
                "    if (m && typeof cm[m] !== 'function') {\n" +
                "      cm[m] = cmJs[m];\n" +
                "    }\n" +
                "  }\n" +
                "  window.cm = cm;\n" +
                "  window.cmJs = cmJs;\n" +
                "  var civetmobile = window.civetmobile || {};\n" +
                "  civetmobile.useCivet = true;\n" +
                "  civetmobile.useCivetFn = function(){ return true; };\n" +
                "  civetmobile.useCivetValue = true;\n" +
                "  civetmobile.CivetVersion = cm.CivetVersion;\n" +
                "  civetmobile.CivetJsVersion = cm.CivetJsVersion;\n" +
                "  civetmobile.CivetJsSDKVersion = cm.CivetJsSDKVersion;\n" +
                "  for (var j = 0; j < earlyCmMethods.length; j += 1) {\n" +
                "    var cmName = String(earlyCmMethods[j] || '');\n" +
                "    if (cmName && typeof civetmobile[cmName] !== 'function') {\n" +
                "      civetmobile[cmName] = cmJs[cmName];\n" +
                "    }\n" +
                "  }\n" +
                "  window.civetmobile = civetmobile;\n" +
                "  var javaCompat = window.java || {};\n" +
                "  javaCompat.__desktopJavaEarlyStubV1 = true;\n" +
                "  javaCompat.getDarkMode = javaCompat.getDarkMode || function(opts, success){\n" +
                "    var value = { mode: '" + escapeJs(theme) + "' };\n" +
                "    var response = { value: value, actionId: 'getDarkMode' };\n" +
                "    var successCb = (opts && typeof opts.success === 'function') ? opts.success : (typeof success === 'function' ? success : null);\n" +
                "    try { if (successCb) { successCb(value.mode); } } catch (ignoreSuccess) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "    try { if (typeof window.feedback === 'function') { window.feedback(JSON.stringify(response)); } } catch (ignoreFeedback) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "    reportEarlyStub('getDarkMode', 'mode=' + value.mode + '; readyState=' + String((document && document.readyState) || ''));\n" +
                "    return value.mode;\n" +
                "  };\n" +
                "  if (typeof window.getDarkMode !== 'function') { window.getDarkMode = javaCompat.getDarkMode; }\n" +
                "  try {\n" +
                "    window.webkit = window.webkit || {};\n" +
                "    window.webkit.messageHandlers = window.webkit.messageHandlers || {};\n" +
                "    window.webkit.messageHandlers.getDarkMode = window.webkit.messageHandlers.getDarkMode || {\n" +
                "      __desktopWebkitEarlyStubV1: true,\n" +
                "      postMessage: function(payload){ return javaCompat.getDarkMode(payload); }\n" +
                "    };\n" +
                "  } catch (ignoreWebkitDarkMode) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "  javaCompat.getCurrentUserAsJson = javaCompat.getCurrentUserAsJson || function(){\n" +
                "    try {\n" +
                "      var seed = window.__believeCurrentUserSeed || {};\n" +
                "      return JSON.stringify(seed);\n" +
                "    } catch (e0) {\n" +
                "      return '{}';\n" +
                "    }\n" +
                "  };\n" +
                "  javaCompat.getBelieveVersionInfoAsJson = javaCompat.getBelieveVersionInfoAsJson || function(){\n" +
                "    try {\n" +
                "      return JSON.stringify({\n" +
                "        appVersion: String(cm.CivetVersion || ''),\n" +
                "        sdkVersion: String(cm.CivetJsSDKVersion || ''),\n" +
                "        device: String(cm.CivetDevice || 'iOS'),\n" +
                "        language: '" + escapeJs(lang) + "'\n" +
                "      });\n" +
                "    } catch (e1) {\n" +
                "      return '{}';\n" +
                "    }\n" +
                "  };\n" +
                "  if (!window.__believeWindowCloseBridgeHookV1) {\n" +
                "    window.__believeWindowCloseBridgeHookV1 = true;\n" +
                "    var nativeWindowClose = (typeof window.close === 'function') ? window.close.bind(window) : null;\n" +
                "    window.__believeNativeWindowClose = nativeWindowClose;\n" +
                "    window.close = function(){\n" +
                "      try {\n" +
                "        if (window.cmJs && typeof window.cmJs.closeWindow === 'function') {\n" +
                "          window.cmJs.closeWindow({ source:'window.close' });\n" +
                "          return false;\n" +
                "        }\n" +
                "      } catch (e0) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "      try {\n" +
                "        var bridge = window.__believeDesktopBridge || window.BelieveNativeBridge;\n" +
                "        if (bridge && typeof bridge.invoke === 'function') {\n" +
                "          var maybePromise = bridge.invoke('window.close', { source:'window.close' });\n" +
                "          if (maybePromise && typeof maybePromise.catch === 'function') {\n" +
                "            maybePromise.catch(function(){/* optional async compatibility path */});\n" +
                "          }\n" +
                "          return false;\n" +
                "        }\n" +
                "      } catch (e1) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "      return false;\n" +
                "    };\n" +
                "  }\n" +
                "  window.java = javaCompat;\n" +
                "})(window);\n";
        // The OA globals come after the stub; the stub's getCurrentUser reads the user seed when
        // called, so it sees the seed the OA script sets.
        return buildGeolocationCompatibilityScript() + "\n" + stub + "\n" + buildOaGlobalInjectScript();
    }

    /**
     * Same whitelist used by validateOrigin for every method except attendance.locationResult, so
     * injection and request acceptance agree for ordinary pages.
     */
    private boolean isTrustedPage(String pageUrl) {
        return BrowserBridgeWhitelistConfig.isEligibleWebPage(pageUrl);
    }

    /**
     * Reads the frame's URL by reflection; a null frame, a null result or any failure yields an
     * empty string rather than an exception.
     */
    private String getUrlFromFrame(Object frame) {
        if (frame == null) return "";
        try {
            Method m = frame.getClass().getMethod("getURL");
            m.setAccessible(true);
            Object out = m.invoke(frame);
            return StringUtils.defaultString(out == null ? "" : String.valueOf(out));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Same reflective read as getUrlFromFrame, applied to the browser object.
     */
    private String getUrlFromBrowser(Object browser) {
        if (browser == null) return "";
        try {
            Method m = browser.getClass().getMethod("getURL");
            m.setAccessible(true);
            Object out = m.invoke(browser);
            return StringUtils.defaultString(out == null ? "" : String.valueOf(out));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Only an explicit Boolean false excludes a frame; a null frame, a non-Boolean answer or a
     * failed call all count as the main frame.
     */
    private boolean isMainFrame(Object frame) {
        if (frame == null) return true;
        try {
            Method m = frame.getClass().getMethod("isMain");
            m.setAccessible(true);
            Object out = m.invoke(frame);
            return !(out instanceof Boolean) || (Boolean) out;
        } catch (Throwable ignored) {
            return true;
        }
    }

    private String extractOrigin(String pageUrl) {
        if (StringUtils.isBlank(pageUrl)) return "";
        try {
            URI uri = URI.create(pageUrl);
            String scheme = StringUtils.defaultString(uri.getScheme(), "https").toLowerCase(Locale.ROOT);
            String host = StringUtils.defaultString(uri.getHost(), "").toLowerCase(Locale.ROOT);
            if (StringUtils.isBlank(host)) return "";
            if (uri.getPort() > 0 && !("https".equals(scheme) && uri.getPort() == 443) && !("http".equals(scheme) && uri.getPort() == 80)) {
                return scheme + "://" + host + ":" + uri.getPort();
            }
            return scheme + "://" + host;
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Builds the script that injects OA globals and the compat user agent on the company's hosts. */
    private String buildOaGlobalInjectScript() {
        // All values are resolved and escaped at build time and written into the script as
        // single-quoted literals, so they reflect the session at injection, not at page use.
        Map<String, String> vars = resolveOaGlobalVars();
        String civetEmpNo = escapeJs(vars.get("civet_emp_no"));
        String civetVersion = escapeJs(vars.get("civet_version"));
        String encryptKey = escapeJs(vars.get("encryptKey"));
        String zsfApi = escapeJs(vars.get("ZSFApi"));
        String civetEmpCountry = escapeJs(vars.get("civet_emp_country"));
        String userEmpNo = escapeJs(vars.get("user_emp_no"));
        String userOrg = escapeJs(vars.get("user_org"));
        String userLang = escapeJs(vars.get("user_lang"));
        String userName = escapeJs(vars.get("user_name"));
        String userNick = escapeJs(vars.get("user_nickname"));
        // The compat user agent is escaped like the OA values because it is written into a
        // single-quoted literal.
        String jsUa = escapeJs(buildJsCompatUserAgent());
        // Both apply functions do nothing outside the listed hosts. They run at once and again on
        // DOMContentLoaded, visibilitychange, pageshow, focus, the next animation frame and after
        // 0 and 600 ms, so page code that overwrites the globals or navigator fields gets them
        // back. Navigator fields are redefined as configurable getters, which later injections can
        // redefine again.
        return "(function(window){\n" +
                "  function __believeShouldInjectOaVars(){\n" +
                "    try {\n" +
                "      var host = String((window.location && window.location.hostname) || '').toLowerCase();\n" +
                "      return host === 'corp.example' || host.endsWith('.corp.example')\n" +
                "        || host === 'ecorp.example' || host.endsWith('.ecorp.example');\n" +
                "    } catch (e) {\n" +
                "      return false;\n" +
                "    }\n" +
                "  }\n" +
                "  function __believeApplyOaVars(){\n" +
                "    if (!__believeShouldInjectOaVars()) {\n" +
                "      return;\n" +
                "    }\n" +
                "    window.civet_emp_no = '" + civetEmpNo + "';\n" +
                "    window.civet_version = '" + civetVersion + "';\n" +
                "    window.encryptKey = '" + encryptKey + "';\n" +
                "    window.ZSFApi = '" + zsfApi + "';\n" +
                "    window.civet_emp_country = '" + civetEmpCountry + "';\n" +
                "    window.__believeCurrentUserSeed = {\n" +
                "      emp_no: '" + userEmpNo + "',\n" +
                "      userno: '" + userEmpNo + "',\n" +
                "      userId: '" + userEmpNo + "',\n" +
                "      emp_name: '" + userName + "',\n" +
                "      emp_nickname: '" + userNick + "',\n" +
                "      name: '" + userName + "',\n" +
                "      nick_name: '" + userNick + "',\n" +
                "      organization: '" + userOrg + "',\n" +
                "      org: '" + userOrg + "',\n" +
                "      Language: '" + userLang + "'\n" +
                "    };\n" +
                "    window.__believeOaVarsInjectedAt = Date.now();\n" +
                "  }\n" +
                "  function __believeDefineNavigatorValue(key, value){\n" +
                "    try {\n" +
                "      if (!window.navigator || !key) {\n" +
                "        return;\n" +
                "      }\n" +
                "      Object.defineProperty(window.navigator, key, {\n" +
                "        configurable: true,\n" +
                "        enumerable: true,\n" +
                "        get: function(){ return value; }\n" +
                "      });\n" +
                "    } catch (e) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "  }\n" +
                "  function __believeApplyUaCompat(){\n" +
                "    if (!__believeShouldInjectOaVars()) {\n" +
                "      return;\n" +
                "    }\n" +
                "    var ua = '" + jsUa + "';\n" +
                "    window.__believeDesktopUa = ua;\n" +
                "    __believeDefineNavigatorValue('userAgent', ua);\n" +
                "    __believeDefineNavigatorValue('appVersion', ua);\n" +
                "    __believeDefineNavigatorValue('platform', 'iPhone');\n" +
                "    __believeDefineNavigatorValue('vendor', 'Believe');\n" +
                "    window.__believeUaCompatInjectedAt = Date.now();\n" +
                "  }\n" +
                "  window.__believeApplyOaVars = __believeApplyOaVars;\n" +
                "  window.__believeApplyUaCompat = __believeApplyUaCompat;\n" +
                "  __believeApplyOaVars();\n" +
                "  __believeApplyUaCompat();\n" +
                "  try {\n" +
                "    if (window.document && window.document.addEventListener) {\n" +
                "      window.document.addEventListener('DOMContentLoaded', __believeApplyOaVars, false);\n" +
                "      window.document.addEventListener('DOMContentLoaded', __believeApplyUaCompat, false);\n" +
                "      window.document.addEventListener('visibilitychange', __believeApplyOaVars, false);\n" +
                "      window.document.addEventListener('visibilitychange', __believeApplyUaCompat, false);\n" +
                "    }\n" +
                "  } catch (e) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "  try {\n" +
                "    if (window.requestAnimationFrame) {\n" +
                "      window.requestAnimationFrame(__believeApplyOaVars);\n" +
                "      window.requestAnimationFrame(__believeApplyUaCompat);\n" +
                "    }\n" +
                "  } catch (e) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "  try {\n" +
                "    if (window.addEventListener) {\n" +
                "      window.addEventListener('pageshow', __believeApplyOaVars, false);\n" +
                "      window.addEventListener('pageshow', __believeApplyUaCompat, false);\n" +
                "      window.addEventListener('focus', __believeApplyOaVars, false);\n" +
                "      window.addEventListener('focus', __believeApplyUaCompat, false);\n" +
                "    }\n" +
                "  } catch (e) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "  try { setTimeout(__believeApplyOaVars, 0); } catch (e) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "  try { setTimeout(__believeApplyUaCompat, 0); } catch (e) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "  try { setTimeout(__believeApplyOaVars, 600); } catch (e) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "  try { setTimeout(__believeApplyUaCompat, 600); } catch (e) { /* optional compatibility path; defaults remain unchanged */ }\n" +
                "})(window);\n";
    }

    /**
     * Builds a fixed prefix followed by the app version, JS ver1.0, the theme and the language,
     * for example ... ver <appVersion> JS ver1.0 Theme/Dark Language/en. Theme compares ignoring
     * case and language falls back to en when blank or unreadable.
     */
    private String buildJsCompatUserAgent() {
        String theme = "Light";
        String language = "en";
        try {
            theme = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode()) ? "Dark" : "Light";
        } catch (Exception ignore) {
            // ignore
        }
        try {
            language = StringUtils.defaultIfBlank(BelieveManager.getSessionManager().getCurApiLanguage(), "en");
        } catch (Exception ignore) {
            // ignore
        }
        return "Mozilla/5.0 (Macintosh; PPC Mac OS X) AppleWebKit/620.1 (KHTML, like Gecko) JavaFX/21 Version/18.4 Safari/620.1 iCivet Desktop iOS ver "
                + UserAgentUtils.getDesktopAppVersion()
                + " JS ver1.0"
                + " Theme/" + theme
                + " Language/" + language;
    }

    /**
     * Reads the session user once. Country falls back to the language code and then to the JVM
     * default country; name falls back to the employee number and nickname to the name. An
     * exception part way through leaves the remaining values empty and skips these fallbacks, so a
     * name can stay empty even when the employee number is set.
     */
    private Map<String, String> resolveOaGlobalVars() {
        Map<String, String> vars = new LinkedHashMap<>();
        String empNo = "";
        String civetEmpNo = "";
        String empCountry = "";
        String userLang = "";
        String userOrg = "";
        String userName = "";
        String userNick = "";
        try {
            empNo = StringUtils.defaultString(BelieveManager.getSessionManager().getUsername()).trim();
            userOrg = StringUtils.defaultString(BelieveManager.getSessionManager().getOrgId()).trim();
            userLang = StringUtils.defaultString(BelieveManager.getSessionManager().getCurApiLanguage()).trim();
            ContactItem curUser = BelieveManager.getSessionManager().getMyContactItem();
            if (curUser != null) {
                empCountry = StringUtils.defaultString(curUser.getCounty()).trim();
                userName = StringUtils.defaultString(curUser.getName()).trim();
                userNick = StringUtils.defaultString(curUser.getNickname()).trim();
            }
            if (StringUtils.isBlank(empCountry)) {
                String lang = StringUtils.defaultString(userLang).trim();
                empCountry = StringUtils.defaultIfBlank(lang, Locale.getDefault().getCountry());
            }
            if (StringUtils.isBlank(userName)) {
                userName = empNo;
            }
            if (StringUtils.isBlank(userNick)) {
                userNick = userName;
            }
        } catch (Exception ignore) {
            // ignore
        }
        try {
            // Derived from the employee number with MD5Tool.encryption using the key from
            // ConfigSetJni; any failure leaves it empty.
            civetEmpNo = MD5Tool.encryption(empNo, ConfigSetJni.getZSF_DES());
        } catch (Exception ignore) {
            // ignore
        }
        vars.put("civet_emp_no", StringUtils.defaultString(civetEmpNo));
        vars.put("civet_version", UserAgentUtils.getDesktopAppVersion());
        // Only IllegalStateException is caught here; when it is thrown, encryptKey and ZSFApi are
        // missing from the map and escapeJs later turns those nulls into empty text.
        try {
            vars.put("encryptKey", StringUtils.defaultString(ConfigSetJni.getZSF_ENCRYPT_KEY()));
            vars.put("ZSFApi", StringUtils.defaultString(ConfigSetJni.getZSF_NEW_WS()));
        } catch (IllegalStateException unavailable) {
            // Without the native library the OA keys stay blank; the bridge script is still built.
        }
        vars.put("civet_emp_country", StringUtils.defaultString(empCountry));
        vars.put("user_emp_no", StringUtils.defaultString(empNo));
        vars.put("user_org", StringUtils.defaultString(userOrg));
        vars.put("user_lang", StringUtils.defaultString(userLang));
        vars.put("user_name", StringUtils.defaultString(userName));
        vars.put("user_nickname", StringUtils.defaultString(userNick));
        return vars;
    }

    /**
     * Reads the whole classpath resource as UTF-8 text; a missing resource or any read error gives
     * an empty string, never an exception during class initialization.
     */
    private static String loadResourceScript(String resourcePath) {
        try (InputStream in = BrowserBridgeManager.class.getResourceAsStream(resourcePath)) {
            if (in == null) {
                return "";
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns trimmed text; missing, JSON null or unreadable values give an empty string. Numbers
     * and booleans come back as text such as 12 or true, a one-element array gives that element's
     * text, and objects or longer arrays give empty.
     */
    private static String getPayloadString(JsonObject payload, String key) {
        if (payload == null || StringUtils.isBlank(key) || !payload.has(key) || payload.get(key).isJsonNull()) {
            return "";
        }
        try {
            return StringUtils.trimToEmpty(payload.get(key).getAsString());
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Returns the default for a missing, null or unreadable value; a numeric string such as "5" is
     * parsed to 5, while "abc" or an object gives the default.
     */
    private static int getPayloadInt(JsonObject payload, String key, int defaultValue) {
        if (payload == null || StringUtils.isBlank(key) || !payload.has(key) || payload.get(key).isJsonNull()) {
            return defaultValue;
        }
        try {
            return payload.get(key).getAsInt();
        } catch (Exception ignore) {
            return defaultValue;
        }
    }

    /**
     * A JSON array keeps its trimmed, non-blank items; a single string is split on commas and
     * pipes, so "jpg, png|gif" becomes jpg, png and gif. Missing, null or blank input gives an
     * empty list.
     */
    private static List<String> getPayloadStringList(JsonObject payload, String key) {
        if (payload == null || StringUtils.isBlank(key) || !payload.has(key) || payload.get(key).isJsonNull()) {
            return List.of();
        }
        JsonElement el = payload.get(key);
        List<String> out = new ArrayList<>();
        if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            for (JsonElement one : arr) {
                String item = safeJsonString(one);
                if (StringUtils.isNotBlank(item)) {
                    out.add(item);
                }
            }
            return out;
        }
        String raw = safeJsonString(el);
        if (StringUtils.isBlank(raw)) {
            return List.of();
        }
        if (!raw.contains(",") && !raw.contains("|")) {
            return List.of(raw);
        }
        String[] parts = raw.split("[,|]");
        for (String one : parts) {
            String item = StringUtils.trimToEmpty(one);
            if (StringUtils.isNotBlank(item)) {
                out.add(item);
            }
        }
        return out;
    }

    /**
     * urls may be an array or one string split on pipes only, so commas stay inside a URL; blank
     * items are dropped. Only when this yields nothing is the single url key used, and an empty
     * list tells the caller that no target was given.
     */
    private static List<String> pickImageTargets(JsonObject payload) {
        List<String> out = new ArrayList<>();
        if (payload != null && payload.has("urls") && !payload.get("urls").isJsonNull()) {
            JsonElement urlsEl = payload.get("urls");
            if (urlsEl.isJsonArray()) {
                JsonArray arr = urlsEl.getAsJsonArray();
                for (JsonElement one : arr) {
                    if (one == null || one.isJsonNull()) {
                        continue;
                    }
                    String item = safeJsonString(one);
                    if (StringUtils.isNotBlank(item)) {
                        out.add(item);
                    }
                }
            } else {
                String raw = safeJsonString(urlsEl);
                if (StringUtils.isNotBlank(raw)) {
                    String[] parts = raw.split("\\|");
                    for (String one : parts) {
                        String item = StringUtils.trimToEmpty(one);
                        if (StringUtils.isNotBlank(item)) {
                            out.add(item);
                        }
                    }
                }
            }
        }
        if (out.isEmpty()) {
            String single = getPayloadString(payload, "url");
            if (StringUtils.isNotBlank(single)) {
                return List.of(single);
            }
        }
        return out;
    }

    /**
     * A valid numeric index wins; otherwise the position of the current URL is used; otherwise 0.
     * With urls a, b, c, index 5 and current c, the result is 2.
     */
    private static int pickImageIndex(JsonObject payload, List<String> targets) {
        int size = targets == null ? 0 : targets.size();
        if (size <= 0) {
            return 0;
        }
        int index = -1;
        try {
            if (payload != null && payload.has("index") && !payload.get("index").isJsonNull()) {
                index = payload.get("index").getAsInt();
            }
        } catch (Exception ignore) {
            index = -1;
        }
        if (index >= 0 && index < size) {
            return index;
        }
        String current = getPayloadString(payload, "current");
        if (StringUtils.isNotBlank(current)) {
            int idx = targets.indexOf(current);
            if (idx >= 0) {
                return idx;
            }
        }
        return 0;
    }

    /**
     * Trimmed string form of a JSON value; null and non-string-convertible values give an empty
     * string.
     */
    private static String safeJsonString(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return "";
        }
        try {
            return StringUtils.trimToEmpty(element.getAsString());
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * Dynamic proxies must not return null for a primitive return type, so each primitive gets its
     * zero value; void and reference types get null.
     */
    private Object getDefaultReturnValue(Class<?> returnType) {
        if (returnType == void.class) return null;
        if (!returnType.isPrimitive()) return null;
        if (returnType == boolean.class) return false;
        if (returnType == byte.class) return (byte) 0;
        if (returnType == short.class) return (short) 0;
        if (returnType == int.class) return 0;
        if (returnType == long.class) return 0L;
        if (returnType == float.class) return 0f;
        if (returnType == double.class) return 0d;
        if (returnType == char.class) return '\0';
        return null;
    }

    /**
     * Sets public fields only; when the field is missing or cannot be set the object keeps its own
     * default value.
     */
    private void setFieldIfPresent(Object obj, String name, Object value) {
        try {
            Field f = obj.getClass().getField(name);
            f.set(obj, value);
        } catch (Throwable ignored) {
            // ignore
        }
    }

    /**
     * Escapes for single-quoted JavaScript string literals. The backslash is replaced first so the
     * backslashes added for quotes and line breaks are not doubled: a\b becomes a\\b and it's
     * becomes it\'s. Null gives an empty string.
     */
    private String escapeJs(String input) {
        if (input == null) return "";
        return input.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\n", "\\n")
                .replace("\r", "\\r");
    }
}
