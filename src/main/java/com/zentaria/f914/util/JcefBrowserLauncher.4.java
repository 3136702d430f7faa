package com.zentaria.f914.util;
import com.zentaria.f914.browser.jcef.bridge.BrowserBridgeManager;
import com.zentaria.f914.mainwindows.MainWindowsController;

import java.awt.BorderLayout;
import java.awt.Component;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Platform;
import javafx.embed.swing.SwingNode;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Desktop launcher that prefers JCEF (if available) and falls back.
 */
public final class JcefBrowserLauncher {
    private static final Logger logger = LoggerFactory.getLogger(JcefBrowserLauncher.class);
    private static final BrowserBridgeManager DESKTOP_BRIDGE_MANAGER =
            new BrowserBridgeManager(JcefBrowserLauncher.ATTENDANCE_REDIRECT_COORDINATOR::onBridgeResult);

    /**
     * These fields are read and written from the FX, EDT and background threads, hence `volatile`.
     */
    private static volatile CefInitState cefInitState = CefInitState.NOT_INITIALIZED;
    private static volatile String lastOpenFailureReason = "none";

    private static boolean openEmbeddedOnFx(MainWindowsController controller, String url, String title, String eventType, String displayUrl) {
        if (controller == null) {
            return false;
        }
        logger.info("[JCEF][ROUTE_TRACE] stage=openEmbeddedOnFxOA.enter url={} displayUrl={} title={} eventType={} controller={} fxThread={}",
                safeUrlForJcefLog(url),
                safeUrlForJcefLog(displayUrl),
                StringUtils.defaultString(title),
                StringUtils.defaultString(eventType),
                controller.getClass().getName(),
                Platform.isFxApplicationThread());
        // Without the JVM exports the SwingNode needs, nothing is shown. The caller gets false and
        // the reason is recorded.
        if (!hasRequiredSwingNodeExports()) {
            setLastOpenFailureReason("missing_jvm_exports");
            logger.warn("[JCEF][OPEN_TRACE] stage=openEmbeddedOnFxOA.skip reason=missing_jvm_exports");
            return false;
        }
        SwingNode swingNode = new SwingNode();
        JPanel panel = new JPanel(new BorderLayout());
        AtomicReference<Object> browserRef = new AtomicReference<>();
        AtomicReference<Object> clientRef = new AtomicReference<>();
        AtomicReference<ScheduledExecutorService> oaWatcherRef = new AtomicReference<>();
        AtomicBoolean disposed = new AtomicBoolean(false);
        AtomicBoolean closeOnce = new AtomicBoolean(false);
        BorderPane container = new BorderPane();
        container.setCenter(swingNode);

        // The address field shows the trimmed `displayUrl` when it is not blank, and the raw `url`
        // otherwise.
        TextField addressField = new TextField(StringUtils.defaultIfBlank(StringUtils.trimToEmpty(displayUrl), url));
        Button backBtn = new Button("<");
        Button forwardBtn = new Button(">");
        Button reloadBtn = new Button("R");
        Button closeBtn = new Button("X");
        Label backendBadge = new Label("JCEF_OA_EMBEDDED");

        backendBadge.setStyle("-fx-font-size: 11px;-fx-font-weight: 700;-fx-text-fill: #0B5BD3;-fx-background-color: rgba(11,91,211,0.12);-fx-background-radius: 12;-fx-border-radius: 12;-fx-border-color: rgba(11,91,211,0.45);-fx-border-width: 1;-fx-padding: 2 10 2 10;");

        backBtn.setFocusTraversable(false);
        forwardBtn.setFocusTraversable(false);
        reloadBtn.setFocusTraversable(false);
        closeBtn.setFocusTraversable(false);

        // Until the attach completes `browserRef` is null, so these handlers may see no browser.
        backBtn.setOnAction(e -> _lambda$openEmbeddedOnFx$25(browserRef, e));
        forwardBtn.setOnAction(e -> _lambda$openEmbeddedOnFx$26(browserRef, e));
        reloadBtn.setOnAction(e -> _lambda$openEmbeddedOnFx$27(browserRef, e));
        // Tears down the browser and panel first, then asks the controller to remove the embedded
        // view.
        closeBtn.setOnAction(e -> {
            closeEmbeddedContextOnce("close_button", closeOnce, disposed, browserRef, clientRef, oaWatcherRef, panel, swingNode);
            controller.closeEmbeddedWebContent();
        });
        addressField.setOnAction(e -> _lambda$openEmbeddedOnFx$29(addressField, eventType, browserRef, e));

        HBox topBar = new HBox(6, backendBadge, backBtn, forwardBtn, reloadBtn, addressField, closeBtn);
        topBar.setPadding(new Insets(8, 10, 8, 10));
        HBox.setHgrow(addressField, Priority.ALWAYS);
        container.setTop(topBar);

        // The close button, the controller cleanup, rollback and timeout all share `closeOnce`, so
        // the teardown runs once whichever path triggers it.
        Runnable closeOnceAction = () -> closeEmbeddedContextOnce("embedded_cleanup_callback", closeOnce, disposed, browserRef, clientRef, oaWatcherRef, panel, swingNode);
        Runnable cleanup = closeOnceAction;

        // The container is shown before any browser exists. The cleanup callback lets the
        // controller release the browser when it closes this content.
        controller.showEmbeddedWebContent(container, false, cleanup);
        logger.info("[JCEF][ROUTE_TRACE] stage=openEmbeddedOnFxOA.showEmbeddedWebContent url={} container={} topBar=true fallbackConfigured=true",
                safeUrlForJcefLog(url),
                container.getClass().getName());

        // `afterSuccess` reads `browserRef`, which the EDT sets before it posts the attach task,
        // so the browser is already visible here. The fallback opens the same URL outside embedded
        // mode.
        Runnable startSetup = () -> startEmbeddedSetupAsync(
                controller,
                panel,
                swingNode,
                url,
                browserRef,
                clientRef,
                disposed,
                closeOnce,
                closeOnceAction,
                () -> {
                    // The watcher is stored in `oaWatcherRef` so that `closeEmbeddedContextOnce`
                    // shuts it down together with the browser.
                    oaWatcherRef.set(startOauthRepostWatcher(browserRef.get(), eventType, disposed, displayUrl, ""));
                    startFoxGptDomOverlayInstallBurst(browserRef.get(), displayUrl, title);
                },
                () -> openOnEdt(url, title, eventType, displayUrl));
        logger.info("[JCEF][ROUTE_TRACE] stage=openEmbeddedOnFxOA.startReadinessGate url={} closeOnce={} nodeSceneReady={}",
                safeUrlForJcefLog(url),
                closeOnce.get(),
                container.getScene() != null);
        startEmbeddedSetupWithReadinessGate(container, url, closeOnce, startSetup);
        return true;
    }

