package com.zentaria.f914.util;

import com.zentaria.f914.browser.attendance.AttendanceLocationPayloadFactory;
import com.zentaria.f914.browser.attendance.AttendanceRedirectPolicy;
import com.zentaria.f914.browser.attendance.JcefAttendanceRedirectCoordinator;
import com.zentaria.f914.browser.attendance.location.DesktopLocationProvider;
import com.zentaria.f914.browser.attendance.location.DesktopLocationProviders;
import com.zentaria.f914.browser.attendance.location.DesktopLocationResult;
import com.zentaria.f914.browser.jcef.logging.JcefLoadTraceLogger;
import com.zentaria.f914.manager.BelieveManager;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用 JCEF（Chromium 内核）打开应用内嵌浏览器窗口。
 */
public final class JcefBrowserLauncher {
    private static final Logger logger = LoggerFactory.getLogger(JcefBrowserLauncher.class);
    private static final DesktopLocationProvider ATTENDANCE_LOCATION_PROVIDER =
            DesktopLocationProviders.sharedDefault();
    private static final JcefAttendanceRedirectCoordinator ATTENDANCE_REDIRECT_COORDINATOR =
            createAttendanceRedirectCoordinator();

    private static JcefAttendanceRedirectCoordinator createAttendanceRedirectCoordinator() {
        return new JcefAttendanceRedirectCoordinator(
                new AttendanceRedirectPolicy(),
                new AttendanceLocationPayloadFactory(),
                eventType -> SsoRedirectServer.currentAttendanceContext(eventType, Instant.now().getEpochSecond()),
                SsoRedirectServer::registerForm,
                ATTENDANCE_LOCATION_PROVIDER,
                new JcefAttendanceRedirectCoordinator.UiNotifier() {
                    @Override
                    public void showFaceUnsupported() {
                        showAttendanceWarning("webview.attendance.face.unsupported");
                    }

                    @Override
                    public void showLocationFailed(DesktopLocationResult.ErrorCode errorCode) {
                        showAttendanceWarning(locationFailureMessageKey(errorCode));
                    }
                }
        );
    }

    /**
     * Any other code, including null, maps to the generic failure key.
     */
    private static String locationFailureMessageKey(DesktopLocationResult.ErrorCode errorCode) {
        if (errorCode == DesktopLocationResult.ErrorCode.DENIED) {
            return "webview.attendance.location.denied";
        }
        if (errorCode == DesktopLocationResult.ErrorCode.DISABLED) {
            return "webview.attendance.location.disabled";
        }
        if (errorCode == DesktopLocationResult.ErrorCode.TIMEOUT) {
            return "webview.attendance.location.timeout";
        }
        return "webview.attendance.location.failed";
    }

    /**
     * The dialog is shown on the JavaFX thread, and the theme is read when it is shown, not when
     * the warning is requested.
     */
    private static void showAttendanceWarning(String i18nKey) {
        Platform.runLater(() -> {
            boolean darkMode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
            DialogUtils.showWarningDialog(
                    BelieveManager.getI18nUtil().get(i18nKey),
                    darkMode
            );
        });
    }

    /**
     * Writes to baselineHostContext happen under this lock; reads may happen without it because
     * the field is volatile.
     */
    private static final Object BASELINE_HOST_LOCK = new Object();
    private static volatile TabContext baselineHostContext;

    /**
     * A record cannot be changed in place, so replacing a watcher means building a new TabContext
     * with the other fields copied.
     */
    private record TabContext(Object browser,
                              Object client,
                              AtomicBoolean disposed,
                              ScheduledExecutorService statusWatcher,
                              ScheduledExecutorService oaWatcher,
                              java.util.concurrent.atomic.AtomicReference<String> externalFallbackUrl) {
    }

