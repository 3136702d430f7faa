package com.zentaria.f914.util;

import com.zentaria.f914.browser.jcef.fx.JcefPageHost;
import com.zentaria.f914.browser.jcef.runtime.JcefVideoRedirectPolicy;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JcefBrowserLauncher {
    private static final Logger logger = LoggerFactory.getLogger(JcefBrowserLauncher.class);
    /**
     * Shared by every call on any thread and starts as "none". The last writer wins, so the value
     * describes only the most recent open attempt.
     */
    private static volatile String lastOpenFailureReason = "none";
    /**
     * Each open and each embedded attempt takes its own id, so one user action can log several
     * trace ids.
     */
    private static final AtomicLong OPEN_TRACE_SEQ = new AtomicLong(0L);

    private enum IntegrationMode {
        SWING_WINDOW,
        EMBEDDED,
        AUTO
    }

    private enum SwingWindowStyle {
        CHROME_TABBED,
        BASELINE_SINGLE
    }

    /**
     * Checks run in this order: blank target, video bypass, JCEF availability, token deferral,
     * then routing. A true result also covers opens that were deferred, sent to the external
     * browser, or that only focused an existing window.
     */
    public static boolean openOaUrl(String url, String title, String eventType, String displayUrl, String triggerSource) {
        long traceId = OPEN_TRACE_SEQ.incrementAndGet();
        String target = resolveNavigableInput(url);
        logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrl.enter target={} displayUrl={} title={} eventType={} triggerSource={} thread={}",
                traceId, safeUrlForJcefLog(target), safeUrlForJcefLog(displayUrl), StringUtils.defaultString(title),
                StringUtils.defaultString(eventType), StringUtils.defaultString(triggerSource), Thread.currentThread().getName());
        if (StringUtils.isBlank(target)) {
            setLastOpenFailureReason("blank_target_url");
            logger.warn("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrl.blankTarget", traceId);
            return false;
        }
        // Reports success, but the recorded reason shows the page went to the external browser and
        // not to JCEF.
        if (shouldBypassVideoToExternal(target)) {
            logger.info("[JCEF][VIDEO_BYPASS] stage=openOaUrl.external_only target={} reason=video_target", target);
            BrowserUtils.openExternalLink(target);
            setLastOpenFailureReason("video_bypassed_to_external");
            return true;
        }
        if (!isJcefAvailable()) {
            setLastOpenFailureReason("jcef_classes_unavailable");
            logger.warn("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrl.jcefUnavailable target={}", traceId, safeUrlForJcefLog(target));
            return false;
        }
        String safeEventType = normalizeOaEventTypeForJcef(eventType);
        logOaEventTypeNormalization("openOaUrl", eventType, safeEventType);
        String safeTriggerSource = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(triggerSource), "unknown");
        String normalizedTarget = BrowserUtils.normalizeWebViewTargetUrlForJcef(target);
        // Returns true before anything is shown. The real open comes later, from the token refresh
        // callback.
        if (deferOaOpenUntilSsoTokenReady(normalizedTarget, title, safeEventType, displayUrl, safeTriggerSource)) {
            setLastOpenFailureReason("none");
            return true;
        }
        String preparedTarget = prepareSignedSsoEntryUrlForOa(normalizedTarget, safeEventType);
        // Duplicate detection and fallback use the stable display URL. The prepared target can be
        // a fresh temp file URI on every call.
        String shownUrl = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(displayUrl), normalizedTarget);
        IntegrationMode mode = resolveIntegrationMode();
        logger.info("[JCEF][OA_TRACE] openOaUrl target={} preparedTarget={} displayUrl={} eventType={} integrationMode={} triggerSource={}",
                normalizedTarget,
                preparedTarget,
                shownUrl,
                safeEventType,
                mode,
                safeTriggerSource);
        logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrl.mode target={} prepared={} shown={} mode={} lastReason={}",
                traceId, safeUrlForJcefLog(normalizedTarget), safeUrlForJcefLog(preparedTarget), safeUrlForJcefLog(shownUrl), mode, getLastOpenFailureReason());
        if (mode == IntegrationMode.SWING_WINDOW) {
            if (!ensureJcefRuntimeReadyForOpen("openOaUrl.swingWindow", 0L)) {
                logger.warn("[JCEF][OA_TRACE] runtimeNotReady_returnFalse target={} eventType={} triggerSource={}",
                        preparedTarget, safeEventType, safeTriggerSource);
                return false;
            }
            // The baseline host is reused only when it is both the configured style and ready.
            // Otherwise a standalone window is opened asynchronously.
            if (resolveSwingWindowStyle() == SwingWindowStyle.BASELINE_SINGLE && isBaselineHostReady()) {
                String currentUrl = getBaselineHostCurrentUrl();
                // The OAuth watcher is replaced before the duplicate check, so it follows this
                // target even when the open is suppressed.
                replaceBaselineOauthWatcherForTarget(safeEventType, shownUrl, "oa_reuse_baseline");
                if (shouldSuppressDuplicateSwingOaOpen(shownUrl)) {
                    // A duplicate is only focused when the current page allows it. Otherwise it
                    // falls through and reloads the prepared target.
                    if (shouldFocusDuplicateSwingOaOpen(currentUrl)) {
                        logger.warn("[JCEF][OA_TRACE] suppressDuplicateSwingOpen displayUrl={} currentUrl={} eventType={} action=focus_existing_window triggerSource={}",
                                shownUrl, safeUrlForJcefLog(currentUrl), safeEventType, safeTriggerSource);
                        focusExistingSwingHostWindow("oa_duplicate_open_suppressed");
                        setLastOpenFailureReason("none");
                        return true;
                    }
                    logger.warn("[JCEF][OA_TRACE] duplicateSwingOpenReload displayUrl={} currentUrl={} currentStage={} eventType={} triggerSource={}",
                            shownUrl, safeUrlForJcefLog(currentUrl), classifyOauthStage(currentUrl), safeEventType, safeTriggerSource);
                } else {
                    logger.info("[JCEF][OA_TRACE] reuseBaselineSwingOpen displayUrl={} currentUrl={} currentStage={} eventType={} triggerSource={}",
                            shownUrl, safeUrlForJcefLog(currentUrl), classifyOauthStage(currentUrl), safeEventType, safeTriggerSource);
                }
                updateBaselineExternalFallbackUrl(shownUrl, "oa_reuse_baseline_reload");
                loadUrlOnExistingBaselineHost(preparedTarget);
                rememberSwingOaOpen(shownUrl);
                focusExistingSwingHostWindow("oa_reuse_baseline_reload");
                setLastOpenFailureReason("none");
                return true;
            }
            logger.info("[JCEF][OA_TRACE] route.swingWindow target={} eventType={} triggerSource={}",
                    preparedTarget, safeEventType, safeTriggerSource);
            logger.warn("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrl.routeSwingWindow target={} reason=integrationModeSwingWindow",
                    traceId, safeUrlForJcefLog(preparedTarget));
            rememberSwingOaOpen(shownUrl);
            openStandaloneWindowAsync(preparedTarget, title, safeEventType, shownUrl);
            setLastOpenFailureReason("none");
            return true;
        }
        // Every mode other than SWING_WINDOW, AUTO included, takes the embedded route.
        boolean embeddedOpened = tryOpenEmbeddedInMainWindow(preparedTarget, title, safeEventType, shownUrl);
        logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrl.embeddedResult target={} opened={} lastReason={}",
                traceId, safeUrlForJcefLog(preparedTarget), embeddedOpened, getLastOpenFailureReason());
        if (embeddedOpened) {
            setLastOpenFailureReason("none");
            return true;
        }
        // Keeps a more specific reason recorded by the embedded attempt. Only the neutral "none"
        // is replaced.
        if ("none".equalsIgnoreCase(lastOpenFailureReason)) {
            setLastOpenFailureReason("oa_embedded_open_failed");
        }
        logger.warn("[JCEF][OPEN_TRACE] stage=openOaUrl.embeddedUnavailable_returnFalse target={}", preparedTarget);
        return false;
    }

    // Writes data:text/html URLs to a temporary HTML file and returns its file URI.
    private static String prepareNavigableUrl(String rawUrl) {
        // Null and whitespace-only input come back as an empty string.
        String url = StringUtils.trimToEmpty(rawUrl);
        if (StringUtils.isBlank(url)) {
            return url;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("data:text/html")) {
            return url;
        }
        try {
            int commaIndex = url.indexOf(',');
            // A comma at the end means an empty payload, so the raw URL is returned unchanged.
            if (commaIndex <= 0 || commaIndex >= url.length() - 1) {
                return url;
            }
            String meta = url.substring(0, commaIndex).toLowerCase(Locale.ROOT);
            String payload = url.substring(commaIndex + 1);
            String html;
            // The meta part was lowercased, so ";BASE64" is also treated as Base64.
            if (meta.contains(";base64")) {
                byte[] bytes = Base64.getDecoder().decode(payload);
                html = new String(bytes, StandardCharsets.UTF_8);
            } else {
                // URLDecoder also turns '+' into a space. For example, "data:text/html,%3Cb%3Ehi"
                // gives "<b>hi".
                html = URLDecoder.decode(payload, StandardCharsets.UTF_8);
            }
            // One temp file is created per call. Files remain until the JVM exits.
            Path tempHtml = Files.createTempFile("believe-jcef-sso-", ".html");
            Files.writeString(tempHtml, html, StandardCharsets.UTF_8);
            tempHtml.toFile().deleteOnExit();
            String resolved = tempHtml.toUri().toString();
            logger.info("[JCEF] data url converted to temp html: {}", resolved);
            return resolved;
        } catch (Exception ex) {
            logger.warn("[JCEF] failed to convert data url, fallback to raw data url", ex);
            return url;
        }
    }

    /**
     * The strict variant throws IllegalArgumentException for anything that is not HTTP(S) with a
     * host. Build failures are wrapped in IllegalStateException instead of falling back.
     */
    public static String prepareSignedSsoEntryUrl(String targetUrl, String eventType) {
        String normalizedTarget = StringUtils.trimToEmpty(targetUrl);
        if (!isHttpUrlWithHost(normalizedTarget)) {
            throw new IllegalArgumentException("targetUrl must be HTTP(S)");
        }
        try {
            return buildSignedSsoEntryUrl(normalizedTarget, eventType);
        } catch (Exception ex) {
            logger.warn("[JCEF][OA_TRACE] initialSignedPost failed target={} eventType={} action=reject reason={}",
                    safeUrlForJcefLog(normalizedTarget),
                    StringUtils.defaultString(eventType),
                    ex.getClass().getSimpleName());
            throw new IllegalStateException("Unable to prepare signed SSO entry", ex);
        }
    }

    /**
     * The lenient variant used by openOaUrl falls back to navigating the target directly, without
     * a signed entry.
     */
    private static String prepareSignedSsoEntryUrlForOa(String targetUrl, String eventType) {
        String normalizedTarget = StringUtils.trimToEmpty(targetUrl);
        if (!isHttpUrlWithHost(normalizedTarget)) {
            return prepareNavigableUrl(normalizedTarget);
        }
        try {
            return buildSignedSsoEntryUrl(normalizedTarget, eventType);
        } catch (Exception ex) {
            logger.warn("[JCEF][OA_TRACE] initialSignedPost failed target={} eventType={} fallback=direct reason={}",
                    safeUrlForJcefLog(normalizedTarget),
                    StringUtils.defaultString(eventType),
                    ex.getClass().getSimpleName());
            return prepareNavigableUrl(normalizedTarget);
        }
    }

    /**
     * Wraps the gateway POST page in a Base64 data URL, then turns it into a temp file URI. If
     * that conversion fails, the result stays a data URL.
     */
    private static String buildSignedSsoEntryUrl(String normalizedTarget, String eventType) throws Exception {
        String gatewayUrl = BrowserUtils.buildSsoGatewayUrlForJcef(normalizedTarget);
        String postHtml = SsoRedirectServer.buildPostHtml(gatewayUrl, eventType);
        String dataUrl = "data:text/html;base64," + Base64.getEncoder()
                .encodeToString(postHtml.getBytes(StandardCharsets.UTF_8));
        String prepared = prepareNavigableUrl(dataUrl);
        logger.info("[JCEF][OA_TRACE] initialSignedPost target={} gateway={} eventType={} entry={}",
                safeUrlForJcefLog(normalizedTarget),
                safeUrlForJcefLog(gatewayUrl),
                StringUtils.defaultString(eventType),
                safeUrlForJcefLog(prepared));
        return prepared;
    }

    private static boolean isHttpUrlWithHost(String targetUrl) {
        if (!isHttpUrl(targetUrl)) {
            return false;
        }
        try {
            // URI.create throws on illegal characters, and that case yields false here.
            URI uri = URI.create(StringUtils.trimToEmpty(targetUrl));
            return StringUtils.isNotBlank(uri.getHost());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Blank values and placeholder values become "1". Apart from the first literal, the
     * placeholders are compared case-insensitively.
     */
    private static String normalizeOaEventTypeForJcef(String eventType) {
        String normalized = StringUtils.trimToEmpty(eventType);
        if (StringUtils.isBlank(normalized)
                || "未知".equals(normalized)
                || "unknown".equalsIgnoreCase(normalized)
                || "undefined".equalsIgnoreCase(normalized)
                || "null".equalsIgnoreCase(normalized)) {
            return "1";
        }
        return normalized;
    }

    private static boolean deferOaOpenUntilSsoTokenReady(String normalizedTarget, String title, String eventType,
            String displayUrl, String triggerSource) {
        boolean deferred = shouldDeferSsoTokenRefresh(triggerSource,
                OAuthTokenRefreshManager.isSessionTokenRefreshRecommendedForSso());
        if (!deferred) {
            return false;
        }
        String safeTriggerSource = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(triggerSource), "unknown");
        // The marker makes shouldDeferSsoTokenRefresh return false on the retry, so an open is
        // deferred at most once.
        String retryTriggerSource = safeTriggerSource + ":after_sso_token_check";
        logger.info("[JCEF][OA_TRACE] deferOpenForSsoTokenRefresh target={} eventType={} triggerSource={}",
                safeUrlForJcefLog(normalizedTarget),
                StringUtils.defaultString(eventType),
                safeTriggerSource);
        CompletableFuture
                .supplyAsync(() -> OAuthTokenRefreshManager.ensureFreshSessionTokenForSso("jcef_open"))
                .whenComplete((token, ex) -> {
                    // A failed refresh is only logged. The open is retried either way.
                    if (ex != null) {
                        logger.warn("[JCEF][OA_TRACE] ssoTokenRefreshBeforeOpen failed target={} triggerSource={} reason={}",
                                safeUrlForJcefLog(normalizedTarget),
                                safeTriggerSource,
                                ex.toString());
                    }
                    Runnable retryOpen = () -> openOaUrl(normalizedTarget, title, eventType, displayUrl, retryTriggerSource);
                    try {
                        Platform.runLater(retryOpen);
                    } catch (IllegalStateException platformEx) {
                        logger.warn("[JCEF][OA_TRACE] platformUnavailableForSsoRetry target={} triggerSource={} action=direct_retry",
                                safeUrlForJcefLog(normalizedTarget),
                                retryTriggerSource,
                                platformEx);
                        retryOpen.run();
                    }
                });
        return true;
    }

    private static boolean shouldDeferSsoTokenRefresh(String triggerSource, boolean refreshRecommended) {
        String source = StringUtils.defaultString(triggerSource);
        // The marker may appear anywhere in the source, in any case. A null source counts as
        // empty.
        return refreshRecommended && !StringUtils.containsIgnoreCase(source, "after_sso_token_check");
    }

    static boolean shouldDeferSsoTokenRefreshForTest(String triggerSource, boolean refreshRecommended) {
        return shouldDeferSsoTokenRefresh(triggerSource, refreshRecommended);
    }

    private static void logOaEventTypeNormalization(String source, String rawEventType, String normalizedEventType) {
        String raw = StringUtils.trimToEmpty(rawEventType);
        String normalized = StringUtils.defaultString(normalizedEventType);
        // The trimmed raw value is compared, so trimming alone is not logged.
        if (StringUtils.equals(raw, normalized)) {
            return;
        }
        logger.info("[JCEF][OA_TRACE] eventTypeNormalized source={} raw={} normalized={}",
                StringUtils.defaultIfBlank(source, "unknown"),
                StringUtils.defaultString(rawEventType),
                normalized);
    }

    private static boolean isHttpUrl(String url) {
        String lower = StringUtils.defaultString(url).toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    private static boolean shouldBypassVideoToExternal(String targetUrl) {
        return JcefVideoRedirectPolicy.isVideoRedirectEnabled() && JcefVideoRedirectPolicy.isTopLevelVideoUrl(targetUrl);
    }

    /**
     * Runs the embedded open on the FX thread. Called from that thread, it runs directly, because
     * waiting there for a task queued to the same thread would always time out.
     */
    private static boolean tryOpenEmbeddedInMainWindow(String url, String title) {
        long traceId = OPEN_TRACE_SEQ.incrementAndGet();
        logger.info("[JCEF][OPEN_TRACE] traceId={} stage=tryOpenEmbedded.enter url={}", traceId, url);
        try {
            MainWindowsController controller = BelieveManager.getSessionManager().getMainWindowsController();
            if (controller == null) {
                setLastOpenFailureReason("no_main_window_controller");
                logger.warn("[JCEF][OPEN_TRACE] traceId={} stage=tryOpenEmbedded.noController", traceId);
                return false;
            }
            if (Platform.isFxApplicationThread()) {
                boolean ok = openEmbeddedOnFx(controller, url, title);
                logger.info("[JCEF][OPEN_TRACE] traceId={} stage=tryOpenEmbedded.fxDirect result={}", traceId, ok);
                return ok;
            }
            CompletableFuture<Boolean> result = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    result.complete(openEmbeddedOnFx(controller, url, title));
                } catch (Exception ex) {
                    logger.warn("[JCEF] openEmbeddedOnFx failed url={}", url, ex);
                    result.complete(false);
                }
            });
            // On the 3 second timeout the caught TimeoutException yields false. The queued task
            // still runs later and may still attach the page.
            boolean ok = result.get(3, TimeUnit.SECONDS);
            logger.info("[JCEF][OPEN_TRACE] traceId={} stage=tryOpenEmbedded.fxAsync result={}", traceId, ok);
            return ok;
        } catch (Exception ex) {
            setLastOpenFailureReason("try_open_embedded_exception:" + ex.getClass().getSimpleName());
            logger.warn("[JCEF] tryOpenEmbeddedInMainWindow failed url={}", url, ex);
            logger.warn("[JCEF][OPEN_TRACE] traceId={} stage=tryOpenEmbedded.exception error={}", traceId, ex.toString());
            return false;
        }
    }

    /**
     * The display URL defaults to the target URL.
     */
    private static boolean tryOpenEmbeddedInMainWindow(String url, String title, String eventType) {
        return tryOpenEmbeddedInMainWindow(url, title, eventType, url);
    }

    /**
     * Same thread handling and 3 second limit as the two-argument variant. Failures record a
     * reason with an "oa" marker.
     */
    private static boolean tryOpenEmbeddedInMainWindow(String url, String title, String eventType, String displayUrl) {
        long traceId = OPEN_TRACE_SEQ.incrementAndGet();
        logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=tryOpenEmbeddedOA.enter url={} displayUrl={} title={} eventType={} fxThread={} thread={}",
                traceId, safeUrlForJcefLog(url), safeUrlForJcefLog(displayUrl), StringUtils.defaultString(title),
                StringUtils.defaultString(eventType), Platform.isFxApplicationThread(), Thread.currentThread().getName());
        try {
            MainWindowsController controller = BelieveManager.getSessionManager().getMainWindowsController();
            if (controller == null) {
                setLastOpenFailureReason("no_main_window_controller");
                logger.warn("[JCEF][ROUTE_TRACE] traceId={} stage=tryOpenEmbeddedOA.noController", traceId);
                return false;
            }
            if (Platform.isFxApplicationThread()) {
                boolean ok = openEmbeddedOnFx(controller, url, title, eventType, displayUrl);
                logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=tryOpenEmbeddedOA.fxDirect result={} lastReason={}",
                        traceId, ok, getLastOpenFailureReason());
                return ok;
            }
            CompletableFuture<Boolean> result = new CompletableFuture<>();
            Platform.runLater(() -> {
                try {
                    result.complete(openEmbeddedOnFx(controller, url, title, eventType, displayUrl));
                } catch (Exception ex) {
                    logger.warn("[JCEF] openEmbeddedOnFx(OA) failed url={}", url, ex);
                    result.complete(false);
                }
            });
            boolean ok = result.get(3, TimeUnit.SECONDS);
            logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=tryOpenEmbeddedOA.fxAsync result={} lastReason={}",
                    traceId, ok, getLastOpenFailureReason());
            return ok;
        } catch (Exception ex) {
            setLastOpenFailureReason("try_open_embedded_oa_exception:" + ex.getClass().getSimpleName());
            logger.warn("[JCEF] tryOpenEmbeddedInMainWindow(OA) failed url={}", url, ex);
            logger.warn("[JCEF][ROUTE_TRACE] traceId={} stage=tryOpenEmbeddedOA.exception url={} error={}",
                    traceId, safeUrlForJcefLog(url), ex.toString());
            return false;
        }
    }

    /**
     * Must run on the FX thread. The JVM export check comes before any host is created.
     */
    private static boolean openEmbeddedOnFx(MainWindowsController controller, String url, String title) {
        if (controller == null) {
            return false;
        }
        if (!hasRequiredSwingNodeExports()) {
            setLastOpenFailureReason("missing_jvm_exports");
            logger.warn("[JCEF][OPEN_TRACE] stage=openEmbeddedOnFx.skip reason=missing_jvm_exports");
            return false;
        }
        try {
            String target = resolveNavigableInput(url);
            JcefPageHost pageHost = new JcefPageHost(false, false);
            logger.info("[JCEF][OPEN_TRACE] stage=openEmbeddedOnFx.pageHostCreated target={}", target);
            Runnable cleanup = pageHost::shutdownHost;
            // The host is handed to the controller, with shutdownHost as its cleanup, before a
            // page is loaded into it.
            controller.showEmbeddedWebContent(pageHost, false, cleanup);
            pageHost.load(target);
            logger.info("[JCEF][OPEN_TRACE] stage=openEmbeddedOnFx.pageHostLoaded target={}", target);
            logger.info("[JCEF] embedded route switched to JcefPageHost target={}", target);
            logger.info("[JCEF][OPEN_TRACE] stage=openEmbeddedOnFx.attached target={}", target);
            return true;
        } catch (Exception ex) {
            setLastOpenFailureReason("open_embedded_fx_exception:" + ex.getClass().getSimpleName());
            logger.warn("[JCEF] openEmbeddedOnFx via JcefPageHost failed url={}", url, ex);
            logger.warn("[JCEF][OPEN_TRACE] stage=openEmbeddedOnFx.failed url={} error={}", url, ex.toString());
            return false;
        }
    }

    /**
     * The display URL defaults to the target URL.
     */
    private static boolean openEmbeddedOnFx(MainWindowsController controller, String url, String title, String eventType) {
        return openEmbeddedOnFx(controller, url, title, eventType, url);
    }

}
