package com.zentaria.f914.util;

import com.zentaria.f914.browser.jcef.bridge.O365CalendarBridgePolicy;
import com.zentaria.f914.browser.jcef.fx.JcefPageHost;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JcefBrowserLauncher {
    private static final Logger logger = LoggerFactory.getLogger(JcefBrowserLauncher.class);
    /**
     * The literal "none" means no recorded failure; callers compare it case-insensitively before
     * overwriting, so a more specific reason set deeper in the call chain survives. Even some
     * successful paths leave a non-"none" value, such as the video bypass.
     */
    private static volatile String lastOpenFailureReason = "none";
    /**
     * One sequence is shared by all entry points, so the trace IDs in the logs are unique across
     * them. The first ID is 1.
     */
    private static final AtomicLong OPEN_TRACE_SEQ = new AtomicLong(0);
    /**
     * Read without a lock from several threads. Callers copy it to a local before checking it,
     * because it may change between reads.
     */
    private static volatile JFrame baselineHostFrame;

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
     * 校验可信 O365 行事历后关闭当前 baseline host。
     *
     * @param reason 关闭原因，仅用于诊断日志。
     * @return 满足可信页面条件时返回 true。
     */
    public static boolean closeTrustedO365Window(String reason) {
        String currentUrl = getBaselineHostCurrentUrl();
        JFrame frame = baselineHostFrame;
        // This first check runs on the caller's thread, so callers get an immediate false for an
        // untrusted page or a missing host.
        if (!O365CalendarBridgePolicy.isTrustedO365CalendarPage(currentUrl)
                || frame == null
                || !frame.isDisplayable()) {
            logger.warn("[JCEF][O365_CLOSE] skip reason={} currentUrl={} baselineReady={}",
                    StringUtils.defaultIfBlank(reason, "unknown"),
                    safeUrlForJcefLog(currentUrl),
                    frame != null && frame.isDisplayable());
            return false;
        }
        SwingUtilities.invokeLater(() -> {
            JFrame currentFrame = baselineHostFrame;
            String latestUrl = getBaselineHostCurrentUrl();
            // Re-check on the EDT, because the host can be replaced, disposed or navigated away
            // between the caller-thread check and this task running. The identity comparison stops
            // a newer host from being closed under an old request.
            if (currentFrame == null
                    || currentFrame != frame
                    || !currentFrame.isDisplayable()
                    || !O365CalendarBridgePolicy.isTrustedO365CalendarPage(latestUrl)) {
                logger.warn("[JCEF][O365_CLOSE] cancelled reason={} currentUrl={}",
                        StringUtils.defaultIfBlank(reason, "unknown"),
                        safeUrlForJcefLog(latestUrl));
                return;
            }
            logger.info("[JCEF][O365_CLOSE] dispose baseline host reason={} currentUrl={}",
                    StringUtils.defaultIfBlank(reason, "unknown"),
                    safeUrlForJcefLog(latestUrl));
            // Plain dispose is the fallback whenever the Mac-specific close reports that it did
            // not handle the frame.
            if (!closeBaselineHostOnMac(currentFrame)) {
                currentFrame.dispose();
            }
        });
        // True means the close was scheduled, not that it happened; the EDT task can still cancel
        // it.
        return true;
    }

    private static boolean isMacProcessShutdownReason(String reason) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Only macOS can report a process-shutdown reason; on any other OS this is false whatever
        // the reason says.
        if (!os.contains("mac")) {
            return false;
        }
        // A null reason becomes empty and matches nothing. Matching is a case-insensitive
        // substring test, so "MAC_APP_STOP_x" also counts.
        String normalized = StringUtils.defaultString(reason).toLowerCase(Locale.ROOT);
        return normalized.contains("app_stop")
                || normalized.contains("app_shutdown")
                || normalized.contains("process_shutdown");
    }

    public static boolean openManagedPopupWindow(String popupUrl) {
        String target = resolveNavigableInput(popupUrl);
        if (StringUtils.isBlank(target)) {
            return false;
        }
        SwingUtilities.invokeLater(() -> openPopupOnEdt(target, "Believe Popup"));
        // True only means the popup was queued on the EDT; failures inside it are not reported
        // here.
        return true;
    }

    public static Node createEmbeddedBrowserNode_v2(String url, double width, double height, String title) {
        long traceId = OPEN_TRACE_SEQ.incrementAndGet();
        String target = resolveNavigableInput(url);
        logger.info("[JCEF][EMBEDDED_NODE_V2] traceId={} stage=enter target={} title={} width={} height={}",
                traceId,
                safeUrlForJcefLog(target),
                StringUtils.defaultString(title),
                width,
                height);
        // Each early return yields null, and lastOpenFailureReason records why so the caller can
        // tell the cases apart.
        if (StringUtils.isBlank(target)) {
            setLastOpenFailureReason("blank_target_url");
            logger.warn("[JCEF][EMBEDDED_NODE_V2] traceId={} stage=blankTarget", traceId);
            return null;
        }
        if (!isJcefAvailable()) {
            setLastOpenFailureReason("jcef_classes_unavailable");
            logger.warn("[JCEF][EMBEDDED_NODE_V2] traceId={} stage=jcefUnavailable", traceId);
            return null;
        }
        if (!hasRequiredSwingNodeExports()) {
            setLastOpenFailureReason("missing_jvm_exports");
            logger.warn("[JCEF][EMBEDDED_NODE_V2] traceId={} stage=missingExports", traceId);
            return null;
        }
        if (!ensureJcefRuntimeReadyForOpen("embedded.node_v2", traceId)) {
            logger.warn("[JCEF][EMBEDDED_NODE_V2] traceId={} stage=runtimeNotReady target={}",
                    traceId, safeUrlForJcefLog(target));
            return null;
        }
        try {
            JcefPageHost pageHost = new JcefPageHost(false, false);
            StackPane container = new StackPane(pageHost);
            // A width or height of zero or less leaves that axis unconstrained. A positive value
            // pins min, pref and max to it on both nodes, so the layout cannot stretch or shrink
            // the browser.
            if (width > 0) {
                container.setMinWidth(width);
                container.setPrefWidth(width);
                container.setMaxWidth(width);
                pageHost.setMinWidth(width);
                pageHost.setPrefWidth(width);
                pageHost.setMaxWidth(width);
            }
            if (height > 0) {
                container.setMinHeight(height);
                container.setPrefHeight(height);
                container.setMaxHeight(height);
                pageHost.setMinHeight(height);
                pageHost.setPrefHeight(height);
                pageHost.setMaxHeight(height);
            }
            // These flags are created once per node and captured by the scene listener. Their
            // state therefore survives repeated scene changes, such as detaching and reattaching
            // the node.
            AtomicBoolean loadOnce = new AtomicBoolean(false);
            AtomicBoolean shutdownOnce = new AtomicBoolean(false);
            // The page is loaded lazily once the container is attached to a scene.
            container.sceneProperty().addListener((observable, oldScene, newScene) ->
                    _lambda$createEmbeddedBrowserNode_v2$19(loadOnce, traceId, target, container, pageHost, shutdownOnce, observable, oldScene, newScene));
            logger.info("[JCEF][EMBEDDED_NODE_V2] traceId={} stage=created_deferred_load target={}",
                    traceId, safeUrlForJcefLog(target));
            return container;
        } catch (Exception ex) {
            setLastOpenFailureReason("embedded_node_v2_exception:" + ex.getClass().getSimpleName());
            logger.warn("[JCEF][EMBEDDED_NODE_V2] traceId={} stage=exception target={}",
                    traceId, safeUrlForJcefLog(target), ex);
            return null;
        }
    }

    /**
     * 对外统一入口。
     */
    public static boolean openUrl(String url, String title) {
        long traceId = OPEN_TRACE_SEQ.incrementAndGet();
        String resolvedTarget = resolveNavigableInput(url);
        // The video check runs before the blank check and before the JCEF availability check. A
        // video target opens externally and reports success while leaving a diagnostic reason
        // behind.
        if (shouldBypassVideoToExternal(resolvedTarget)) {
            logger.info("[JCEF][VIDEO_BYPASS] stage=openUrl.external_only target={} reason=video_target", resolvedTarget);
            BrowserUtils.openExternalLink(resolvedTarget);
            setLastOpenFailureReason("video_bypassed_to_external");
            return true;
        }
        String preparedTarget;
        if (shouldForceSignedSsoForGenericOpen(resolvedTarget)) {
            preparedTarget = prepareSignedSsoEntryUrlForOa(resolvedTarget, "1");
            logger.info("[JCEF][OPEN_TRACE] traceId={} stage=openUrl.forceSignedSso target={} prepared={}",
                    traceId, resolvedTarget, preparedTarget);
        } else {
            preparedTarget = prepareNavigableUrl(resolvedTarget);
        }
        IntegrationMode mode = resolveIntegrationMode();
        // This clears any reason left by an earlier open, so later failures in this call are not
        // masked.
        setLastOpenFailureReason("none");
        logger.info("[JCEF][OPEN_TRACE] traceId={} stage=openUrl.enter target={} title={} integrationMode={}",
                traceId, preparedTarget, StringUtils.defaultString(title), mode);
        if (!isJcefAvailable()) {
            setLastOpenFailureReason("jcef_classes_unavailable");
            logger.warn("[JCEF][OPEN_TRACE] traceId={} stage=openUrl.unavailable", traceId);
            return false;
        }
        if (mode == IntegrationMode.SWING_WINDOW) {
            if (!ensureJcefRuntimeReadyForOpen("openUrl.swingWindow", traceId)) {
                logger.warn("[JCEF][OPEN_TRACE] traceId={} stage=openUrl.runtimeNotReady_returnFalse target={}",
                        traceId, preparedTarget);
                return false;
            }
            logger.info("[JCEF][OPEN_TRACE] traceId={} stage=openUrl.route.swingWindow target={}",
                    traceId, preparedTarget);
            openStandaloneWindowAsync(preparedTarget, title);
            return true;
        }
        // EMBEDDED and AUTO both take this path; neither falls back to a standalone window if
        // embedding fails.
        boolean embeddedOpened = tryOpenEmbeddedInMainWindow(preparedTarget, title);
        if (embeddedOpened) {
            setLastOpenFailureReason("none");
            logger.info("[JCEF][OPEN_TRACE] traceId={} stage=openUrl.embeddedOpened", traceId);
            return true;
        }
        // The generic reason is set only if the embedded attempt did not already record a more
        // specific one.
        if ("none".equalsIgnoreCase(lastOpenFailureReason)) {
            setLastOpenFailureReason("embedded_open_failed");
        }
        logger.warn("[JCEF][OPEN_TRACE] traceId={} stage=openUrl.embeddedUnavailable_returnFalse", traceId);
        return false;
    }

    private static boolean shouldForceSignedSsoForGenericOpen(String targetUrl) {
        if (!isHttpUrl(targetUrl)) {
            return false;
        }
        try {
            URI uri = URI.create(StringUtils.trimToEmpty(targetUrl));
            String host = StringUtils.defaultString(uri.getHost()).toLowerCase(Locale.ROOT);
            // This exact host always gets a signed SSO entry. Other hosts ending in
            // ".corp.example" get one only when the query holds "silentsignin=", matched
            // case-insensitively. The bare domain "corp.example" never matches the suffix.
            if ("assistant.corp.example".equals(host)) {
                return true;
            }
            return host.endsWith(".corp.example")
                    && StringUtils.containsIgnoreCase(StringUtils.defaultString(uri.getRawQuery()), "silentsignin=");
        } catch (Exception ignored) {
            // For input that URI.create rejects, a looser substring test is used. Example:
            // "x.corp.example" anywhere in the text plus "silentSignIn=" still returns true.
            String lower = StringUtils.defaultString(targetUrl).toLowerCase(Locale.ROOT);
            return lower.contains("//assistant.corp.example")
                    || (lower.contains(".corp.example") && lower.contains("silentsignin="));
        }
    }

    /**
     * OA 跳转统一入口（URL + title + eventType）。
     */
    public static boolean openOaUrl(String url, String title, String eventType) {
        // This legacy entry passes the raw url as the display URL, so duplicate tracking keys on
        // it.
        return openOaUrl(url, title, eventType, url, "openOaUrl:legacy_entry");
    }

    public static boolean openOaUrl(String url, String title, String eventType, String displayUrl) {
        return openOaUrl(url, title, eventType, displayUrl, "openOaUrl:display_entry");
    }

    public static boolean openOaUrlEmbeddedInMainWindow(
            String url,
            String title,
            String eventType,
            String displayUrl,
            String triggerSource) {
        long traceId = OPEN_TRACE_SEQ.incrementAndGet();
        String target = resolveNavigableInput(url);
        logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrlEmbeddedInMainWindow.enter target={} displayUrl={} title={} eventType={} triggerSource={} thread={}",
                traceId,
                safeUrlForJcefLog(target),
                safeUrlForJcefLog(displayUrl),
                StringUtils.defaultString(title),
                StringUtils.defaultString(eventType),
                StringUtils.defaultString(triggerSource),
                Thread.currentThread().getName());
        // Here the blank check comes before the video bypass, unlike in openUrl.
        if (StringUtils.isBlank(target)) {
            setLastOpenFailureReason("blank_target_url");
            return false;
        }
        if (shouldBypassVideoToExternal(target)) {
            logger.info("[JCEF][VIDEO_BYPASS] stage=openOaUrlEmbeddedInMainWindow.external_only target={} reason=video_target", target);
            BrowserUtils.openExternalLink(target);
            setLastOpenFailureReason("video_bypassed_to_external");
            return true;
        }
        if (!isJcefAvailable()) {
            setLastOpenFailureReason("jcef_classes_unavailable");
            logger.warn("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrlEmbeddedInMainWindow.jcefUnavailable target={}",
                    traceId, safeUrlForJcefLog(target));
            return false;
        }
        String safeEventType = normalizeOaEventTypeForJcef(eventType);
        logOaEventTypeNormalization("openOaUrlEmbeddedInMainWindow", eventType, safeEventType);
        String normalizedTarget = BrowserUtils.normalizeWebViewTargetUrlForJcef(target);
        String preparedTarget = prepareSignedSsoEntryUrlForOa(normalizedTarget, safeEventType);
        // Duplicate tracking and the OAuth watcher use this display URL rather than the prepared
        // target. A blank displayUrl falls back to the normalized target.
        String shownUrl = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(displayUrl), normalizedTarget);

        if (isBaselineHostReady()) {
            String currentUrl = getBaselineHostCurrentUrl();
            // The watcher is replaced before the duplicate check, so it is updated even when the
            // open only focuses the existing window.
            replaceBaselineOauthWatcherForTarget(safeEventType, shownUrl, "embedded_main_pane_reuse_baseline");
            // A duplicate open either focuses the existing window or reloads it.
            if (shouldSuppressDuplicateSwingOaOpen(shownUrl)) {
                // A suppressed duplicate returns without loading only when the current page allows
                // focusing. Otherwise it falls through and reloads the existing baseline host.
                if (shouldFocusDuplicateSwingOaOpen(currentUrl)) {
                    logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrlEmbeddedInMainWindow.reuseBaselineDuplicate target={} currentUrl={} action=focus_existing_window",
                            traceId, safeUrlForJcefLog(shownUrl), safeUrlForJcefLog(currentUrl));
                    focusExistingSwingHostWindow("embedded_main_pane_duplicate_open_suppressed");
                    setLastOpenFailureReason("none");
                    return true;
                }
                logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrlEmbeddedInMainWindow.reloadDuplicate target={} currentUrl={} currentStage={} action=reload_existing_baseline",
                        traceId,
                        safeUrlForJcefLog(shownUrl),
                        safeUrlForJcefLog(currentUrl),
                        classifyOauthStage(currentUrl));
            }
            logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrlEmbeddedInMainWindow.reuseBaseline target={} currentUrl={} action=load_existing_baseline",
                    traceId, safeUrlForJcefLog(shownUrl), safeUrlForJcefLog(currentUrl));
            loadUrlOnExistingBaselineHost(preparedTarget);
            rememberSwingOaOpen(shownUrl);
            focusExistingSwingHostWindow("embedded_main_pane_reuse_baseline_reload");
            setLastOpenFailureReason("none");
            return true;
        }
        if (resolveIntegrationMode() == IntegrationMode.SWING_WINDOW
                && resolveSwingWindowStyle() == SwingWindowStyle.BASELINE_SINGLE) {
            if (!ensureJcefRuntimeReadyForOpen("openOaUrlEmbeddedInMainWindow.baselineSingle", traceId)) {
                logger.warn("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrlEmbeddedInMainWindow.baselineRuntimeNotReady target={} eventType={} triggerSource={}",
                        traceId, safeUrlForJcefLog(preparedTarget), safeEventType, StringUtils.defaultString(triggerSource));
                return false;
            }
            logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrlEmbeddedInMainWindow.routeBaselineSingle target={} eventType={} triggerSource={}",
                    traceId, safeUrlForJcefLog(preparedTarget), safeEventType, StringUtils.defaultString(triggerSource));
            // The open is recorded before the window is created asynchronously, so the record
            // exists even before the window appears.
            rememberSwingOaOpen(shownUrl);
            openStandaloneWindowAsync(preparedTarget, title, safeEventType, shownUrl);
            setLastOpenFailureReason("none");
            return true;
        }
        boolean embeddedOpened = tryOpenEmbeddedInMainWindow(preparedTarget, title, safeEventType, shownUrl);
        logger.info("[JCEF][ROUTE_TRACE] traceId={} stage=openOaUrlEmbeddedInMainWindow.embeddedResult target={} opened={} lastReason={}",
                traceId, safeUrlForJcefLog(preparedTarget), embeddedOpened, getLastOpenFailureReason());
        if (embeddedOpened) {
            setLastOpenFailureReason("none");
            return true;
        }
        // A reason already set by the embedded attempt is kept; only "none" is replaced.
        if ("none".equalsIgnoreCase(lastOpenFailureReason)) {
            setLastOpenFailureReason("oa_embedded_open_failed");
        }
        return false;
    }
}