    private static boolean interceptAttendanceNavigationForJcef(Object cefBrowser, String location) {
        String browserId = JcefLoadTraceLogger.id(cefBrowser);
        boolean intercepted = ATTENDANCE_REDIRECT_COORDINATOR.onNavigation(browserId, location,
                attendanceBrowserActions(cefBrowser));
        if (intercepted) {
            logger.info("[JCEF][ATTENDANCE] navigation intercepted browserId={}", browserId);
        }
        return intercepted;
    }

    private static JcefAttendanceRedirectCoordinator.BrowserActions attendanceBrowserActions(Object cefBrowser) {
        return new JcefAttendanceRedirectCoordinator.BrowserActions() {
            @Override
            public void stopLoad() {
                invokeBrowserVoid(cefBrowser, "stopLoad", new Class[0], new Object[0]);
            }

            @Override
            public void executeJavaScript(String script, String pageUrl) {
                JcefBrowserLauncher.executeJavaScript(cefBrowser, script, pageUrl);
            }

            @Override
            public void loadUrl(String targetUrl) {
                JcefBrowserLauncher.loadUrl(cefBrowser, targetUrl);
            }

            @Override
            public void postForm(String targetUrl, Map<String, String> fields, String authorization) {
                JcefBrowserLauncher.postForm(cefBrowser, targetUrl, fields, authorization);
            }
        };
    }

    /**
     * Checks run in this order: browser and non-empty fields, then the target must be classed
     * REQUIRE_LOCATION, then the authorization header. Validation failures throw
     * IllegalArgumentException before any CEF object is created.
     */
    private static void postForm(Object cefBrowser, String targetUrl, Map<String, String> fields, String authorization) {
        if (cefBrowser == null || fields == null || fields.isEmpty()) {
            throw new IllegalArgumentException("Attendance POST requires a browser and form fields");
        }
        AttendanceRedirectPolicy.Decision targetDecision =
                new AttendanceRedirectPolicy().evaluate(targetUrl);
        if (targetDecision.action() != AttendanceRedirectPolicy.Action.REQUIRE_LOCATION) {
            throw new IllegalArgumentException("Attendance POST target is not trusted");
        }
        String normalizedAuthorization = StringUtils.trimToEmpty(authorization);
        // A single token after "Bearer" is required, case-insensitively, after trimming. "bearer
        // abc" passes, while "Bearer a b" and a blank value fail.
        if (!normalizedAuthorization.matches("(?i)^Bearer\\s+[^\\s]+$")) {
            throw new IllegalArgumentException("Attendance POST requires a valid bearer token");
        }
        // Pairs follow the map's iteration order. Null keys and values become empty strings, so
        // {"a":"x y"} encodes as "a=x+y".
        String body = fields.entrySet().stream()
                .map(entry -> formEncode(entry.getKey()) + "=" + formEncode(entry.getValue()))
                .collect(Collectors.joining("&"));
        byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
        try {
            // The CEF request types are reached through reflection, so this class has no
            // compile-time dependency on JCEF network classes.
            Class<?> requestClass = Class.forName("org.cef.network.CefRequest");
            Class<?> postDataClass = Class.forName("org.cef.network.CefPostData");
            Class<?> postDataElementClass = Class.forName("org.cef.network.CefPostDataElement");
            Object request = requestClass.getMethod("create").invoke(null);
            Object postData = postDataClass.getMethod("create").invoke(null);
            Object element = postDataElementClass.getMethod("create").invoke(null);
            // The length passed is the UTF-8 byte count, not the character count; for example, "é"
            // counts as 2.
            postDataElementClass.getMethod("setToBytes", int.class, byte[].class)
                    .invoke(element, bodyBytes.length, bodyBytes);
            postDataClass.getMethod("addElement", postDataElementClass).invoke(postData, element);
            requestClass.getMethod("setURL", String.class).invoke(request, targetUrl);
            requestClass.getMethod("setMethod", String.class).invoke(request, "POST");
            requestClass.getMethod("setPostData", postDataClass).invoke(request, postData);
            // The last argument true overwrites any existing header with the same name.
            requestClass.getMethod("setHeaderByName", String.class, String.class, boolean.class)
                    .invoke(request, "Content-Type", "application/x-www-form-urlencoded", true);
            requestClass.getMethod("setHeaderByName", String.class, String.class, boolean.class)
                    .invoke(request, "Authorization", normalizedAuthorization, true);
            Method loadRequest = cefBrowser.getClass().getMethod("loadRequest", requestClass);
            // This allows the call when the browser's runtime class is not public, even though the
            // method itself is public.
            loadRequest.setAccessible(true);
            loadRequest.invoke(cefBrowser, request);
            // Only field names are logged, never field values or the token.
            logger.info("[JCEF][ATTENDANCE] native POST dispatched target={} authPresent=true fields={}",
                    safeUrlForJcefLog(targetUrl), fields.keySet());
        } catch (ReflectiveOperationException ex) {
            // Only reflection failures are wrapped here; the validation exceptions above reach the
            // caller unchanged.
            throw new IllegalStateException("Unable to dispatch attendance POST", ex);
        }
    }