    /**
     * A blank value reads as "none".
     */
    public static String getLastOpenFailureReason() {
        return StringUtils.defaultIfBlank(lastOpenFailureReason, "none");
    }

    private static String safeUrlForJcefLog(String rawUrl) {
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
            String queryMarker = StringUtils.isBlank(uri.getRawQuery()) ? "" : "?...";
            String fragmentMarker = StringUtils.isBlank(uri.getRawFragment()) ? "" : "#...";
            if (StringUtils.isNotBlank(scheme) && StringUtils.isNotBlank(host)) {
                return StringUtils.abbreviate(scheme + "://" + host + path + queryMarker + fragmentMarker, 220);
            }
        } catch (Exception ignored) {
            // fallback to lightweight masking below
        }
        // Values that do not parse, or that lack a scheme or host, keep only the text before '?'.
        int queryIdx = value.indexOf('?');
        String sanitized = queryIdx >= 0 ? value.substring(0, queryIdx) + "?..." : value;
        return StringUtils.abbreviate(sanitized, 220);
    }

    private static void setLastOpenFailureReason(String reason) {
        // A blank reason is stored as "unknown".
        lastOpenFailureReason = StringUtils.defaultIfBlank(reason, "unknown");
    }

    private static void startEmbeddedSetupAsync(MainWindowsController controller,
                                                 JPanel panel,
                                                 SwingNode swingNode,
                                                 String url,
                                                 AtomicReference<Object> browserRef,
                                                 AtomicReference<Object> clientRef,
                                                 AtomicBoolean disposed,
                                                 AtomicBoolean closeOnce,
                                                 Runnable closeOnceAction,
                                                 Runnable afterSuccess,
                                                 Runnable onFailureFallback) {
        // If a precondition fails this returns silently: no watchdog is started, the view is not
        // closed and no fallback is opened.
        if (controller == null || panel == null || swingNode == null || StringUtils.isBlank(url)
                || disposed == null || closeOnce == null || closeOnceAction == null) {
            return;
        }
        AtomicBoolean resolved = new AtomicBoolean(false);
        final long startAt = System.currentTimeMillis();
        // The timeout counts from scheduling, so time spent waiting in the EDT queue also counts
        // toward it.
        final long timeoutSeconds = resolveEmbeddedSetupTimeoutSeconds();
        logger.info("[JCEF][ROUTE_TRACE] stage=embeddedSetup.schedule url={} fallbackConfigured={} readinessGate={} fxNodeReady={} closeOnce={}",
                safeUrlForJcefLog(url),
                onFailureFallback != null,
                isReadinessGateEnabled(),
                isFxNodeReady(swingNode),
                closeOnce.get());
        logger.info("[JCEF][ROUTE_TRACE] stage=embeddedSetup.watchdog url={} timeoutSeconds={} initState={}",
                safeUrlForJcefLog(url), timeoutSeconds, cefInitState);
        // CEF objects and the Swing panel are created and changed on the EDT. The SwingNode is
        // attached later on the FX thread.
        SwingUtilities.invokeLater(() -> {
            AtomicReference<Component> uiRef = new AtomicReference<>();
            AtomicReference<Object> browserLocalRef = new AtomicReference<>();
            AtomicReference<Object> clientLocalRef = new AtomicReference<>();
            try {
                logger.info("[JCEF] embedded setup start url={}", url);
                logger.info("[JCEF][ROUTE_TRACE] stage=embeddedSetup.edtStart url={} thread={} fallbackConfigured={}",
                        safeUrlForJcefLog(url),
                        Thread.currentThread().getName(),
                        onFailureFallback != null);
                Object cefApp = createCefApp();
                if (cefApp == null) {
                    logger.warn("[JCEF] CefApp unavailable for embedded mode");
                    logger.warn("[JCEF][ROUTE_TRACE] stage=embeddedSetup.cefAppNull url={} action=rollback fallbackConfigured={}",
                            safeUrlForJcefLog(url), onFailureFallback != null);
                    handleEmbeddedSetupFailure(controller, resolved, url, closeOnceAction, onFailureFallback);
                    return;
                }
                Object cefClient = acquireClient(cefApp);
                if (cefClient == null) {
                    logger.warn("[JCEF] createClient returned null for embedded mode");
                    logger.warn("[JCEF][ROUTE_TRACE] stage=embeddedSetup.clientNull url={} action=rollback fallbackConfigured={}",
                            safeUrlForJcefLog(url), onFailureFallback != null);
                    handleEmbeddedSetupFailure(controller, resolved, url, closeOnceAction, onFailureFallback);
                    return;
                }
                // `closeOnce` is checked after each slow step so that a close during setup
                // disposes whatever has been created so far. Marking the attempt resolved keeps
                // the watchdog from later closing the view and opening the fallback.
                if (disposeIfAlreadyClosed(closeOnce, disposed, null, cefClient, "after_createClient")) {
                    resolved.compareAndSet(false, true);
                    return;
                }
                DESKTOP_BRIDGE_MANAGER.install(cefClient);
                ensureClientHandlersRegistered(cefClient);
                Object cefBrowser = createBrowser(cefClient, url);
                if (cefBrowser == null) {
                    logger.warn("[JCEF] createBrowser failed in embedded mode url={}", url);
                    logger.warn("[JCEF][ROUTE_TRACE] stage=embeddedSetup.browserNull url={} action=rollback fallbackConfigured={}",
                            safeUrlForJcefLog(url), onFailureFallback != null);
                    handleEmbeddedSetupFailure(controller, resolved, url, closeOnceAction, onFailureFallback);
                    return;
                }
                if (disposeIfAlreadyClosed(closeOnce, disposed, cefBrowser, cefClient, "after_createBrowser")) {
                    resolved.compareAndSet(false, true);
                    return;
                }
                Object uiObject = getBrowserUiComponent(cefBrowser);
                if (!(uiObject instanceof Component uiComponent)) {
                    logger.warn("[JCEF] UI component type mismatch in embedded mode");
                    logger.warn("[JCEF][ROUTE_TRACE] stage=embeddedSetup.uiComponentMismatch url={} uiClass={} action=rollback fallbackConfigured={}",
                            safeUrlForJcefLog(url),
                            uiObject == null ? "null" : uiObject.getClass().getName(),
                            onFailureFallback != null);
                    handleEmbeddedSetupFailure(controller, resolved, url, closeOnceAction, onFailureFallback);
                    return;
                }
                if (disposeIfAlreadyClosed(closeOnce, disposed, cefBrowser, cefClient, "after_getUiComponent")) {
                    resolved.compareAndSet(false, true);
                    return;
                }
                uiRef.set(uiComponent);
                browserLocalRef.set(cefBrowser);
                clientLocalRef.set(cefClient);
            } catch (Throwable ex) {
                logger.warn("[JCEF] embedded setup failed", ex);
                logRootCauseChain("[JCEF][EMBEDDED_SETUP_FAILURE]", ex);
                handleEmbeddedSetupFailure(controller, resolved, url, closeOnceAction, onFailureFallback);
                return;
            }
            // Setup proceeds only when a UI component was stored. Otherwise the attempt is rolled
            // back.
            Component uiComponent = uiRef.get();
            if (uiComponent == null) {
                handleEmbeddedSetupFailure(controller, resolved, url, closeOnceAction, onFailureFallback);
                return;
            }
            panel.removeAll();
            panel.add(uiComponent, BorderLayout.CENTER);
            panel.revalidate();
            panel.repaint();
            // The browser and client are published to the shared refs only once the UI component
            // exists. Until then, cancellation disposes the local objects through
            // `disposeIfAlreadyClosed`.
            browserRef.set(browserLocalRef.get());
            clientRef.set(clientLocalRef.get());

            Platform.runLater(() -> {
                // Losing this race means the watchdog or a failure path already resolved the
                // attempt and ran its rollback, so the freshly built browser is never shown and is
                // disposed here instead. The shared `disposed` flag is passed to both calls.
                if (!resolved.compareAndSet(false, true)) {
                    closeEmbeddedContextOnce("setup_resolved_before_attach", closeOnce, disposed, browserRef, clientRef, null, panel, swingNode);
                    // Runs after `closeEmbeddedContextOnce` has set `closeOnce`, so this always
                    // disposes the local browser and client.
                    disposeIfAlreadyClosed(closeOnce, disposed, browserLocalRef.get(), clientLocalRef.get(), "resolved_before_attach");
                    return;
                }
                if (closeOnce.get()) {
                    closeEmbeddedContextOnce("setup_cancelled_before_attach", closeOnce, disposed, browserRef, clientRef, null, panel, swingNode);
                    disposeIfAlreadyClosed(closeOnce, disposed, browserLocalRef.get(), clientLocalRef.get(), "cancelled_before_attach");
                    return;
                }
                // The panel is attached to the SwingNode only after this attempt has won
                // `resolved` and the view is still open.
                swingNode.setContent(panel);
                if (afterSuccess != null) {
                    // A failing callback is logged but does not undo an attach that already
                    // succeeded.
                    try {
                        afterSuccess.run();
                    } catch (Exception callbackEx) {
                        logger.warn("[JCEF] afterSuccess callback failed url={}", url, callbackEx);
                    }
                }
                logger.info("[JCEF][ROUTE_TRACE] stage=embeddedSetup.attachSuccess url={} elapsed={}ms swingNodeScene={} panelChildren={}",
                        safeUrlForJcefLog(url),
                        System.currentTimeMillis() - startAt,
                        swingNode.getScene() != null,
                        panel.getComponentCount());
                logger.info("[JCEF] embedded setup success url={} elapsed={}ms", url, System.currentTimeMillis() - startAt);
            });
        });

        // This uses a daemon thread, so a pending timeout does not keep the JVM alive.
        ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "jcef-embedded-watchdog");
            t.setDaemon(true);
            return t;
        });
        watchdog.schedule(() -> {
            // Only one of attach, failure and timeout may act. If setup already resolved, the
            // timeout does nothing.
            if (!resolved.compareAndSet(false, true)) {
                return;
            }
            logger.warn("[JCEF] embedded setup timeout url={} elapsed={}ms", url, System.currentTimeMillis() - startAt);
            logger.warn("[JCEF][ROUTE_TRACE] stage=embeddedSetup.timeout url={} elapsed={}ms fallbackConfigured={} action=rollback{}",
                    safeUrlForJcefLog(url),
                    System.currentTimeMillis() - startAt,
                    onFailureFallback != null,
                    onFailureFallback == null ? "" : "+fallback");
            // The view is closed on the FX thread and the fallback is opened on the EDT, matching
            // the threads that own each toolkit.
            closeOnceAction.run();
            Platform.runLater(controller::closeEmbeddedWebContent);
            if (onFailureFallback != null) {
                SwingUtilities.invokeLater(onFailureFallback);
            }
        }, timeoutSeconds, TimeUnit.SECONDS);
    }

    private static void handleEmbeddedSetupFailure(MainWindowsController controller,
                                                   AtomicBoolean resolved,
                                                   String url,
                                                   Runnable closeOnceAction,
                                                   Runnable onFailureFallback) {
        // Failure and timeout both go through `resolved`, so the rollback and fallback run at most
        // once per attempt.
        if (!resolved.compareAndSet(false, true)) {
            return;
        }
        logger.warn("[JCEF] embedded setup rollback url={}", url);
        logger.warn("[JCEF][ROUTE_TRACE] stage=embeddedSetup.rollback url={} fallbackConfigured={} action=closeEmbedded{}",
                safeUrlForJcefLog(url),
                onFailureFallback != null,
                onFailureFallback == null ? "" : "+fallback");
        if (closeOnceAction != null) {
            closeOnceAction.run();
        }
        Platform.runLater(() -> {
            try {
                controller.closeEmbeddedWebContent();
            } catch (Exception rollbackEx) {
                logger.warn("[JCEF] rollback closeEmbeddedWebContent failed", rollbackEx);
            }
        });
        if (onFailureFallback != null) {
            try {
                SwingUtilities.invokeLater(onFailureFallback);
            } catch (Exception ex) {
                logger.warn("[JCEF] fallback open failed url={}", url, ex);
            }
        }
    }

    private static boolean disposeIfAlreadyClosed(AtomicBoolean closeOnce, AtomicBoolean disposed, Object browser, Object client, String stage) {
        // Returns false while the view is open, so the setup continues.
        if (closeOnce == null || !closeOnce.get()) {
            return false;
        }
        logger.info("[JCEF][LIFECYCLE] setup cancelled stage={} hasBrowser={} hasClient={}", stage, browser != null, client != null);
        if (browser != null || client != null) {
            // A null `disposed` flag is replaced by a fresh one, so disposal is still attempted.
            disposeBrowser(browser, client, disposed == null ? new AtomicBoolean(false) : disposed);
        }
        return true;
    }

    private static void closeEmbeddedContextOnce(String reason,
                                                  AtomicBoolean closeOnce,
                                                  AtomicBoolean disposed,
                                                  AtomicReference<Object> browserRef,
                                                  AtomicReference<Object> clientRef,
                                                  AtomicReference<ScheduledExecutorService> watcherRef,
                                                  JPanel panel,
                                                  SwingNode swingNode) {
        if (closeOnce == null || disposed == null) {
            return;
        }
        if (!closeOnce.compareAndSet(false, true)) {
            logger.info("[JCEF][LIFECYCLE] closeOnce skip reason={} alreadyClosed=true", StringUtils.defaultString(reason));
            return;
        }
        // `getAndSet(null)` hands each object to exactly one closer. Later calls, or the setup
        // thread, then find empty refs.
        Object browser = browserRef == null ? null : browserRef.getAndSet(null);
        Object client = clientRef == null ? null : clientRef.getAndSet(null);
        ScheduledExecutorService watcher = watcherRef == null ? null : watcherRef.getAndSet(null);
        logger.info("[JCEF][LIFECYCLE] closeOnce enter reason={} hasBrowser={} hasClient={} hasWatcher={}",
                StringUtils.defaultString(reason),
                browser != null,
                client != null,
                watcher != null);
        if (watcher != null) {
            disposeBrowser(browser, client, disposed, watcher);
        } else {
            disposeBrowser(browser, client, disposed);
        }
        // Swing cleanup runs on the EDT and the SwingNode is cleared on the FX thread, each on the
        // toolkit thread that owns it.
        SwingUtilities.invokeLater(() -> {
            if (panel != null) {
                panel.removeAll();
                panel.revalidate();
                panel.repaint();
            }
        });
        if (swingNode != null) {
            Platform.runLater(() -> {
                try {
                    swingNode.setContent(null);
                } catch (Exception ignored) {
                }
            });
        }
        // After a close, every ref that was supplied should log "null".
        logger.info("[JCEF][LIFECYCLE] closeOnce done reason={} browserRefNow={} clientRefNow={} watcherRefNow={}",
                StringUtils.defaultString(reason),
                browserRef == null ? "n/a" : (browserRef.get() == null ? "null" : "set"),
                clientRef == null ? "n/a" : (clientRef.get() == null ? "null" : "set"),
                watcherRef == null ? "n/a" : (watcherRef.get() == null ? "null" : "set"));
    }

    private static void startEmbeddedSetupWithReadinessGate(Node readinessNode,
                                                             String url,
                                                             AtomicBoolean closeOnce,
                                                             Runnable startSetup) {
        if (startSetup == null || closeOnce == null) {
            return;
        }
        // With the gate off, or once the node is already in a scene, setup starts at once on the
        // caller's thread.
        if (!isReadinessGateEnabled() || isFxNodeReady(readinessNode)) {
            startSetup.run();
            return;
        }
        logger.info("[JCEF][READINESS] defer embedded setup until ready url={}", StringUtils.defaultString(url));
        // The wait runs on its own daemon thread so the FX thread is not blocked. It is bounded at
        // 3200 ms. If the node never becomes ready, setup is skipped entirely: no watchdog is
        // scheduled and no fallback opens.
        Thread gateThread = new Thread(() -> {
            boolean ready = waitForFxNodeReady(readinessNode, url, 3200L);
            if (!ready) {
                logger.warn("[JCEF][READINESS] skip embedded setup: node still not ready url={}", StringUtils.defaultString(url));
                return;
            }
            // Skips the FX hop when the view was closed during the wait.
            if (closeOnce.get()) {
                logger.info("[JCEF][READINESS] skip embedded setup: already closed url={}", StringUtils.defaultString(url));
                return;
            }
            Platform.runLater(() -> {
                // This is checked again on the FX thread because the view can be closed between
                // the gate thread's check and this task running.
                if (closeOnce.get()) {
                    logger.info("[JCEF][READINESS] skip embedded setup on FX: already closed url={}", StringUtils.defaultString(url));
                    return;
                }
                startSetup.run();
            });
        }, "jcef-embedded-readiness-gate");
        gateThread.setDaemon(true);
        gateThread.start();
    }
}
