/*
 * Embeds a browser view in a JavaFX BorderPane and wraps it with navigation controls, a host allow
 * list, business-environment launchers, a debug panel, a status overlay and several timed
 * diagnostic runs. User actions go through load(), which normalizes and checks the URL, then hands
 * it to the embedded view. A 400 ms timeline polls the shared debug-state snapshot, refreshes the
 * labels and drives the overlay state machine from counter changes between ticks. Diagnostic runs
 * chain one-shot timelines, compare snapshots taken before and after each step, and show a text
 * report when done. Call disposeView() or shutdownHost() when finished so the theme listener is
 * removed.
 */
package com.zentaria.f914.browser.jcef.fx;

import com.zentaria.f914.browser.foxgpt.FoxGptH5FloatingButton;
import com.zentaria.f914.browser.jcef.factory.BrowserFactory;
import com.zentaria.f914.browser.jcef.logging.JcefBrowserDebugState;
import com.zentaria.f914.browser.jcef.runtime.JcefRuntimeManager;
import com.zentaria.f914.util.ThemeEventBus;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JcefPageHost extends BorderPane {

    private static final Logger log = LoggerFactory.getLogger(JcefPageHost.class);
    /**
     * Time a LOADING status may go without a new load event before the overlay shows it as
     * STALLED.
     */
    private static final long OVERLAY_STALLED_TIMEOUT_MS = 8000L;

    /**
     * Overlay lifecycle states. inferOverlayState picks one on each refresh in fixed priority:
     * FAILED, then STALLED, LOADING, LOADED, ATTACHED, BROWSER_CREATED, and INIT last.
     */
    private enum OverlayState {
        INIT,
        BROWSER_CREATED,
        ATTACHED,
        LOADING,
        LOADED,
        FAILED,
        STALLED
    }

    /**
     * Exact hosts accepted when restrictedExternalHosts is on. isAllowedHost also accepts
     * configured business hosts and subdomains under four fixed suffixes.
     */
    private static final Set<String> BASE_ALLOWED_HOSTS = Set.of(
            "example.com",
            "www.wikipedia.org",
            "developer.mozilla.org",
            "news.ycombinator.com",
            "github.com",
            "stackoverflow.com",
            "www.notion.so",
            "react.dev"
    );

    private final JcefEmbeddedView embeddedView;
    private final JcefBrowserDebugState debugState;
    private final boolean restrictedExternalHosts;
    private final boolean debugUiEnabled;
    private final boolean debugOverlayEnabled;
    /**
     * Makes theme-listener registration idempotent, so calling disposeView and then shutdownHost
     * never removes the listener twice.
     */
    private final AtomicBoolean themeReloadListenerRegistered = new AtomicBoolean(false);
    /**
     * Kept in a field so the same listener instance is passed to both addListener and
     * removeListener; a fresh method reference would not match on removal.
     */
    private final ThemeEventBus.ThemeListener themeReloadListener = this::reloadHollyPageOnThemeChanged;
    /**
     * Lower-cased hosts taken from the configured dev, staging and prod URLs. In restricted mode
     * they pass the allow list alongside BASE_ALLOWED_HOSTS.
     */
    private final Set<String> configuredBusinessHosts = new LinkedHashSet<>();
    private final StackPane centerStack = new StackPane();
    /**
     * Not final because it is assigned after the view is placed in centerStack. load() checks it
     * for null in case it is called before then.
     */
    private FoxGptH5FloatingButton foxGptFloatingButton;

    private final TextField urlField;
    private final TextField devUrlField;
    private final TextField stagingUrlField;
    private final TextField prodUrlField;
    private final TextField queryParamField;
    private final TextField hashRouteField;
    private final Label currentUrlLabel;
    private final Label finalUrlLabel;
    private final Label titleLabel;
    private final Label loadStatusLabel;
    private final Label requestUrlLabel;
    private final Label responseStatusLabel;
    private final Label failedResourceLabel;
    private final Label loadTimeLabel;
    private final Label navFrameLabel;
    private final Label cookieLabel;
    private final Label storageLabel;
    private final Label cspSsoLabel;
    private final Label popupDownloadLabel;
    private final ListView<String> browserLogList;
    private final VBox overlayPane;
    private final Label overlayStateLabel;
    private final Label overlayUrlLabel;
    private final Label overlaySizeLabel;
    private final Label overlayEventLabel;
    private final Label overlayErrorLabel;

    /**
     * Polls the debug state every 400 ms when any debug UI is on. Otherwise it is an empty
     * timeline, so shutdownHost can call stop() without a null check.
     */
    private final Timeline debugRefreshTimeline;
    /**
     * Each flag blocks a second start of the same diagnostic run until its last step clears the
     * flag.
     */
    private final AtomicBoolean routeStressRunning = new AtomicBoolean(false);
    private final AtomicBoolean jsHeavySweepRunning = new AtomicBoolean(false);
    private final AtomicBoolean minimalMatrixRunning = new AtomicBoolean(false);
    /**
     * Keyed by sweep target, in insertion order, so the report lists sites in the order they were
     * visited.
     */
    private final Map<String, SiteSweepResult> sweepResults = new LinkedHashMap<>();
    private final List<MinimalMatrixResult> minimalMatrixResults = new ArrayList<>();
    private String lastSweepReport = "";
    private String lastMinimalMatrixReport = "";
    /**
     * Overlay bookkeeping, touched only from refreshOverlay on the FX thread.
     * overlayLastStateEventAt is reset on each state change or load event and feeds both the stall
     * check and the "(last Ns)" text.
     */
    private OverlayState overlayState = OverlayState.INIT;
    private long overlayLastStateEventAt = System.currentTimeMillis();
    private String overlayLastLoadEvent = "none";
    private String overlayLastErrorCode = "-";
    /**
     * Counter values from the previous overlay tick. A value above the stored one means that event
     * fired since then.
     */
    private int overlayPrevLoadStartCount = 0;
    private int overlayPrevLoadEndCount = 0;
    private int overlayPrevLoadErrorCount = 0;
    private int overlayPrevTitleChangeCount = 0;
    /**
     * Latched flags: once set they stay true, so the overlay never falls back below
     * BROWSER_CREATED or ATTACHED.
     */
    private boolean overlayBrowserCreatedSeen = false;
    private boolean overlayAttachedSeen = false;

    public JcefPageHost() {
        this(newNativeFloatingButtonView(), JcefBrowserDebugState.getInstance(), true, true);
    }

    public JcefPageHost(JcefEmbeddedView embeddedView) {
        this(embeddedView, JcefBrowserDebugState.getInstance(), true, true);
    }

    public JcefPageHost(JcefEmbeddedView embeddedView, JcefBrowserDebugState debugState) {
        this(embeddedView, debugState, true, true);
    }

    public JcefPageHost(boolean restrictedExternalHosts) {
        this(newNativeFloatingButtonView(), JcefBrowserDebugState.getInstance(), restrictedExternalHosts, true);
    }

    public JcefPageHost(boolean restrictedExternalHosts, boolean debugUiEnabled) {
        this(newNativeFloatingButtonView(), JcefBrowserDebugState.getInstance(), restrictedExternalHosts, debugUiEnabled);
    }

    public JcefPageHost(JcefEmbeddedView embeddedView, JcefBrowserDebugState debugState, boolean restrictedExternalHosts) {
        this(embeddedView, debugState, restrictedExternalHosts, true);
    }

    /**
     * Every other constructor delegates here. A null view or debug state is replaced with the
     * defaults, and the overlay can only be on when debug UI is on.
     */
    public JcefPageHost(JcefEmbeddedView embeddedView, JcefBrowserDebugState debugState, boolean restrictedExternalHosts, boolean debugUiEnabled) {
        this.embeddedView = embeddedView == null
                ? newNativeFloatingButtonView()
                : embeddedView;
        this.debugState = debugState == null ? JcefBrowserDebugState.getInstance() : debugState;
        this.restrictedExternalHosts = restrictedExternalHosts;
        this.debugUiEnabled = debugUiEnabled;
        this.debugOverlayEnabled = resolveOverlayEnabled(debugUiEnabled);

        // Trace-only listeners: they log scene replacement, window showing changes and layout
        // size, and change no state.
        sceneProperty().addListener((obs, oldScene, newScene) -> {
            logLayout("pageHostSceneChanged");
            if (oldScene != null && newScene != null && oldScene != newScene) {
                log.info("[JCEF_TRACE] phase=PAGE_HOST_REBUILT_BY_REPLACE hostId={} oldScene={} newScene={} thread={}",
                        hostId(),
                        Integer.toHexString(System.identityHashCode(oldScene)),
                        Integer.toHexString(System.identityHashCode(newScene)),
                        Thread.currentThread().getName());
            }
            if (newScene != null) {
                newScene.windowProperty().addListener((windowObs, oldWindow, newWindow) -> {
                    if (newWindow != null) {
                        newWindow.showingProperty().addListener((shownObs, wasShowing, isShowing) -> {
                            log.info("[JCEF_TRACE] phase=pageHostWindowShown hostId={} showing={} thread={}",
                                    hostId(), isShowing, Thread.currentThread().getName());
                            logLayout("pageHostWindowShown");
                        });
                    }
                });
            }
        });
        layoutBoundsProperty().addListener((obs, oldBounds, newBounds) -> logLayout("pageHostLayoutBoundsChanged"));

        // Each environment URL comes from a system property first, then an environment variable,
        // then the fixed fallback.
        String defaultDev = resolveBusinessUrlConfig("believe.jcef.business.devUrl", "BELIEVE_JCEF_BUSINESS_DEV_URL", "https://example.com");
        String defaultStaging = resolveBusinessUrlConfig("believe.jcef.business.stagingUrl", "BELIEVE_JCEF_BUSINESS_STAGING_URL", "https://www.wikipedia.org");
        String defaultProd = resolveBusinessUrlConfig("believe.jcef.business.prodUrl", "BELIEVE_JCEF_BUSINESS_PROD_URL", "https://github.com");

        this.urlField = new TextField(resolveDefaultUrl());
        this.urlField.setPromptText("Enter URL");
        this.devUrlField = new TextField(defaultDev);
        this.stagingUrlField = new TextField(defaultStaging);
        this.prodUrlField = new TextField(defaultProd);
        this.queryParamField = new TextField();
        this.hashRouteField = new TextField();
        this.devUrlField.setPromptText("dev URL");
        this.stagingUrlField.setPromptText("staging URL");
        this.prodUrlField.setPromptText("prod URL");
        this.queryParamField.setPromptText("query, e.g. a=1&b=2");
        this.hashRouteField.setPromptText("hash route, e.g. /dashboard");
        // Registering the default environment hosts here lets them pass validation in restricted
        // mode before anyone edits the URL fields.
        registerBusinessHost(defaultDev);
        registerBusinessHost(defaultStaging);
        registerBusinessHost(defaultProd);

        Button openButton = new Button("Open");
        Button openDevButton = new Button("Open DEV");
        Button openStagingButton = new Button("Open STG");
        Button openProdButton = new Button("Open PROD");
        Button probeButton = new Button("Business Probe");
        Button businessReportButton = new Button("Business Report");
        Button apiReportButton = new Button("API Report");
        Button backButton = new Button("Back");
        Button forwardButton = new Button("Forward");
        Button reloadButton = new Button("Reload");
        Button stopButton = new Button("Stop");
        Button closeButton = new Button("Close");
        Button refreshUrlButton = new Button("Current URL");
        Button jsProbeButton = new Button("JS Probe");
        Button mediaProbeButton = new Button("Media Probe");
        Button routeStressButton = new Button("Route x8");
        Button devToolsButton = new Button("DevTools");
        Button jsHeavySweepButton = new Button("JS-heavy Sweep");
        Button sweepReportButton = new Button("Sweep Report");
        Button minimalMatrixButton = new Button("Minimal Matrix");
        Button exampleButton = new Button("example.com");
        Button wikiButton = new Button("wikipedia");
        Button mdnButton = new Button("MDN");
        Button hnButton = new Button("HackerNews");
        Button githubButton = new Button("GitHub");
        Button stackOverflowButton = new Button("StackOverflow");
        Button notionButton = new Button("Notion");
        Button reactButton = new Button("React Demo");
        Label backendBadge = new Label("JCEF_PAGE_HOST");

        backendBadge.setStyle("-fx-font-size: 11px;" +
                "-fx-font-weight: 700;" +
                "-fx-text-fill: #0B5BD3;" +
                "-fx-background-color: rgba(11,91,211,0.12);" +
                "-fx-background-radius: 12;" +
                "-fx-border-radius: 12;" +
                "-fx-border-color: rgba(11,91,211,0.45);" +
                "-fx-border-width: 1;" +
                "-fx-padding: 2 10 2 10;");

        // Trims the typed text. load() rejects blank input silently and shows an alert for blocked
        // hosts.
        openButton.setOnAction(e -> {
            String url = StringUtils.trimToEmpty(urlField.getText());
            load(url);
        });
        openDevButton.setOnAction(e -> openBusinessEnv(devUrlField.getText(), "DEV"));
        openStagingButton.setOnAction(e -> openBusinessEnv(stagingUrlField.getText(), "STAGING"));
        openProdButton.setOnAction(e -> openBusinessEnv(prodUrlField.getText(), "PROD"));
        // A Back, Forward or Reload click refreshes the URL label right after the call. That label
        // may still show the old URL until the 400 ms poll updates it from the debug state.
        probeButton.setOnAction(e -> this.embeddedView.runBusinessPageProbe());
        businessReportButton.setOnAction(e -> showSweepReportDialog(buildBusinessValidationReport()));
        apiReportButton.setOnAction(e -> showSweepReportDialog(buildApiDependencyReport()));
        backButton.setOnAction(e -> {
            this.embeddedView.back();
            updateCurrentUrlLabel(this.embeddedView.getCurrentUrl());
        });
        forwardButton.setOnAction(e -> {
            this.embeddedView.forward();
            updateCurrentUrlLabel(this.embeddedView.getCurrentUrl());
        });
        reloadButton.setOnAction(e -> {
            this.embeddedView.reload();
            updateCurrentUrlLabel(this.embeddedView.getCurrentUrl());
        });
        stopButton.setOnAction(e -> this.embeddedView.stopLoad());
        closeButton.setOnAction(e -> disposeView());
        refreshUrlButton.setOnAction(e -> updateCurrentUrlLabel(this.embeddedView.getCurrentUrl()));
        // Reuses the Open handler for Enter in the URL field. This must come after
        // openButton.setOnAction, because getOnAction reads whatever handler is set at that
        // moment.
        urlField.setOnAction(openButton.getOnAction());

        jsProbeButton.setOnAction(e -> this.embeddedView.runJsCompatibilityProbe());
        // Opens the codec probe page, then waits 900 ms before installing media error logging and
        // running the probe, so the scripts target the new page rather than the previous one.
        mediaProbeButton.setOnAction(e -> {
            this.embeddedView.openMediaCodecProbePage();
            Timeline t = new Timeline(new KeyFrame(Duration.millis(900), ev -> {
                this.embeddedView.installMediaElementErrorLogging();
                this.embeddedView.runMediaCodecProbe();
            }));
            t.setCycleCount(1);
            t.play();
        });
        routeStressButton.setOnAction(e -> runRouteStress(routeStressButton));
        devToolsButton.setOnAction(e -> this.embeddedView.openDevToolsWindow());
        jsHeavySweepButton.setOnAction(e -> runJsHeavySweep(jsHeavySweepButton));
        sweepReportButton.setOnAction(e -> showSweepReportDialog(buildSweepReportText()));
        minimalMatrixButton.setOnAction(e -> runMinimalRenderMatrix(minimalMatrixButton));

        exampleButton.setOnAction(e -> load("https://example.com"));
        wikiButton.setOnAction(e -> load("https://www.wikipedia.org"));
        mdnButton.setOnAction(e -> load("https://developer.mozilla.org"));
        hnButton.setOnAction(e -> load("https://news.ycombinator.com"));
        githubButton.setOnAction(e -> load("https://github.com"));
        stackOverflowButton.setOnAction(e -> load("https://stackoverflow.com"));
        notionButton.setOnAction(e -> load("https://www.notion.so"));
        reactButton.setOnAction(e -> load("https://react.dev"));

        // Debug mode shows every diagnostic button. Otherwise only basic navigation and the URL
        // field remain, and the omitted buttons are never added to the scene.
        HBox topBar = debugUiEnabled
                ? new HBox(
                8,
                backendBadge,
                openButton,
                backButton,
                forwardButton,
                reloadButton,
                stopButton,
                closeButton,
                refreshUrlButton,
                jsProbeButton,
                mediaProbeButton,
                probeButton,
                routeStressButton,
                devToolsButton,
                jsHeavySweepButton,
                minimalMatrixButton,
                sweepReportButton,
                businessReportButton,
                apiReportButton,
                urlField
        )
                : new HBox(
                8,
                backButton,
                forwardButton,
                reloadButton,
                stopButton,
                closeButton,
                urlField
        );
        topBar.setPadding(new Insets(8));
        // Lets the URL field take all remaining width in the top bar.
        HBox.setHgrow(urlField, Priority.ALWAYS);

        HBox allowListBar = new HBox(8,
                new Label("Allowed:"),
                exampleButton,
                wikiButton,
                mdnButton,
                hnButton,
                githubButton,
                stackOverflowButton,
                notionButton,
                reactButton);
        allowListBar.setPadding(new Insets(0, 8, 8, 8));

        HBox envOpenBar = new HBox(8,
                openDevButton,
                openStagingButton,
                openProdButton,
                queryParamField,
                hashRouteField);
        envOpenBar.setPadding(new Insets(0, 8, 8, 8));
        HBox.setHgrow(queryParamField, Priority.ALWAYS);
        HBox.setHgrow(hashRouteField, Priority.ALWAYS);

        HBox envConfigBar = new HBox(8,
                new Label("Biz URLs:"),
                devUrlField,
                stagingUrlField,
                prodUrlField);
        envConfigBar.setPadding(new Insets(0, 8, 8, 8));
        HBox.setHgrow(devUrlField, Priority.ALWAYS);
        HBox.setHgrow(stagingUrlField, Priority.ALWAYS);
        HBox.setHgrow(prodUrlField, Priority.ALWAYS);

        currentUrlLabel = new Label("current: about:blank");
        finalUrlLabel = new Label("finalUrl: about:blank");
        titleLabel = new Label("title: ");
        loadStatusLabel = new Label("loadStatus: IDLE");
        requestUrlLabel = new Label("requestUrl: ");
        responseStatusLabel = new Label("responseStatus: ");
        failedResourceLabel = new Label("failedResource: ");
        loadTimeLabel = new Label("loadTimeMs: -");
        navFrameLabel = new Label("nav(main/sub): 0 / 0");
        cookieLabel = new Label("cookie: ");
        storageLabel = new Label("storage: ");
        cspSsoLabel = new Label("cspErrors/ssoSignals: 0 / 0");
        popupDownloadLabel = new Label("popup/download: 0 / 0");
        browserLogList = new ListView<>();
        browserLogList.setPrefHeight(200);
        overlayStateLabel = new Label("state: init");
        overlayUrlLabel = new Label("url: about:blank");
        overlaySizeLabel = new Label("size: 0 x 0");
        overlayEventLabel = new Label("lastEvent: none");
        overlayErrorLabel = new Label("lastError: -");
        // Overlay text is filled in by refreshOverlay. When the overlay is disabled the pane is
        // neither managed nor visible, so it takes no layout space.
        overlayPane = new VBox(4, overlayStateLabel, overlayUrlLabel, overlaySizeLabel, overlayEventLabel, overlayErrorLabel);
        overlayPane.setManaged(debugOverlayEnabled);
        overlayPane.setVisible(debugOverlayEnabled);
        // Mouse-transparent so clicks over the overlay reach the browser beneath it.
        overlayPane.setMouseTransparent(true);
        overlayPane.setPadding(new Insets(8));
        overlayPane.setMaxWidth(460);
        overlayPane.setStyle("-fx-background-color: rgba(0,0,0,0.68);" +
                "-fx-background-radius: 8;" +
                "-fx-border-color: rgba(255,255,255,0.35);" +
                "-fx-border-radius: 8;" +
                "-fx-text-fill: #ffffff;");
        overlayStateLabel.setStyle("-fx-text-fill: #ffffff; -fx-font-size: 12px; -fx-font-weight: 700;");
        overlayUrlLabel.setStyle("-fx-text-fill: #dbeafe; -fx-font-size: 11px;");
        overlaySizeLabel.setStyle("-fx-text-fill: #fef3c7; -fx-font-size: 11px;");
        overlayEventLabel.setStyle("-fx-text-fill: #f5f5f5; -fx-font-size: 11px;");
        overlayErrorLabel.setStyle("-fx-text-fill: #fecaca; -fx-font-size: 11px;");

        VBox debugPanel = new VBox(
                6,
                currentUrlLabel,
                finalUrlLabel,
                titleLabel,
                loadStatusLabel,
                requestUrlLabel,
                responseStatusLabel,
                failedResourceLabel,
                loadTimeLabel,
                navFrameLabel,
                cookieLabel,
                storageLabel,
                cspSsoLabel,
                popupDownloadLabel,
                browserLogList
        );
        debugPanel.setPadding(new Insets(8));

        // With browser chrome off, setTop(null) leaves the top region empty. Note that the
        // allow-list and environment bars are built in either case.
        VBox topSection = shouldShowBrowserChrome(debugUiEnabled)
                ? new VBox(topBar, allowListBar, envOpenBar, envConfigBar)
                : null;
        setTop(topSection);
        // The stack is layered: browser container at the bottom, then the floating button, then
        // the optional overlay anchored top-right.
        centerStack.getChildren().setAll(this.embeddedView.getContainer());
        // The floating button reads page state through suppliers. URL and browser id come from the
        // view, the title from the debug snapshot (null becomes empty), and scripts it produces
        // are executed in the view under a fixed tag.
        foxGptFloatingButton = FoxGptH5FloatingButton.installOn(
                centerStack,
                "",
                this.embeddedView::getCurrentUrl,
                () -> StringUtils.defaultString(this.debugState.snapshot().title()),
                this.embeddedView::getBrowserId,
                script -> this.embeddedView.executeScript(script, "foxgpt_h5_plugin")
        );
        if (debugOverlayEnabled) {
            centerStack.getChildren().add(overlayPane);
            StackPane.setAlignment(overlayPane, Pos.TOP_RIGHT);
            StackPane.setMargin(overlayPane, new Insets(10, 10, 0, 0));
        }
        setCenter(centerStack);
        if (debugUiEnabled) {
            BorderPane bottom = new BorderPane(debugPanel);
            bottom.setPadding(new Insets(0, 8, 8, 8));
            setBottom(bottom);
        }
        registerThemeReloadListener();

        // Attaches the view only after the whole node tree is built and placed in the center.
        this.embeddedView.onAttached();
        logLayout("pageHostInitialized");

        // With both debug UI and overlay off, nothing is polled. Otherwise the panel is filled
        // once immediately, so it does not wait a full tick for its first values.
        if (!debugUiEnabled && !debugOverlayEnabled) {
            this.debugRefreshTimeline = new Timeline();
        } else {
            refreshDebugPanel();
            this.debugRefreshTimeline = new Timeline(new KeyFrame(Duration.millis(400), e -> refreshDebugPanel()));
            this.debugRefreshTimeline.setCycleCount(Animation.INDEFINITE);
            this.debugRefreshTimeline.play();
        }

        log.info("[JCEF_FX] page host initialized fxThread={} edtThread={} restrictedHosts={} debugUiEnabled={} debugOverlayEnabled={} businessHosts={}",
                Thread.currentThread().getName(),
                SwingThreadUtils.currentEdtThreadName(),
                restrictedExternalHosts,
                debugUiEnabled,
                debugOverlayEnabled,
                configuredBusinessHosts);
    }

    /**
     * Default view for constructors that receive none: shared runtime manager, default browser
     * factory, and false for the view's last flag.
     */
    private static JcefEmbeddedView newNativeFloatingButtonView() {
        return new JcefEmbeddedView(JcefRuntimeManager.getInstance(), BrowserFactory.createDefault(), false);
    }

    /**
     * Blank or blocked input returns before anything changes. Valid input updates the URL field
     * and the floating button's enabled state, then navigates.
     */
    public void load(String url) {
        String validatedUrl = validateAndNormalizeUrl(url);
        if (StringUtils.isBlank(validatedUrl)) {
            return;
        }
        urlField.setText(validatedUrl);
        if (foxGptFloatingButton != null) {
            foxGptFloatingButton.setEnabledByEntryUrl(validatedUrl);
        }
        embeddedView.load(validatedUrl);
        updateCurrentUrlLabel(embeddedView.getCurrentUrl());

        // Retry once if the first navigation is still on about:blank shortly after.
        Timeline retry = new Timeline(new KeyFrame(Duration.millis(900), e -> {
            String current = StringUtils.defaultString(embeddedView.getCurrentUrl());
            if ("about:blank".equalsIgnoreCase(current)) {
                log.warn("[JCEF_FX] first navigation stayed about:blank, retry load target={}", validatedUrl);
                embeddedView.load(validatedUrl);
                updateCurrentUrlLabel(embeddedView.getCurrentUrl());
            }
        }));
        retry.setCycleCount(1);
        retry.play();
    }

    public void reload() {
        embeddedView.reload();
        updateCurrentUrlLabel(embeddedView.getCurrentUrl());
    }

    /**
     * Theme events may come from any thread. Work runs directly on the FX thread or is queued with
     * Platform.runLater, because it reloads the view and updates a label.
     */
    private void reloadHollyPageOnThemeChanged(String newTheme) {
        if (StringUtils.isBlank(newTheme)) {
            return;
        }
        if (Platform.isFxApplicationThread()) {
            reloadCurrentHollyPageForTheme();
            return;
        }
        Platform.runLater(this::reloadCurrentHollyPageForTheme);
    }

    /**
     * Reloads only when the current page passes isHollyThemeSensitiveUrl; every other page keeps
     * its state across theme changes.
     */
    private void reloadCurrentHollyPageForTheme() {
        String currentUrl = StringUtils.defaultString(embeddedView.getCurrentUrl());
        if (!isHollyThemeSensitiveUrl(currentUrl)) {
            return;
        }
        log.info("[JCEF_FX] reload Holly page after theme changed url={}", currentUrl);
        reload();
    }

    /**
     * Matches only one fixed host, case-insensitively, whose path starts with "/holly/". Blank or
     * unparsable URLs, where URI.create throws IllegalArgumentException, return false.
     */
    private boolean isHollyThemeSensitiveUrl(String url) {
        String normalized = StringUtils.trimToEmpty(url);
        if (StringUtils.isBlank(normalized)) {
            return false;
        }
        try {
            URI uri = URI.create(normalized);
            String host = StringUtils.defaultString(uri.getHost()).toLowerCase();
            String path = StringUtils.defaultString(uri.getPath()).toLowerCase();
            return "portal.corp.example".equals(host) && path.startsWith("/holly/");
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public void stopLoad() {
        embeddedView.stopLoad();
    }

    /**
     * Returns the view's URL and also refreshes the label; a null URL shows as about:blank.
     */
    public String getCurrentUrl() {
        String url = embeddedView.getCurrentUrl();
        updateCurrentUrlLabel(url);
        return url;
    }

    /**
     * Disposes the view but leaves the debug refresh timeline running. shutdownHost also stops
     * that timeline.
     */
    public void disposeView() {
        unregisterThemeReloadListener();
        embeddedView.disposeView();
    }

    public void detachView() {
        embeddedView.onDetached();
    }

    public void attachView() {
        embeddedView.onAttached();
    }

    public void shutdownHost() {
        unregisterThemeReloadListener();
        debugRefreshTimeline.stop();
        embeddedView.disposeView();
    }

    /**
     * compareAndSet ensures only the first call adds the listener and only the first call after
     * that removes it.
     */
    private void registerThemeReloadListener() {
        if (themeReloadListenerRegistered.compareAndSet(false, true)) {
            ThemeEventBus.addListener(themeReloadListener);
        }
    }

    private void unregisterThemeReloadListener() {
        if (themeReloadListenerRegistered.compareAndSet(true, false)) {
            ThemeEventBus.removeListener(themeReloadListener);
        }
    }

    /**
     * Registers the base URL's host before loading, so the composed URL passes the allow list in
     * restricted mode. The business probe fires 1600 ms later whether or not load accepted the
     * URL.
     */
    private void openBusinessEnv(String baseUrl, String envName) {
        registerBusinessHost(baseUrl);
        String composed = composeBusinessUrl(baseUrl, queryParamField.getText(), hashRouteField.getText());
        debugState.appendGeneric("[JCEF_BUSINESS] open env=" + envName + " url=" + composed);
        load(composed);
        Timeline probeTimer = new Timeline(new KeyFrame(Duration.millis(1600), e -> embeddedView.runBusinessPageProbe()));
        probeTimer.setCycleCount(1);
        probeTimer.play();
    }

    private String validateAndNormalizeUrl(String rawInput) {
        String value = StringUtils.trimToEmpty(rawInput);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        String normalized = value;
        if (!normalized.startsWith("http://") && !normalized.startsWith("https://") && !normalized.startsWith("about:") && !normalized.startsWith("file:") && !normalized.startsWith("data:")) {
            normalized = "https://" + normalized;
        }
        if (normalized.startsWith("about:") || normalized.startsWith("file:") || normalized.startsWith("data:")) {
            return normalized;
        }

        try {
            URI uri = URI.create(normalized);
            String scheme = StringUtils.defaultString(uri.getScheme()).toLowerCase();
            String host = StringUtils.defaultString(uri.getHost()).toLowerCase();
            if (!"https".equals(scheme) && !"http".equals(scheme)) {
                showBlockedMessage("Only HTTPS is allowed for external site testing.");
                return "";
            }
            // Host checks apply only in restricted mode; otherwise any http or https host is
            // returned unchanged.
            if (restrictedExternalHosts && !isAllowedHost(host)) {
                showBlockedMessage("Host is not in allow list: " + host);
                return "";
            }
            return normalized;
        } catch (Exception ex) {
            showBlockedMessage("Invalid URL: " + normalized);
            return "";
        }
    }

    /**
     * Non-blocking alert, so load() returns at once without waiting for the user to dismiss it.
     */
    private void showBlockedMessage(String message) {
        log.warn("[JCEF_FX] blocked url input reason={}", message);
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("Blocked URL");
        alert.setHeaderText("This URL is not allowed in current test mode");
        alert.setContentText(message);
        alert.show();
    }

    /**
     * Runs on each 400 ms tick, reading one snapshot so all labels show the same moment. Null
     * strings show as empty, a null status as IDLE, a negative load time as "-", and the log list
     * is replaced each time.
     */
    private void refreshDebugPanel() {
        JcefBrowserDebugState.Snapshot snapshot = debugState.snapshot();
        updateCurrentUrlLabel(snapshot.currentUrl());
        finalUrlLabel.setText("finalUrl: " + StringUtils.defaultString(snapshot.finalUrlAfterRedirect()));
        titleLabel.setText("title: " + StringUtils.defaultString(snapshot.title()));
        loadStatusLabel.setText("loadStatus: " + StringUtils.defaultString(snapshot.lastLoadStatus(), "IDLE"));
        requestUrlLabel.setText("requestUrl: " + StringUtils.defaultString(snapshot.lastRequestUrl()));
        responseStatusLabel.setText("responseStatus: " + StringUtils.defaultString(snapshot.lastResponseStatus()));
        failedResourceLabel.setText("failedResource: " + StringUtils.defaultString(snapshot.lastFailedResource()));
        loadTimeLabel.setText("loadTimeMs: " + (snapshot.lastLoadTimeMs() >= 0 ? snapshot.lastLoadTimeMs() : "-"));
        navFrameLabel.setText("nav(main/sub): " + snapshot.mainFrameNavCount() + " / " + snapshot.subFrameNavCount());
        cookieLabel.setText("cookie: " + StringUtils.defaultString(snapshot.cookieInfo()));
        storageLabel.setText("storage: " + StringUtils.defaultString(snapshot.localStorageStatus()) + " | " + StringUtils.defaultString(snapshot.sessionStorageStatus()));
        cspSsoLabel.setText("cspErrors/ssoSignals: " + snapshot.cspErrorCount() + " / " + snapshot.ssoRedirectSignalCount());
        popupDownloadLabel.setText("popup/download: " + snapshot.popupEventCount() + " / " + snapshot.downloadEventCount());
        browserLogList.setItems(FXCollections.observableArrayList(snapshot.recentLogs()));
        refreshOverlay(snapshot);
    }

    /**
     * Runs the overlay state machine once per tick. It latches the created and attached flags,
     * records any new load event, picks the next state and restamps the timer only when the state
     * changes, then redraws the labels and border colour.
     */
    private void refreshOverlay(JcefBrowserDebugState.Snapshot snapshot) {
        if (!debugOverlayEnabled) {
            return;
        }
        if (snapshot == null) {
            return;
        }
        boolean createdNow = inferBrowserCreated(snapshot);
        if (createdNow) {
            overlayBrowserCreatedSeen = true;
        }
        boolean attachedNow = inferComponentAttached();
        // Attachment counts only after browser creation has been seen, so ATTACHED cannot appear
        // before BROWSER_CREATED.
        if (attachedNow && overlayBrowserCreatedSeen) {
            overlayAttachedSeen = true;
        }
        updateOverlayLoadEvent(snapshot);
        OverlayState nextState = inferOverlayState(snapshot);
        if (nextState != overlayState) {
            overlayState = nextState;
            overlayLastStateEventAt = System.currentTimeMillis();
        }

        String url = StringUtils.defaultIfBlank(snapshot.currentUrl(), "about:blank");
        // Size comes from the container's effective dimensions, rounded; 799.6 x 600.4 shows as
        // "800 x 600".
        long width = Math.round(embeddedView.getContainer().getEffectiveWidth());
        long height = Math.round(embeddedView.getContainer().getEffectiveHeight());
        overlayStateLabel.setText("state: " + overlayStateText(overlayState));
        overlayUrlLabel.setText("url: " + url);
        overlaySizeLabel.setText("size: " + width + " x " + height);
        overlayEventLabel.setText("lastEvent: " + StringUtils.defaultIfBlank(overlayLastLoadEvent, "none"));
        overlayErrorLabel.setText("lastError: " + StringUtils.defaultIfBlank(overlayLastErrorCode, "-"));
        applyOverlayStateStyle(overlayState);
    }

    /**
     * Reads the status prefixes LOADING, LOADED and ERROR. Errors win over everything. A LOADING
     * status with no state change or load event for more than 8000 ms counts as stalled; for
     * example, a load start at t=0 still loading at t=8100 gives STALLED.
     */
    private OverlayState inferOverlayState(JcefBrowserDebugState.Snapshot snapshot) {
        String status = StringUtils.defaultString(snapshot.lastLoadStatus());
        boolean loading = status.startsWith("LOADING");
        boolean loaded = status.startsWith("LOADED");
        boolean failed = status.startsWith("ERROR");
        boolean stalled = loading && (System.currentTimeMillis() - overlayLastStateEventAt) > OVERLAY_STALLED_TIMEOUT_MS;
        if (failed) {
            return OverlayState.FAILED;
        }
        if (stalled) {
            return OverlayState.STALLED;
        }
        if (loading) {
            return OverlayState.LOADING;
        }
        if (loaded) {
            return OverlayState.LOADED;
        }
        if (overlayAttachedSeen) {
            return OverlayState.ATTACHED;
        }
        if (overlayBrowserCreatedSeen) {
            return OverlayState.BROWSER_CREATED;
        }
        return OverlayState.INIT;
    }

    /**
     * Compares each counter with the value stored at the previous tick. If several rose at once
     * the later check wins, so error beats end and end beats start. A load end clears the error
     * code; a load error sets it from the snapshot.
     */
    private void updateOverlayLoadEvent(JcefBrowserDebugState.Snapshot snapshot) {
        int loadStart = snapshot.loadStartCount();
        int loadEnd = snapshot.loadEndCount();
        int loadError = snapshot.loadErrorCount();
        int titleChanges = snapshot.titleChangeCount();
        if (loadStart > overlayPrevLoadStartCount) {
            overlayLastLoadEvent = "onLoadStart";
            overlayLastStateEventAt = System.currentTimeMillis();
        }
        if (loadEnd > overlayPrevLoadEndCount) {
            overlayLastLoadEvent = "onLoadEnd";
            overlayLastStateEventAt = System.currentTimeMillis();
            overlayLastErrorCode = "-";
        }
        if (loadError > overlayPrevLoadErrorCount) {
            overlayLastLoadEvent = "onLoadError";
            overlayLastStateEventAt = System.currentTimeMillis();
            overlayLastErrorCode = extractErrorCode(snapshot);
        }
        if (titleChanges > overlayPrevTitleChangeCount && StringUtils.isBlank(overlayLastLoadEvent)) {
            overlayLastLoadEvent = "onTitleChange";
        }
        // Stores this tick's counters, so the next tick reacts only to events that happen after
        // this point.
        overlayPrevLoadStartCount = loadStart;
        overlayPrevLoadEndCount = loadEnd;
        overlayPrevLoadErrorCount = loadError;
        overlayPrevTitleChangeCount = titleChanges;
        // Picks up an ERROR status even when the error counter did not rise since the last tick,
        // as long as no error code is currently shown.
        if ("-".equals(overlayLastErrorCode) && StringUtils.defaultString(snapshot.lastLoadStatus()).startsWith("ERROR")) {
            overlayLastErrorCode = extractErrorCode(snapshot);
        }
    }

    /**
     * Treats any recorded load event, or any status other than IDLE in any letter case, as proof
     * the browser exists.
     */
    private boolean inferBrowserCreated(JcefBrowserDebugState.Snapshot snapshot) {
        if (snapshot.loadStartCount() > 0 || snapshot.loadEndCount() > 0 || snapshot.loadErrorCount() > 0) {
            return true;
        }
        String status = StringUtils.defaultString(snapshot.lastLoadStatus());
        return !"IDLE".equalsIgnoreCase(status);
    }

    /**
     * Attached means the container is in a scene and its SwingNode has content; both must hold.
     */
    private boolean inferComponentAttached() {
        boolean sceneAttached = embeddedView.getContainer().getScene() != null;
        boolean hasSwingContent = embeddedView.getContainer().getSwingNode().getContent() != null;
        return sceneAttached && hasSwingContent;
    }

    /**
     * Tries three sources in order. A status shaped as "ERROR(x)" yields x, so "ERROR(abc)" gives
     * "abc". Otherwise a non-blank response status is used, then the failed resource, else
     * UNKNOWN.
     */
    private static String extractErrorCode(JcefBrowserDebugState.Snapshot snapshot) {
        String status = StringUtils.defaultString(snapshot.lastLoadStatus());
        if (status.startsWith("ERROR(") && status.endsWith(")")) {
            return status.substring("ERROR(".length(), status.length() - 1);
        }
        String response = StringUtils.defaultString(snapshot.lastResponseStatus());
        if (StringUtils.isNotBlank(response)) {
            return response;
        }
        return StringUtils.defaultIfBlank(snapshot.lastFailedResource(), "UNKNOWN");
    }

    private String overlayStateText(OverlayState state) {
        // Whole seconds since the last state event, using integer division: 2500 ms gives "(last
        // 2s)".
        String tail = "(last " + ((System.currentTimeMillis() - overlayLastStateEventAt) / 1000L) + "s)";
        return switch (state) {
            case INIT -> "init " + tail;
            case BROWSER_CREATED -> "browser created " + tail;
            case ATTACHED -> "component attached " + tail;
            case LOADING -> "loading " + tail;
            case LOADED -> "loaded " + tail;
            case FAILED -> "failed " + tail;
            case STALLED -> "stalled " + tail;
        };
    }

    /**
     * Rebuilds the full pane style on each call so the border colour follows the state; INIT uses
     * the default grey. The state label takes the same colour.
     */
    private void applyOverlayStateStyle(OverlayState state) {
        String color = switch (state) {
            case BROWSER_CREATED -> "#38bdf8";
            case ATTACHED -> "#a78bfa";
            case LOADING -> "#60a5fa";
            case LOADED -> "#22c55e";
            case FAILED -> "#ef4444";
            case STALLED -> "#f59e0b";
            default -> "#d1d5db";
        };
        overlayPane.setStyle("-fx-background-color: rgba(0,0,0,0.68);" +
                "-fx-background-radius: 8;" +
                "-fx-border-color: " + color + ";" +
                "-fx-border-radius: 8;" +
                "-fx-border-width: 1.2;");
        overlayStateLabel.setStyle("-fx-text-fill: " + color + "; -fx-font-size: 12px; -fx-font-weight: 700;");
    }

    /**
     * Always false without debug UI. A non-blank system property decides first, then a non-blank
     * environment variable; in either, only 1, true or yes (case-insensitive) enable the overlay,
     * and any other value disables it. With neither set it defaults to on.
     */
    private static boolean resolveOverlayEnabled(boolean debugUiEnabled) {
        if (!debugUiEnabled) {
            return false;
        }
        String prop = StringUtils.trimToEmpty(System.getProperty("believe.jcef.debug.overlay"));
        if (StringUtils.isNotBlank(prop)) {
            return "1".equals(prop) || "true".equalsIgnoreCase(prop) || "yes".equalsIgnoreCase(prop);
        }
        String env = StringUtils.trimToEmpty(System.getenv("BELIEVE_JCEF_DEBUG_OVERLAY"));
        if (StringUtils.isNotBlank(env)) {
            return "1".equals(env) || "true".equalsIgnoreCase(env) || "yes".equalsIgnoreCase(env);
        }
        return debugUiEnabled;
    }

    private static boolean shouldShowBrowserChrome(boolean debugUiEnabled) {
        return debugUiEnabled;
    }

    private void updateCurrentUrlLabel(String value) {
        currentUrlLabel.setText("current: " + StringUtils.defaultIfBlank(value, "about:blank"));
    }

    /**
     * Uses the bundled test page from the classpath when present, otherwise about:blank.
     */
    private static String resolveDefaultUrl() {
        URL localPage = JcefPageHost.class.getClassLoader().getResource("browser-test/index.html");
        if (localPage != null) {
            return localPage.toExternalForm();
        }
        return "about:blank";
    }

    /**
     * Lower-cases the host before comparing. A null host becomes empty, which matches nothing,
     * since the sets hold no empty entry and the suffix checks need a leading dot.
     */
    private boolean isAllowedHost(String host) {
        String safeHost = StringUtils.defaultString(host).toLowerCase();
        if (BASE_ALLOWED_HOSTS.contains(safeHost) || configuredBusinessHosts.contains(safeHost)) {
            return true;
        }
        return safeHost.endsWith(".notion.site")
                || safeHost.endsWith(".notion.so")
                || safeHost.endsWith(".github.com")
                || safeHost.endsWith(".stackoverflow.com");
    }

    /**
     * A URL without a scheme, such as "host/path", parses with no host, so nothing is registered
     * for it.
     */
    private void registerBusinessHost(String url) {
        String host = extractHost(url);
        if (StringUtils.isNotBlank(host)) {
            configuredBusinessHosts.add(host.toLowerCase());
        }
    }

    /**
     * Returns an empty string for blank input, unparsable input or a URI without a host, and never
     * throws.
     */
    private static String extractHost(String url) {
        String value = StringUtils.trimToEmpty(url);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        try {
            URI uri = URI.create(value);
            return StringUtils.defaultString(uri.getHost());
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Trims both sources; a value that is blank after trimming falls through to the next source.
     */
    private static String resolveBusinessUrlConfig(String propertyKey, String envKey, String fallback) {
        String value = StringUtils.trimToEmpty(System.getProperty(propertyKey));
        if (StringUtils.isNotBlank(value)) {
            return value;
        }
        value = StringUtils.trimToEmpty(System.getenv(envKey));
        if (StringUtils.isNotBlank(value)) {
            return value;
        }
        return fallback;
    }

    /**
     * Logs with hostId and the scene's identity hash, so trace lines from the same host and scene
     * can be correlated.
     */
    private void logLayout(String phase) {
        Bounds b = getLayoutBounds();
        log.info("[JCEF_TRACE] phase={} hostId={} layoutBounds={}x{} width={} height={} visible={} scene={} thread={}",
                phase,
                hostId(),
                String.format("%.2f", b.getWidth()),
                String.format("%.2f", b.getHeight()),
                String.format("%.2f", getWidth()),
                String.format("%.2f", getHeight()),
                isVisible(),
                getScene() == null ? "null" : Integer.toHexString(System.identityHashCode(getScene())),
                Thread.currentThread().getName());
    }

    private String hostId() {
        return Integer.toHexString(System.identityHashCode(this));
    }

    private static String composeBusinessUrl(String baseRaw, String queryRaw, String hashRaw) {
        String base = StringUtils.trimToEmpty(baseRaw);
        if (StringUtils.isBlank(base)) {
            return "";
        }
        String normalizedBase = base;
        if (!normalizedBase.startsWith("http://") && !normalizedBase.startsWith("https://") && !normalizedBase.startsWith("about:") && !normalizedBase.startsWith("file:")) {
            normalizedBase = "https://" + normalizedBase;
        }

        String query = StringUtils.removeStart(StringUtils.trimToEmpty(queryRaw), "?");
        String fragment = StringUtils.removeStart(StringUtils.trimToEmpty(hashRaw), "#");
        try {
            URI uri = URI.create(normalizedBase);
            // The multi-argument URI constructor quotes characters that are illegal in a query or
            // fragment, so a typed space becomes %20.
            URI typed = new URI(null, null, null, StringUtils.trimToNull(query), StringUtils.trimToNull(fragment));
            String finalQuery = StringUtils.isBlank(query) ? uri.getRawQuery() : typed.getRawQuery();
            String finalFragment = StringUtils.isBlank(fragment) ? uri.getRawFragment() : typed.getRawFragment();
            // Only the typed query and fragment pass through the quoting URI constructor. The base
            // parts are appended in raw form so their existing escapes are kept as they are.
            StringBuilder merged = new StringBuilder(uri.getScheme()).append(':');
            if (uri.getRawAuthority() != null) {
                merged.append("//").append(uri.getRawAuthority());
            }
            merged.append(StringUtils.defaultString(uri.getRawPath()));
            if (finalQuery != null) {
                merged.append('?').append(finalQuery);
            }
            if (finalFragment != null) {
                merged.append('#').append(finalFragment);
            }
            return new URI(merged.toString()).toString();
        } catch (URISyntaxException ex) {
            StringBuilder sb = new StringBuilder(normalizedBase);
            if (StringUtils.isNotBlank(query)) {
                sb.append(normalizedBase.contains("?") ? "&" : "?").append(query);
            }
            if (StringUtils.isNotBlank(fragment)) {
                sb.append('#').append(fragment);
            }
            return sb.toString();
        }
    }

    /**
     * Guards against overlapping runs and disables the button until all 8 rounds finish.
     */
    private void runRouteStress(Button routeStressButton) {
        if (!routeStressRunning.compareAndSet(false, true)) {
            return;
        }
        routeStressButton.setDisable(true);
        runRouteStressRound(routeStressButton, 0, 8);
    }

    /**
     * Each round is chosen by index modulo 3: 0 goes back, 1 goes forward, 2 reloads. Over 8
     * rounds that is back, forward, reload, back, forward, reload, back, forward, 550 ms apart.
     * The last call clears the flag and re-enables the button.
     */
    private void runRouteStressRound(Button button, int index, int total) {
        if (index >= total) {
            routeStressRunning.set(false);
            button.setDisable(false);
            return;
        }
        if (index % 3 == 0) {
            embeddedView.back();
        } else if (index % 3 == 1) {
            embeddedView.forward();
        } else {
            embeddedView.reload();
        }
        updateCurrentUrlLabel(embeddedView.getCurrentUrl());
        Timeline t = new Timeline(new KeyFrame(Duration.millis(550), e -> runRouteStressRound(button, index + 1, total)));
        t.setCycleCount(1);
        t.play();
    }

    /**
     * Clears previous results before starting, so the report covers only this run's four targets.
     */
    private void runJsHeavySweep(Button sweepButton) {
        if (!jsHeavySweepRunning.compareAndSet(false, true)) {
            return;
        }
        sweepButton.setDisable(true);
        sweepResults.clear();
        lastSweepReport = "";
        String[] targets = new String[]{
                "https://github.com",
                "https://stackoverflow.com",
                "https://www.notion.so/product",
                "https://react.dev/learn"
        };
        debugState.appendGeneric("[JS_HEAVY_SWEEP] start total=" + targets.length);
        runJsHeavySweepStep(sweepButton, targets, 0);
    }

    /**
     * Each target gets two timers started together: at 1800 ms the probes, reload, back and
     * forward run; at 3600 ms the result is collected and the next target begins. Four targets
     * take about 14.4 s, and the finished run shows its report.
     */
    private void runJsHeavySweepStep(Button sweepButton, String[] targets, int index) {
        if (index >= targets.length) {
            jsHeavySweepRunning.set(false);
            sweepButton.setDisable(false);
            lastSweepReport = buildSweepReportText();
            debugState.appendGeneric("[JS_HEAVY_SWEEP] completed");
            showSweepReportDialog(lastSweepReport);
            return;
        }
        String target = targets[index];
        debugState.appendGeneric("[JS_HEAVY_SWEEP] open " + target);
        load(target);

        Timeline afterLoad = new Timeline(new KeyFrame(Duration.millis(1800), e -> {
            debugState.appendGeneric("[JS_HEAVY_SWEEP] probe " + target);
            embeddedView.runJsCompatibilityProbe();
            embeddedView.runBusinessPageProbe();
            embeddedView.reload();
            embeddedView.back();
            embeddedView.forward();
        }));
        afterLoad.setCycleCount(1);
        afterLoad.play();

        Timeline next = new Timeline(new KeyFrame(Duration.millis(3600), e -> {
            collectSweepResult(target);
            runJsHeavySweepStep(sweepButton, targets, index + 1);
        }));
        next.setCycleCount(1);
        next.play();
    }

    /**
     * Same guard pattern as the other runs. Results from an earlier matrix run are cleared first.
     */
    private void runMinimalRenderMatrix(Button triggerButton) {
        if (!minimalMatrixRunning.compareAndSet(false, true)) {
            return;
        }
        triggerButton.setDisable(true);
        minimalMatrixResults.clear();
        lastMinimalMatrixReport = "";
        List<MinimalMatrixStep> steps = buildMinimalMatrixSteps();
        debugState.appendGeneric("[MINIMAL_MATRIX] start total=" + steps.size());
        runMinimalMatrixStep(triggerButton, steps, 0);
    }

    /**
     * Builds 4 steps, or 5 when the bundled local test page exists on the classpath. Only the
     * about:blank case injects HTML first, and each case ends with a visual probe tagged with its
     * caseId.
     */
    private List<MinimalMatrixStep> buildMinimalMatrixSteps() {
        List<MinimalMatrixStep> steps = new ArrayList<>();
        String aboutProbe = buildVisualProbeScript("about_blank");
        steps.add(new MinimalMatrixStep(
                "about_blank",
                "about:blank + innerHTML",
                "about:blank",
                "try{document.body.innerHTML='<h1>HELLO</h1>';console.log('[JCEF_MATRIX] case=about_blank inject=ok');}catch(e){console.log('[JCEF_MATRIX] case=about_blank inject=fail '+(e&&e.message));}",
                aboutProbe
        ));
        steps.add(new MinimalMatrixStep(
                "data_url",
                "data-url",
                "data:text/html,<html><body><h1>HELLO</h1><p>DATA_URL</p></body></html>",
                "",
                buildVisualProbeScript("data_url")
        ));
        URL local = JcefPageHost.class.getClassLoader().getResource("browser/jcef/test-pages/index.html");
        if (local != null) {
            steps.add(new MinimalMatrixStep(
                    "local_html",
                    "local-html",
                    local.toExternalForm(),
                    "",
                    buildVisualProbeScript("local_html")
            ));
        }
        steps.add(new MinimalMatrixStep(
                "https_example",
                "https-example",
                "https://example.com",
                "",
                buildVisualProbeScript("https_example")
        ));
        steps.add(new MinimalMatrixStep(
                "https_google",
                "https-google",
                "https://www.google.com",
                "",
                buildVisualProbeScript("https_google")
        ));
        return steps;
    }

    /**
     * Takes a baseline snapshot before loading, runs the inject and probe scripts at 900 ms, and
     * at 2300 ms takes a second snapshot, records the result and starts the next step. The last
     * step clears the flag and shows the report.
     */
    private void runMinimalMatrixStep(Button triggerButton, List<MinimalMatrixStep> steps, int index) {
        if (index >= steps.size()) {
            minimalMatrixRunning.set(false);
            triggerButton.setDisable(false);
            lastMinimalMatrixReport = buildMinimalMatrixReport();
            showSweepReportDialog(lastMinimalMatrixReport);
            return;
        }
        MinimalMatrixStep step = steps.get(index);
        JcefBrowserDebugState.Snapshot baseline = debugState.snapshot();
        debugState.appendGeneric("[MINIMAL_MATRIX] step=" + step.name() + " url=" + step.url());

        load(step.url());

        Timeline injectTimeline = new Timeline(new KeyFrame(Duration.millis(900), e -> {
            if (StringUtils.isNotBlank(step.injectScript())) {
                embeddedView.executeScriptForTest(step.injectScript(), "matrix_inject_" + step.name());
            }
            if (StringUtils.isNotBlank(step.probeScript())) {
                embeddedView.executeScriptForTest(step.probeScript(), "matrix_probe_" + step.name());
            }
        }));
        injectTimeline.setCycleCount(1);
        injectTimeline.play();

        Timeline collectTimeline = new Timeline(new KeyFrame(Duration.millis(2300), e -> {
            JcefBrowserDebugState.Snapshot after = debugState.snapshot();
            MinimalMatrixResult result = buildMatrixResult(step, baseline, after);
            minimalMatrixResults.add(result);
            runMinimalMatrixStep(triggerButton, steps, index + 1);
        }));
        collectTimeline.setCycleCount(1);
        collectTimeline.play();
    }

    /**
     * Each event flag is true when its counter rose between the two snapshots. contentProbe needs
     * a visual-marker log line that contains this step's caseId and hastext=true, compared in
     * lower case.
     */
    private MinimalMatrixResult buildMatrixResult(MinimalMatrixStep step, JcefBrowserDebugState.Snapshot baseline, JcefBrowserDebugState.Snapshot after) {
        int loadStartDelta = after.loadStartCount() - baseline.loadStartCount();
        int loadEndDelta = after.loadEndCount() - baseline.loadEndCount();
        int loadErrorDelta = after.loadErrorCount() - baseline.loadErrorCount();
        int titleDelta = after.titleChangeCount() - baseline.titleChangeCount();
        int consoleDelta = after.consoleMessageCount() - baseline.consoleMessageCount();
        boolean contentProbe = false;
        boolean blackWhiteSuspected = false;
        String stepKey = StringUtils.defaultString(step.caseId()).toLowerCase();
        for (String line : after.recentLogs()) {
            String lower = StringUtils.defaultString(line).toLowerCase();
            if (lower.contains("[jcef_matrix_visual]")
                    && lower.contains(stepKey)
                    && lower.contains("hastext=true")) {
                contentProbe = true;
            }
            // Any recent log line carrying either view-size or visibility marker flags the step,
            // whichever case wrote that line.
            if (lower.contains("invalid_browser_view_size") || lower.contains("browser_view_not_visible")) {
                blackWhiteSuspected = true;
            }
        }
        return new MinimalMatrixResult(
                step.name(),
                step.url(),
                loadStartDelta > 0,
                loadEndDelta > 0,
                loadErrorDelta > 0,
                titleDelta > 0,
                consoleDelta > 0,
                contentProbe,
                blackWhiteSuspected,
                after.lastLoadStatus(),
                after.finalUrlAfterRedirect(),
                after.title()
        );
    }

    private String buildMinimalMatrixReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("JCEF Minimal Render Matrix\n");
        sb.append("time: ").append(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now())).append('\n');
        sb.append('\n');
        if (minimalMatrixResults.isEmpty()) {
            sb.append("No matrix result.\n");
            return sb.toString();
        }
        for (MinimalMatrixResult r : minimalMatrixResults) {
            sb.append("- case: ").append(r.name()).append('\n');
            sb.append("  url: ").append(r.targetUrl()).append('\n');
            sb.append("  onLoadStart/onLoadEnd/onLoadError: ")
                    .append(r.onLoadStart()).append(" / ")
                    .append(r.onLoadEnd()).append(" / ")
                    .append(r.onLoadError()).append('\n');
            sb.append("  titleChanged: ").append(r.titleChanged()).append('\n');
            sb.append("  hasConsole: ").append(r.hasConsole()).append('\n');
            sb.append("  contentVisibleProbe: ").append(r.contentVisibleProbe()).append('\n');
            sb.append("  blackToWhiteSuspected: ").append(r.blackToWhiteSuspected()).append('\n');
            sb.append("  status/finalUrl/title: ")
                    .append(r.finalStatus()).append(" / ")
                    .append(StringUtils.defaultString(r.finalUrl())).append(" / ")
                    .append(StringUtils.defaultString(r.title())).append('\n');
            sb.append('\n');
        }
        // The first rule matches the about:blank, data-url and local-html cases by their display
        // names and fires when none of them saw text. The second fires when local-html saw text
        // but at least one https case did not. The first rule is checked before the second.
        boolean localOrDataMissing = minimalMatrixResults.stream()
                .filter(r -> r.name().contains("about:blank") || r.name().contains("data-url") || r.name().contains("local-html"))
                .allMatch(r -> !r.contentVisibleProbe());
        boolean localOkExternalFail = minimalMatrixResults.stream()
                .anyMatch(r -> (r.name().contains("local-html") && r.contentVisibleProbe()))
                && minimalMatrixResults.stream()
                .filter(r -> r.name().startsWith("https-"))
                .anyMatch(r -> !r.contentVisibleProbe());
        sb.append("Diagnosis:\n");
        if (localOrDataMissing) {
            sb.append("- likely JCEF component attach/render issue (local/data not visible).\n");
        } else if (localOkExternalFail) {
            sb.append("- likely network/certificate/redirect/CSP/sandbox issue (local ok, external fail).\n");
        } else {
            sb.append("- mixed result, need correlate with JCEF_TRACE markers and component visibility markers.\n");
        }
        return sb.toString();
    }

    /**
     * Builds a self-invoking script that logs the marker, the case, whether the body has trimmed
     * text, its length and the computed background colour. Any error inside is logged under the
     * same marker, so the script never throws out of the page.
     */
    private String buildVisualProbeScript(String caseName) {
        String safeCase = jsEscape(caseName);
        return "(function(){try{var b=document.body||document.documentElement;var t=(b&&b.innerText?b.innerText:'').trim();var has=t.length>0;var bg='';try{bg=window.getComputedStyle(b).backgroundColor;}catch(e){bg='unavailable';}console.log('[JCEF_MATRIX_VISUAL] case="
                + safeCase + " hasText='+has+' bodyTextLen='+t.length+' bg='+bg);}catch(e){console.log('[JCEF_MATRIX_VISUAL] case="
                + safeCase + " probe_error='+(e&&e.message));}})();";
    }

    /**
     * Backslashes are escaped before quotes. The reverse order would double the backslashes just
     * added for the quotes; in this order "a'b" becomes "a\'b".
     */
    private static String jsEscape(String value) {
        return StringUtils.defaultString(value)
                .replace("\\", "\\\\")
                .replace("'", "\\'");
    }

    /**
     * Counts recent log lines that mention onconsolemessage together with error or exception. The
     * verdict is PASS only when the status starts with LOADED and no failed resource is recorded;
     * anything else is CHECK.
     */
    private void collectSweepResult(String target) {
        JcefBrowserDebugState.Snapshot snapshot = debugState.snapshot();
        int consoleErrCount = 0;
        for (String line : snapshot.recentLogs()) {
            String lower = StringUtils.defaultString(line).toLowerCase();
            if (lower.contains("onconsolemessage") && (lower.contains("error") || lower.contains("exception"))) {
                consoleErrCount++;
            }
        }
        boolean loaded = StringUtils.defaultString(snapshot.lastLoadStatus()).startsWith("LOADED");
        boolean noFailedResource = StringUtils.isBlank(snapshot.lastFailedResource());
        String verdict = loaded && noFailedResource ? "PASS" : "CHECK";
        SiteSweepResult result = new SiteSweepResult(
                target,
                snapshot.currentUrl(),
                snapshot.title(),
                snapshot.lastLoadStatus(),
                snapshot.lastResponseStatus(),
                snapshot.lastFailedResource(),
                snapshot.lastLoadTimeMs(),
                consoleErrCount,
                verdict
        );
        sweepResults.put(target, result);
    }

    /**
     * Prints the sweep results in visit order. Before any sweep has run it prints a placeholder
     * line instead.
     */
    private String buildSweepReportText() {
        StringBuilder sb = new StringBuilder();
        sb.append("JCEF JS-heavy Sweep Report\n");
        sb.append("time: ").append(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now())).append('\n');
        sb.append('\n');
        if (sweepResults.isEmpty()) {
            sb.append("No sweep result yet.\n");
            return sb.toString();
        }
        for (SiteSweepResult r : sweepResults.values()) {
            sb.append("- site: ").append(r.site()).append('\n');
            sb.append("  verdict: ").append(r.verdict()).append('\n');
            sb.append("  finalUrl: ").append(StringUtils.defaultString(r.finalUrl())).append('\n');
            sb.append("  title: ").append(StringUtils.defaultString(r.finalTitle())).append('\n');
            sb.append("  loadStatus: ").append(StringUtils.defaultString(r.loadStatus())).append('\n');
            sb.append("  responseStatus: ").append(StringUtils.defaultString(r.responseStatus())).append('\n');
            sb.append("  loadTimeMs: ").append(r.loadTimeMs()).append('\n');
            sb.append("  failedResource: ").append(StringUtils.defaultString(r.failedResource())).append('\n');
            sb.append("  consoleErrorCount(last20): ").append(r.consoleErrorCount()).append('\n');
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * A point-in-time dump of the current snapshot, ending with one indented line for each JS
     * runtime error it holds.
     */
    private String buildBusinessValidationReport() {
        JcefBrowserDebugState.Snapshot snapshot = debugState.snapshot();
        StringBuilder sb = new StringBuilder();
        sb.append("JCEF Phase4c Business Validation Snapshot\n");
        sb.append("time: ").append(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now())).append('\n');
        sb.append('\n');
        sb.append("pageUrl: ").append(StringUtils.defaultString(snapshot.currentUrl())).append('\n');
        sb.append("finalUrlAfterRedirect: ").append(StringUtils.defaultString(snapshot.finalUrlAfterRedirect())).append('\n');
        sb.append("title: ").append(StringUtils.defaultString(snapshot.title())).append('\n');
        sb.append("lastLoadStatus: ").append(StringUtils.defaultString(snapshot.lastLoadStatus())).append('\n');
        sb.append("request/response: ").append(StringUtils.defaultString(snapshot.lastRequestUrl()))
                .append(" / ").append(StringUtils.defaultString(snapshot.lastResponseStatus())).append('\n');
        sb.append("failedResource: ").append(StringUtils.defaultString(snapshot.lastFailedResource())).append('\n');
        sb.append("loadTimeMs: ").append(snapshot.lastLoadTimeMs()).append('\n');
        sb.append("main/sub frame nav: ").append(snapshot.mainFrameNavCount()).append(" / ").append(snapshot.subFrameNavCount()).append('\n');
        sb.append("cookieInfo: ").append(StringUtils.defaultString(snapshot.cookieInfo())).append('\n');
        sb.append("localStorage: ").append(StringUtils.defaultString(snapshot.localStorageStatus())).append('\n');
        sb.append("sessionStorage: ").append(StringUtils.defaultString(snapshot.sessionStorageStatus())).append('\n');
        sb.append("cspErrorCount: ").append(snapshot.cspErrorCount()).append('\n');
        sb.append("ssoRedirectSignals: ").append(snapshot.ssoRedirectSignalCount()).append('\n');
        sb.append("popup/download count: ").append(snapshot.popupEventCount()).append(" / ").append(snapshot.downloadEventCount()).append('\n');
        sb.append("jsRuntimeErrors(last20): ").append(snapshot.jsRuntimeErrors().size()).append('\n');
        for (String err : snapshot.jsRuntimeErrors()) {
            sb.append("  - ").append(err).append('\n');
        }
        return sb.toString();
    }

    /**
     * Lists missing native APIs, then their dependency events. Each list prints "- none" when
     * empty.
     */
    private String buildApiDependencyReport() {
        JcefBrowserDebugState.Snapshot snapshot = debugState.snapshot();
        StringBuilder sb = new StringBuilder();
        sb.append("JCEF Missing Native API Dependency Report\n");
        sb.append("time: ").append(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(LocalDateTime.now())).append('\n');
        sb.append('\n');
        sb.append("missingNativeApis:\n");
        if (snapshot.missingNativeApis().isEmpty()) {
            sb.append("- none\n");
        } else {
            for (String api : snapshot.missingNativeApis()) {
                sb.append("- ").append(api).append('\n');
            }
        }
        sb.append('\n').append("dependencyEvents (timing/api/argShape/message):\n");
        if (snapshot.missingNativeApiEvents().isEmpty()) {
            sb.append("- none\n");
        } else {
            for (String event : snapshot.missingNativeApiEvents()) {
                sb.append("- ").append(event).append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * Shows all reports in a read-only, wrapped text area sized to about 96 columns by 28 rows.
     * The alert is non-modal, so the timelines that produced it keep running.
     */
    private void showSweepReportDialog(String reportText) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION, "", ButtonType.OK);
        alert.setTitle("JCEF Report");
        alert.setHeaderText("Report summary");
        TextArea area = new TextArea(StringUtils.defaultString(reportText));
        area.setEditable(false);
        area.setWrapText(true);
        area.setPrefColumnCount(96);
        area.setPrefRowCount(28);
        alert.getDialogPane().setContent(area);
        alert.show();
    }

    /**
     * caseId is the lower-case key that the visual probe logs and buildMatrixResult matches. name
     * is the display label that the report's diagnosis rules match.
     */
    private record MinimalMatrixStep(
            String caseId,
            String name,
            String url,
            String injectScript,
            String probeScript
    ) {
    }

    /**
     * One row of the sweep report, captured at the end of that target's step.
     */
    private record SiteSweepResult(
            String site,
            String finalUrl,
            String finalTitle,
            String loadStatus,
            String responseStatus,
            String failedResource,
            long loadTimeMs,
            int consoleErrorCount,
            String verdict
    ) {
    }

    /**
     * One row of the matrix report. Each boolean records whether that event or signal appeared
     * during the step.
     */
    private record MinimalMatrixResult(
            String name,
            String targetUrl,
            boolean onLoadStart,
            boolean onLoadEnd,
            boolean onLoadError,
            boolean titleChanged,
            boolean hasConsole,
            boolean contentVisibleProbe,
            boolean blackToWhiteSuspected,
            String finalStatus,
            String finalUrl,
            String title
    ) {
    }
}