    private static String formEncode(String value) {
        return URLEncoder.encode(StringUtils.defaultString(value), StandardCharsets.UTF_8);
    }

    /**
     * 对外复用的“签名 SSO 补偿闭环”入口。
     * <p>
     * 把 OA 重定向/状态监听机制安装到当前 Browser 实例上。
     * </p>
     *
     * @param cefBrowser JCEF Browser 实例（org.cef.browser.CefBrowser）
     * @param eventType 业务事件类型
     * @param originalTargetUrl OA 原始目标地址（http/https）
     * @return 可关闭句柄；调用 close() 可停止状态监听任务
     */
    public static AutoCloseable monitorSignedSsoNavigation(Object cefBrowser,
                                                           String eventType,
                                                           String originalTargetUrl) {
        String normalizedTarget = StringUtils.trimToEmpty(originalTargetUrl);
        if (!isHttpUrlWithHost(normalizedTarget)) {
            throw new IllegalArgumentException("originalTargetUrl must be HTTP(S)");
        }
        // This flag is shared by the returned handle and every tick of the watcher; setting it
        // stops any further loads from that watcher.
        AtomicBoolean disposed = new AtomicBoolean(false);
        ScheduledExecutorService watcher = startOauthRepostWatcher(
                cefBrowser,
                eventType,
                disposed,
                normalizedTarget,
                ""
        );
        java.util.concurrent.atomic.AtomicBoolean closed = new java.util.concurrent.atomic.AtomicBoolean(false);
        // Closing is idempotent: only the first close() does the work. disposed is set before the
        // watcher is shut down, so a tick already in flight stops at its next disposed check
        // instead of loading a URL.
        return () -> {
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            disposed.set(true);
            ATTENDANCE_REDIRECT_COORDINATOR.clearBrowser(JcefLoadTraceLogger.id(cefBrowser));
            closeWatcher(watcher);
        };
    }

    /**
     * 轮询当前页面地址，跟踪 OAuth 流程并在需要时重新发起 SSO 跳转。
     *
     * @return 轮询线程池；未启用或 browser 为空时返回 null
     */
    private static ScheduledExecutorService startOauthRepostWatcher(Object cefBrowser,
                                                                    String eventType,
                                                                    AtomicBoolean disposed,
                                                                    String originalTargetUrl,
                                                                    String initialLocation) {
        // Returns null when disabled or when the browser is null, so callers must accept a null
        // watcher.
        if (!isOauthRepostWatcherEnabled()) {
            logger.warn("{} event=startWatcher skipped reason=disabled_by_property prop={}", "[JCEF][OA_PATH_TRACE]",
                    "believe.jcef.oa.repost.watcher.enabled");
            return null;
        }
        if (cefBrowser == null) {
            return null;
        }
        String safeEventType = normalizeOaEventTypeForJcef(eventType);
        logOaEventTypeNormalization("repostWatcher", eventType, safeEventType);
        long repostCooldownMs = 1200L;
        long repostWindowMs = 20000L;
        long rateLimitLogIntervalMs = 2500L;
        int maxRepostAttemptsPerTarget = 2;
        long ssoAutoContinueRetryMs = 1200L;
        long intermediaryStuckWarnMs = 15000L;
        ConcurrentHashMap<String, OauthRepostState> repostStates = new ConcurrentHashMap<>();
        AtomicReference<String> lastLocation = new AtomicReference<>(StringUtils.defaultString(initialLocation));
        AtomicLong lastSsoAutoContinueAtMs = new AtomicLong(0L);
        AtomicLong intermediarySinceMs = new AtomicLong(0L);
        AtomicLong lastIntermediaryWarnMs = new AtomicLong(0L);
        AtomicBoolean oauthGatewayReached = new AtomicBoolean(false);
        AtomicBoolean oauthGatewayMissingReported = new AtomicBoolean(false);
        // Each watcher gets its own single daemon thread, so a watcher that is never closed does
        // not keep the JVM alive.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "jcef-oa-repost-watcher");
            thread.setDaemon(true);
            return thread;
        });
        logger.info("{} event=startWatcher eventType={}", "[JCEF][OA_PATH_TRACE]", safeEventType);
        // Ticks start 250 ms after creation and then run 350 ms after the previous one ends, so a
        // slow getCurrentUrl never makes ticks overlap.
        scheduler.scheduleWithFixedDelay(() -> {
            if (disposed != null && disposed.get()) {
                return;
            }
            try {
                String location = getCurrentUrl(cefBrowser);
                // Checked again because close() may run while getCurrentUrl is in progress.
                if (disposed != null && disposed.get()) {
                    return;
                }
                // lastLocation never holds null; a null location is stored as an empty string.
                String previous = lastLocation.getAndSet(StringUtils.defaultString(location));
                boolean navChanged = !StringUtils.equals(previous, location);
                long now = System.currentTimeMillis();
                // A navigation taken over by the attendance coordinator ends this tick, so no
                // OAuth tracing or repost happens for that URL.
                if (navChanged && interceptAttendanceNavigationForJcef(cefBrowser, location)) {
                    return;
                }
                // This runs on every tick, not only on a navigation change; the 1200 ms value
                // limits how often the click is retried.
                if (isSsoLoginLikeUrl(location) && isSsoAutoContinueClickEnabled()) {
                    maybeTriggerSsoAutoContinueClick(cefBrowser, location, safeEventType, now, 1200L,
                            lastSsoAutoContinueAtMs, disposed);
                }
                if (navChanged) {
                    logger.info("[JCEF][OA_TRACE] navChanged eventType={} from={} to={}",
                            new Object[]{safeEventType, safeUrlForJcefLog(previous), safeUrlForJcefLog(location)});
                    logger.info("{} event=navChanged eventType={} stage={} from={} to={}",
                            new Object[]{"[JCEF][OA_PATH_TRACE]", safeEventType, classifyOauthStage(location),
                                    safeUrlForJcefLog(previous), safeUrlForJcefLog(location)});
                    // Each log fires at most once per watcher. The missing-gateway warning fires
                    // only if an SSO login page is seen before any gateway relay URL.
                    if (isOauthGatewayRelayUrl(location) && oauthGatewayReached.compareAndSet(false, true)) {
                        logger.info("{} event=oauthGatewayReached value=true eventType={} location={}",
                                new Object[]{"[JCEF][OA_PATH_TRACE]", safeEventType, safeUrlForJcefLog(location)});
                    } else if (isSsoLoginLikeUrl(location) && !oauthGatewayReached.get()
                            && oauthGatewayMissingReported.compareAndSet(false, true)) {
                        logger.warn("{} event=oauthGatewayReached value=false eventType={} reason=entered_sso_before_gateway location={}",
                                new Object[]{"[JCEF][OA_PATH_TRACE]", safeEventType, safeUrlForJcefLog(location)});
                    }
                }
                // Reaching a callback clears the stuck timer and ends the tick, so a callback URL
                // is never reposted.
                if (BrowserUtils.isOauthCallbackLikeUrlForJcef(location)) {
                    if (navChanged) {
                        logger.info("{} event=callbackDetected eventType={} location={}",
                                new Object[]{"[JCEF][OA_PATH_TRACE]", safeEventType, safeUrlForJcefLog(location)});
                    }
                    intermediarySinceMs.set(0L);
                    lastIntermediaryWarnMs.set(0L);
                    return;
                }
                // 停留在旧版 OAuth 中转页过久时，按间隔输出告警
                if (BrowserUtils.isLegacyCivetOauthIntermediaryForJcef(location)) {
                    long intermediaryNow = System.currentTimeMillis();
                    // The first tick on the intermediary page records the start time, and later
                    // ticks keep it. For example, if the page is first seen at t, the first
                    // warning comes at t+15000 ms or later, and further warnings come at most
                    // every 15000 ms.
                    long since = intermediarySinceMs.updateAndGet(prev -> prev <= 0L ? intermediaryNow : prev);
                    long stuckMs = intermediaryNow - since;
                    long lastWarn = lastIntermediaryWarnMs.get();
                    if (stuckMs >= 15000L && (lastWarn <= 0L || intermediaryNow - lastWarn >= 15000L)
                            && lastIntermediaryWarnMs.compareAndSet(lastWarn, intermediaryNow)) {
                        logger.warn("[JCEF][OA_TRACE] oauthIntermediaryStuck eventType={} location={} stuckMs={} hint=legacy_oauth_intermediary_without_callback",
                                new Object[]{safeEventType, safeUrlForJcefLog(location), Long.valueOf(stuckMs)});
                        logger.warn("{} event=intermediaryStuck eventType={} stage={} stuckMs={} location={}",
                                new Object[]{"[JCEF][OA_PATH_TRACE]", safeEventType, classifyOauthStage(location),
                                        Long.valueOf(stuckMs), safeUrlForJcefLog(location)});
                    }
                } else {
                    intermediarySinceMs.set(0L);
                    lastIntermediaryWarnMs.set(0L);
                }
                // This bypass is checked before the navChanged test, so it is logged on every tick
                // while the page stays on the bridge URL.
                if (isLocalhostNonceBridgeUrl(location)) {
                    logger.info("[JCEF][OA_TRACE] repostBypass reason=localhost_nonce_bridge eventType={} location={}",
                            safeEventType, safeUrlForJcefLog(location));
                    return;
                }
                // Reposts are considered only when the URL has just changed, never while a page
                // simply stays open.
                if (!navChanged) {
                    return;
                }
                String repostTarget = BrowserUtils.deriveOauthRepostTargetForJcef(location);
                if (StringUtils.isBlank(repostTarget)) {
                    if (isOauthRelatedLocation(location)) {
                        logger.info("[JCEF][OA_TRACE] repostNotNeeded eventType={} location={}", safeEventType,
                                safeUrlForJcefLog(location));
                    }
                    return;
                }
                if (!shouldRepostOauthTargetForFlow(originalTargetUrl, repostTarget)) {
                    logger.info("{} event=repostBypass reason=foxgpt_non_login_redirect eventType={} target={}",
                            new Object[]{"[JCEF][OA_PATH_TRACE]", safeEventType, safeUrlForJcefLog(repostTarget)});
                    return;
                }
                // 每个目标按冷却时间与时间窗口内次数限流
                String repostStateKey = buildOauthRepostStateKey(repostTarget);
                OauthRepostState state = repostStates.computeIfAbsent(repostStateKey, key -> new OauthRepostState(now));
                // Per repost key, the arguments are a 1200 ms cooldown, a 20000 ms window and at
                // most 2 attempts. Skipped attempts are logged at most once every 2500 ms.
                if (!state.tryAcquire(now, 1200L, 20000L, 2)) {
                    if (state.shouldLogRateLimit(now, 2500L, 20000L)) {
                        logger.info("[JCEF][OA_TRACE] repostSkippedRateLimited eventType={} target={} key={} attemptsInWindow={} windowMs={} cooldownMs={}",
                                new Object[]{safeEventType, safeUrlForJcefLog(repostTarget),
                                        safeUrlForJcefLog(repostStateKey), Integer.valueOf(state.getTriggerCount()),
                                        Long.valueOf(20000L), Long.valueOf(1200L)});
                    }
                    return;
                }
                String repostRedirectUrl = BrowserUtils.buildSsoRedirectUrlForJcef(repostTarget, safeEventType);
                logger.info("[JCEF][OA_TRACE] repostTriggered eventType={} target={} key={} redirect={}",
                        new Object[]{safeEventType, safeUrlForJcefLog(repostTarget), safeUrlForJcefLog(repostStateKey),
                                safeUrlForJcefLog(repostRedirectUrl)});
                logger.info("{} event=repostTriggered eventType={} targetStage={} redirectStage={} target={} redirect={}",
                        new Object[]{"[JCEF][OA_PATH_TRACE]", safeEventType, classifyOauthStage(repostTarget),
                                classifyOauthStage(repostRedirectUrl), safeUrlForJcefLog(repostTarget),
                                safeUrlForJcefLog(repostRedirectUrl)});
                // Checked again right before loading, because logging and building the redirect
                // URL happen after the earlier disposed checks.
                if (disposed != null && disposed.get()) {
                    return;
                }
                loadUrl(cefBrowser, repostRedirectUrl);
            } catch (Exception ex) {
                logger.debug("[JCEF][OA] repost watcher tick failed", ex);
            }
        }, 250L, 350L, TimeUnit.MILLISECONDS);
        return scheduler;
    }

    /**
     * The new watcher is started outside the lock and swapped in only if the baseline context is
     * still the one read at the start. If another thread replaced it first, the new watcher is
     * closed. The old watcher is always closed outside the lock.
     */
    private static void replaceBaselineOauthWatcherForTarget(String eventType, String originalTargetUrl, String reason) {
        TabContext current = baselineHostContext;
        if (current != null && current.browser() != null && !current.disposed().get()) {
            ScheduledExecutorService nextWatcher = startOauthRepostWatcher(current.browser(), eventType,
                    current.disposed(), originalTargetUrl, getCurrentUrl(current.browser()));
            ScheduledExecutorService previousWatcher = null;
            boolean replaced = false;
            synchronized (BASELINE_HOST_LOCK) {
                // 仅在基线上下文未被其他线程替换时才更新
                if (baselineHostContext == current) {
                    previousWatcher = current.oaWatcher();
                    baselineHostContext = new TabContext(current.browser(), current.client(), current.disposed(),
                            current.statusWatcher(), nextWatcher, current.externalFallbackUrl());
                    replaced = true;
                }
            }
            if (replaced) {
                if (previousWatcher != null && previousWatcher != nextWatcher) {
                    closeWatcher(previousWatcher);
                }
                logger.info("[JCEF][OA_TRACE] baselineWatcherReplaced reason={} eventType={} target={} oldPresent={} newPresent={}",
                        new Object[]{StringUtils.defaultIfBlank(reason, "unknown"),
                                normalizeOaEventTypeForJcef(eventType), safeUrlForJcefLog(originalTargetUrl),
                                Boolean.valueOf(previousWatcher != null), Boolean.valueOf(nextWatcher != null)});
                return;
            }
            closeWatcher(nextWatcher);
            logger.info("[JCEF][OA_TRACE] baselineWatcherReplaceSkipped reason={} target={} state=baseline_changed",
                    StringUtils.defaultIfBlank(reason, "unknown"), safeUrlForJcefLog(originalTargetUrl));
            return;
        }
        logger.info("[JCEF][OA_TRACE] baselineWatcherReplaceSkipped reason={} target={} state=baseline_not_ready",
                StringUtils.defaultIfBlank(reason, "unknown"), safeUrlForJcefLog(originalTargetUrl));
    }

    /**
     * A blank value enables the watcher. Otherwise only 1, true, yes or on enable it, and any
     * other value, including a typo, disables it.
     */
    private static boolean isOauthRepostWatcherEnabled() {
        String raw = StringUtils.trimToEmpty(System.getProperty("believe.jcef.oa.repost.watcher.enabled"));
        if (StringUtils.isBlank(raw)) {
            return true;
        }
        return isTruthyBooleanValue(raw);
    }

    /**
     * Unlike the watcher switch, an unrecognized value falls back to defaultValue. For example,
     * "maybe" gives the default, "OFF" gives false and " Yes " gives true.
     */
    private static boolean resolveBooleanProperty(String key, boolean defaultValue) {
        String raw = StringUtils.trimToEmpty(System.getProperty(key));
        if (StringUtils.isBlank(raw)) {
            return defaultValue;
        }
        String normalized = raw.toLowerCase(Locale.ROOT);
        if (!"0".equals(normalized) && !"false".equals(normalized) && !"no".equals(normalized)
                && !"off".equals(normalized)) {
            if (!"1".equals(normalized) && !"true".equals(normalized) && !"yes".equals(normalized)
                    && !"on".equals(normalized)) {
                return defaultValue;
            }
            return true;
        }
        return false;
    }

    private static boolean isTruthyBooleanValue(String raw) {
        String normalized = StringUtils.trimToEmpty(raw).toLowerCase(Locale.ROOT);
        return "1".equals(normalized) || "true".equals(normalized) || "yes".equals(normalized)
                || "on".equals(normalized);
    }

    private static boolean isReadinessGateEnabled() {
        // Boolean.parseBoolean accepts only "true", ignoring case, so "1" or "yes" turns the gate
        // off.
        return Boolean.parseBoolean(System.getProperty("believe.jcef.readiness.gate.enabled", "true"));
    }

    /**
     * A blank, non-numeric, zero or negative value gives 45 seconds; only invalid numbers are
     * logged.
     */
    private static long resolveEmbeddedSetupTimeoutSeconds() {
        String raw = StringUtils.trimToEmpty(System.getProperty("believe.jcef.embedded.setup.timeout.seconds"));
        if (StringUtils.isBlank(raw)) {
            return 45L;
        }
        try {
            long parsed = Long.parseLong(raw);
            return parsed <= 0L ? 45L : parsed;
        } catch (NumberFormatException ex) {
            logger.warn("[JCEF][EMBEDDED] invalid timeout {}={} fallback={}",
                    new Object[]{"believe.jcef.embedded.setup.timeout.seconds", raw, Long.valueOf(45L)});
            return 45L;
        }
    }

    private static boolean isInitRetryEnabled() {
        return Boolean.parseBoolean(System.getProperty("believe.jcef.init.retry.enabled", "true"));
    }

    /**
     * A blank, non-numeric, zero or negative value gives 30000 ms.
     */
    private static long resolveInitRetryCooldownMs() {
        String raw = StringUtils.trimToEmpty(System.getProperty("believe.jcef.init.retry.cooldown.ms"));
        if (StringUtils.isBlank(raw)) {
            return 30000L;
        }
        try {
            long parsed = Long.parseLong(raw);
            return parsed <= 0L ? 30000L : parsed;
        } catch (NumberFormatException ex) {
            logger.warn("[JCEF][INIT] invalid cooldown {}={} fallback={}",
                    new Object[]{"believe.jcef.init.retry.cooldown.ms", raw, Long.valueOf(30000L)});
            return 30000L;
        }
    }

}
