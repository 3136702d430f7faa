/*
 * Embeds a browser in a JavaFX scene by placing its AWT component in a Swing panel that a
 * SwingNode shows, and reaches the browser only through reflection on the object a BrowserSession
 * holds. load either reuses the live session or starts a daemon worker. That worker optionally
 * waits for the JavaFX container to report render-ready, creates the browser synchronously on the
 * AWT event thread, then issues loadURL plus one delayed repeat. Browser calls are marshalled to
 * the event thread, and the session-state property is written only on the FX thread. sessionRef is
 * the shared state: when it is null or disposed, the navigation, probe and script methods return
 * without effect.
 */
package com.zentaria.f914.browser.jcef.fx;

import com.zentaria.f914.browser.foxgpt.FoxGptH5FloatingButton;
import com.zentaria.f914.browser.jcef.factory.BrowserFactory;
import com.zentaria.f914.browser.jcef.factory.BrowserSession;
import com.zentaria.f914.browser.jcef.factory.BrowserSessionViewState;
import com.zentaria.f914.browser.jcef.logging.JcefBrowserDebugState;
import com.zentaria.f914.browser.jcef.logging.JcefComponentRegistry;
import com.zentaria.f914.browser.jcef.logging.JcefLoadTraceLogger;
import com.zentaria.f914.browser.jcef.logging.JcefWindowLifecycleTrace;
import com.zentaria.f914.browser.jcef.runtime.JcefRuntimeManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.embed.swing.SwingNode;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX hosts JCEF through SwingNode; heavy browser creation is done on AWT EDT.
 */
public final class JcefEmbeddedView {

    /**
     * Prefixes every line this class logs with a tag such as [JCEF_FX], so the navigation, probe
     * and overlay traces can be filtered out of the shared log.
     */
    private static final Logger log = LoggerFactory.getLogger(JcefEmbeddedView.class);
    /**
     * Used when the input URL is blank, when the media probe page resource is absent, and as the
     * value restored after disposeView.
     */
    private static final String DEFAULT_URL = "about:blank";
    /**
     * System property read by isReadinessGateEnabled on every creation attempt; when it is absent
     * the gate is on.
     */
    private static final String READINESS_GATE_ENABLED_PROP = "believe.jcef.readiness.gate.enabled";

    /**
     * getOrInitialize is called on it inside ensureBrowserCreated before each browser creation, so
     * the runtime is ready before the factory runs.
     */
    private final JcefRuntimeManager runtimeManager;
    private final BrowserFactory browserFactory;
    /**
     * Combined with FoxGptH5FloatingButton.shouldDisplayForEntryUrl; both must hold before overlay
     * installs are scheduled.
     */
    private final boolean foxGptDomOverlayEnabled;
    /**
     * Shared instance that records loadURL calls and supplies the page title passed into the
     * overlay install script.
     */
    private final JcefBrowserDebugState debugState = JcefBrowserDebugState.getInstance();

    /**
     * Its content is set once, to awtHostPanel, from the constructor; the browser component is
     * later swapped inside that panel rather than in the node.
     */
    private final SwingNode swingNode = new SwingNode();
    /**
     * Holds at most one browser component, because every attach path calls removeAll first; its
     * identity hash also serves as the host id in traces.
     */
    private final JPanel awtHostPanel = new JPanel(new BorderLayout());
    /**
     * Queried on the FX thread for render readiness and effective size before and during browser
     * creation.
     */
    private final JcefFxContainer container = new JcefFxContainer(swingNode);
    /**
     * The single live session, or null. It is written under the monitor of this in
     * ensureBrowserCreated and cleared with getAndSet in disposeView, so only one caller tears a
     * session down.
     */
    private final AtomicReference<BrowserSession> sessionRef = new AtomicReference<>();
    /**
     * Set to the created session after the browser UI is attached and to null on disposal, always
     * through runOnFx.
     */
    private final ReadOnlyObjectWrapper<BrowserSessionViewState> sessionState = new ReadOnlyObjectWrapper<>();
    /**
     * Holds the one open DevTools frame, so a new open or disposeView can dispose the previous
     * frame.
     */
    private final AtomicReference<JFrame> devToolsFrameRef = new AtomicReference<>();
    /**
     * Written from caller threads, the EDT and worker threads, hence volatile; it is the fallback
     * answer of getCurrentUrl when no live session exists.
     */
    private volatile String currentUrl = DEFAULT_URL;

    /**
     * Uses the shared runtime manager and the default factory, with the overlay enabled.
     */
    public JcefEmbeddedView() {
        this(JcefRuntimeManager.getInstance(), BrowserFactory.createDefault(), true);
    }

    public JcefEmbeddedView(JcefRuntimeManager runtimeManager, BrowserFactory browserFactory) {
        this(runtimeManager, browserFactory, true);
    }

    /**
     * Null arguments fall back to the same defaults as the no-argument constructor. runOnFx runs
     * the setContent step immediately on the FX thread, but from any other thread it is only
     * queued, so the host panel may appear in the node slightly later.
     */
    public JcefEmbeddedView(JcefRuntimeManager runtimeManager, BrowserFactory browserFactory, boolean foxGptDomOverlayEnabled) {
        this.runtimeManager = runtimeManager == null ? JcefRuntimeManager.getInstance() : runtimeManager;
        this.browserFactory = browserFactory == null ? BrowserFactory.createDefault() : browserFactory;
        this.foxGptDomOverlayEnabled = foxGptDomOverlayEnabled;
        runOnFx(() -> swingNode.setContent(awtHostPanel));
        // No browser exists yet, so browser id and page fields are traced as unknown and only the
        // host id is real.
        JcefLoadTraceLogger.trace(
                log,
                "attachSwingNodeHost",
                "unknown",
                hostId(),
                "",
                currentUrl,
                "unknown",
                "unknown",
                "unknown",
                0L,
                "action=setContent"
        );
        logLifecycle("embedded view initialized");
    }

    public JcefFxContainer getContainer() {
        return container;
    }

    /**
     * Read-only view for UI bindings. It changes only on the FX thread, so listeners can touch
     * scene nodes directly.
     */
    public ReadOnlyObjectProperty<BrowserSessionViewState> sessionStateProperty() {
        return sessionState.getReadOnlyProperty();
    }

    public BrowserSessionViewState getSessionState() {
        return sessionState.get();
    }

    public void load(String url) {
        String targetUrl = sanitizeUrl(url);
        // Stored before any browser call, so getCurrentUrl reports the target even while creation
        // is pending or if it fails.
        currentUrl = targetUrl;
        BrowserSession session = sessionRef.get();
        // Reuse path: the session already exists, so no readiness gate, creation or retry load is
        // involved.
        if (session != null && !session.isDisposed()) {
            session.updateCurrentUrl(targetUrl);
            // The loading flag is cleared as soon as the reflective loadURL call returns on the
            // EDT; no page-load callback in this class resets it.
            session.setLoading(true);
            session.markActive();
            // Browser calls and the registry inspection run on the AWT event thread; the session
            // bookkeeping above runs on the caller's thread.
            SwingThreadUtils.runOnEdt(() -> {
                JcefComponentRegistry.getInstance().inspect(
                        log,
                        "loadURL_before",
                        session.getBrowserId(),
                        session.getHostId(),
                        targetUrl,
                        currentUrl,
                        "unknown",
                        "unknown",
                        "unknown"
                );
                debugState.onLoadUrlCalled(session.getBrowserId(), session.getHostId(), targetUrl, currentUrl);
                JcefLoadTraceLogger.trace(
                        log,
                        "loadURL_called",
                        session.getBrowserId(),
                        session.getHostId(),
                        targetUrl,
                        currentUrl,
                        "unknown",
                        "unknown",
                        "unknown",
                        0L,
                        "mode=reuseSession"
                );
                // If the browser type lacks loadURL(String), invokeBrowserVoid ignores the call
                // silently and the rest of this task still runs.
                invokeBrowserVoid(session.getBrowser(), "loadURL", new Class<?>[]{String.class}, new Object[]{targetUrl});
                session.setLoading(false);
                // Asks the browser and its component to re-layout and repaint right after
                // navigation is requested.
                nudgeBrowserPaint(session);
                logLifecycle("load url=" + targetUrl);
            });
            scheduleFoxGptDomOverlayInstall(targetUrl);
            return;
        }
        // Creation path: waiting for readiness and creating the browser on the EDT both block, so
        // they run on a daemon worker rather than on the caller, which is often the FX thread.
        Thread loadWorker = new Thread(() -> {
            try {
                // With the gate disabled, creation proceeds at once; with it enabled, the worker
                // polls the FX container for up to 1800 ms.
                boolean ready = !isReadinessGateEnabled() || waitForContainerReady(targetUrl, 1800L);
                if (!ready) {
                    log.warn("[JCEF_FX] readiness gate blocked create; defer load target={}", targetUrl);
                    // Starts another worker that waits up to 3200 ms more and then calls load
                    // again, which goes through this whole method, gate included, once more.
                    scheduleDeferredLoadWhenReady(targetUrl, 3200L);
                    return;
                }
                // Returns at once if another thread already created a live session; a creation
                // failure surfaces here as IllegalStateException and lands in the catch below.
                ensureBrowserCreated(targetUrl);
                BrowserSession created = sessionRef.get();
                // A disposeView that ran between creation and this point leaves sessionRef null,
                // in which case nothing is loaded.
                if (created == null || created.isDisposed()) {
                    log.warn("[JCEF_FX] load skipped after create session unavailable target={}", targetUrl);
                    return;
                }
                created.updateCurrentUrl(targetUrl);
                created.setLoading(true);
                created.markActive();
                SwingThreadUtils.runOnEdt(() -> {
                    JcefComponentRegistry.getInstance().inspect(
                            log,
                            "loadURL_before",
                            created.getBrowserId(),
                            created.getHostId(),
                            targetUrl,
                            currentUrl,
                            "unknown",
                            "unknown",
                            "unknown"
                    );
                    debugState.onLoadUrlCalled(created.getBrowserId(), created.getHostId(), targetUrl, currentUrl);
                    JcefLoadTraceLogger.trace(
                            log,
                            "loadURL_called",
                            created.getBrowserId(),
                            created.getHostId(),
                            targetUrl,
                            currentUrl,
                            "unknown",
                            "unknown",
                            "unknown",
                            0L,
                            "mode=afterCreate"
                    );
                    invokeBrowserVoid(created.getBrowser(), "loadURL", new Class<?>[]{String.class}, new Object[]{targetUrl});
                    created.setLoading(false);
                    nudgeBrowserPaint(created);
                    logLifecycle("load url=" + targetUrl);
                });
                // Issues loadURL a second time 700 ms later, but only if this exact session is
                // still the live one at that moment.
                scheduleRetryLoad(created, targetUrl, 700L);
                scheduleFoxGptDomOverlayInstall(targetUrl);
            } catch (Throwable ex) {
                // Any failure, creation errors included, is only logged; the view stays without a
                // session until a later load call.
                log.warn("[JCEF_FX] async load failed target={} err={}", targetUrl, ex.toString(), ex);
            }
        }, "jcef-load-worker");
        // Daemon, so a pending load never keeps the JVM alive.
        loadWorker.setDaemon(true);
        loadWorker.start();
        // Scheduled regardless of the worker's outcome; its attempts skip themselves until a live
        // session exists.
        scheduleFoxGptDomOverlayInstall(targetUrl);
    }

    /**
     * No-op without a live session. Navigation state is refreshed right after the reflective
     * reload call returns.
     */
    public void reload() {
        BrowserSession session = sessionRef.get();
        if (session == null || session.isDisposed()) {
            return;
        }
        session.setLoading(true);
        SwingThreadUtils.runOnEdt(() -> {
            invokeBrowserVoid(session.getBrowser(), "reload", new Class<?>[0], new Object[0]);
            session.setLoading(false);
            refreshNavigationState(session);
            logLifecycle("reload currentUrl=" + currentUrl);
        });
    }

    /**
     * Clears the loading flag after the reflective stopLoad call, whether or not the browser type
     * has that method.
     */
    public void stopLoad() {
        BrowserSession session = sessionRef.get();
        if (session == null || session.isDisposed()) {
            return;
        }
        SwingThreadUtils.runOnEdt(() -> {
            invokeBrowserVoid(session.getBrowser(), "stopLoad", new Class<?>[0], new Object[0]);
            session.setLoading(false);
            logLifecycle("stopLoad currentUrl=" + currentUrl);
        });
    }

    /**
     * Both flags are read first, so the session's navigation state is updated even when there is
     * no history to go back to; goBack runs only when canGoBack reported true.
     */
    public void back() {
        BrowserSession session = sessionRef.get();
        if (session == null || session.isDisposed()) {
            return;
        }
        SwingThreadUtils.runOnEdt(() -> {
            boolean allowBack = invokeBrowserBoolean(session.getBrowser(), "canGoBack");
            boolean allowForward = invokeBrowserBoolean(session.getBrowser(), "canGoForward");
            session.updateNavigationState(allowBack, allowForward);
            if (allowBack) {
                invokeBrowserVoid(session.getBrowser(), "goBack", new Class<?>[0], new Object[0]);
                refreshNavigationState(session);
                logLifecycle("back currentUrl=" + currentUrl);
            }
        });
    }

    /**
     * Mirror of back: session state is updated from both flags, and goForward runs only when
     * canGoForward reported true.
     */
    public void forward() {
        BrowserSession session = sessionRef.get();
        if (session == null || session.isDisposed()) {
            return;
        }
        SwingThreadUtils.runOnEdt(() -> {
            boolean allowBack = invokeBrowserBoolean(session.getBrowser(), "canGoBack");
            boolean allowForward = invokeBrowserBoolean(session.getBrowser(), "canGoForward");
            session.updateNavigationState(allowBack, allowForward);
            if (allowForward) {
                invokeBrowserVoid(session.getBrowser(), "goForward", new Class<?>[0], new Object[0]);
                refreshNavigationState(session);
                logLifecycle("forward currentUrl=" + currentUrl);
            }
        });
    }

    /**
     * Results appear only in the page console, from which the browser may forward them to its
     * console log; nothing is returned to Java. The storage check leaves its key in localStorage
     * and sessionStorage, and the DOM check removes its element again.
     */
    public void runJsCompatibilityProbe() {
        BrowserSession session = sessionRef.get();
        if (session == null || session.isDisposed()) {
            return;
        }
        // Each probe block has its own try/catch, so one failing feature does not stop the
        // remaining checks.
        String script =
                "(function(){"
                        + "console.log('[JCEF_PROBE] ua', navigator.userAgent);"
                        + "try{localStorage.setItem('__jcef_probe','ok');console.log('[JCEF_PROBE] localStorage', localStorage.getItem('__jcef_probe'));}"
                        + "catch(e){console.error('[JCEF_PROBE] localStorage error', e && e.message);}"
                        + "try{sessionStorage.setItem('__jcef_probe','ok');console.log('[JCEF_PROBE] sessionStorage', sessionStorage.getItem('__jcef_probe'));}"
                        + "catch(e){console.error('[JCEF_PROBE] sessionStorage error', e && e.message);}"
                        + "console.log('[JCEF_PROBE] fetch', typeof fetch);"
                        + "console.log('[JCEF_PROBE] xhr', typeof XMLHttpRequest);"
                        + "try{"
                        + "var n=document.createElement('div');"
                        + "n.id='__jcef_probe_dom';"
                        + "n.textContent='probe';"
                        + "document.body.appendChild(n);"
                        + "console.log('[JCEF_PROBE] dom_added', !!document.getElementById('__jcef_probe_dom'));"
                        + "n.remove();"
                        + "console.log('[JCEF_PROBE] dom_removed', !document.getElementById('__jcef_probe_dom'));"
                        + "}catch(e){console.error('[JCEF_PROBE] dom error', e && e.message);}"
                        + "})();";
        executeJavaScript(script, "compat_probe");
    }

    /**
     * Logs user agent, cookie state, storage writes and whether window.cm and BelieveNativeBridge
     * are defined, each in its own try block so every check reports separately.
     */
    public void runBusinessPageProbe() {
        BrowserSession session = sessionRef.get();
        if (session == null || session.isDisposed()) {
            return;
        }
        String script =
                "(function(){"
                        + "try{console.log('[JCEF_BUSINESS_PROBE] ua=' + navigator.userAgent);}"
                        + "catch(e){console.error('[JCEF_BUSINESS_PROBE] ua error', e&&e.message);}"
                        + "try{console.log('[JCEF_BUSINESS_PROBE] cookie enabled=' + navigator.cookieEnabled + ' len=' + ((document.cookie||'').length));}"
                        + "catch(e){console.error('[JCEF_BUSINESS_PROBE] cookie error', e&&e.message);}"
                        + "try{localStorage.setItem('__jcef_business_probe','1');console.log('[JCEF_BUSINESS_PROBE] localStorage OK value=' + localStorage.getItem('__jcef_business_probe'));}"
                        + "catch(e){console.error('[JCEF_BUSINESS_PROBE] localStorage FAIL ' + (e&&e.message));}"
                        + "try{sessionStorage.setItem('__jcef_business_probe','1');console.log('[JCEF_BUSINESS_PROBE] sessionStorage OK value=' + sessionStorage.getItem('__jcef_business_probe'));}"
                        + "catch(e){console.error('[JCEF_BUSINESS_PROBE] sessionStorage FAIL ' + (e&&e.message));}"
                        + "try{console.log('[JCEF_BUSINESS_PROBE] native window.cm=' + typeof window.cm + ' BelieveNativeBridge=' + typeof window.BelieveNativeBridge);}"
                        + "catch(e){console.error('[JCEF_BUSINESS_PROBE] nativeProbe error', e&&e.message);}"
                        + "})();";
        executeJavaScript(script, "business_probe");
    }

    /**
     * Looks the page up on the class path; when the resource is missing it loads the default blank
     * page instead, so a navigation always happens.
     */
    public void openMediaCodecProbePage() {
        URL localPage = JcefEmbeddedView.class.getClassLoader().getResource("browser/jcef/test-pages/media-codec-probe.html");
        if (localPage == null) {
            log.warn("[JCEF_MEDIA_PROBE] local probe page not found, fallback to about:blank");
            load(DEFAULT_URL);
            return;
        }
        load(localPage.toExternalForm());
    }

    /**
     * canPlayType returns an empty string for types the engine cannot play, so either
     * codec-qualified check coming back empty triggers the console warning.
     */
    public void runMediaCodecProbe() {
        BrowserSession session = sessionRef.get();
        if (session == null || session.isDisposed()) {
            return;
        }
        String script =
                "(function(){"
                        + "try{"
                        + "var v=document.createElement('video');"
                        + "var mp4=v.canPlayType('video/mp4');"
                        + "var avc=v.canPlayType('video/mp4; codecs=\"avc1.42E01E\"');"
                        + "var aac=v.canPlayType('audio/mp4; codecs=\"mp4a.40.2\"');"
                        + "console.log('[JCEF_MEDIA_PROBE] canPlayType video/mp4=' + mp4);"
                        + "console.log('[JCEF_MEDIA_PROBE] canPlayType video/mp4; codecs=avc1.42E01E => ' + avc);"
                        + "console.log('[JCEF_MEDIA_PROBE] canPlayType audio/mp4; codecs=mp4a.40.2 => ' + aac);"
                        + "var unsupported=(avc===''||aac==='');"
                        + "if(unsupported){"
                        + "console.warn('[JCEF_MEDIA_PROBE] MP4(H.264/AAC) unsupported in current binary. Likely built without proprietary_codecs/Chrome ffmpeg branding.');"
                        + "}"
                        + "}catch(e){console.error('[JCEF_MEDIA_PROBE] probe_error ' + (e&&e.message));}"
                        + "})();";
        executeJavaScript(script, "media_codec_probe");
    }

    /**
     * Safe to run repeatedly on one page: a window flag makes later installs no-ops and a
     * per-element flag prevents binding one element twice. The MutationObserver rescans on every
     * subtree change so media added later also gets an error listener. A missing error object logs
     * code 0 as UNKNOWN.
     */
    public void installMediaElementErrorLogging() {
        BrowserSession session = sessionRef.get();
        if (session == null || session.isDisposed()) {
            return;
        }
        String script =
                "(function(){"
                        + "if(window.__jcefMediaErrorHooked){return;}"
                        + "window.__jcefMediaErrorHooked=true;"
                        + "function mediaErrText(code){"
                        + "if(code===1)return 'MEDIA_ERR_ABORTED';"
                        + "if(code===2)return 'MEDIA_ERR_NETWORK';"
                        + "if(code===3)return 'MEDIA_ERR_DECODE';"
                        + "if(code===4)return 'MEDIA_ERR_SRC_NOT_SUPPORTED';"
                        + "return 'UNKNOWN';"
                        + "}"
                        + "function bind(el,tag){"
                        + "if(!el||el.__jcefMediaErrBound){return;}"
                        + "el.__jcefMediaErrBound=true;"
                        + "el.addEventListener('error',function(){"
                        + "var err=el.error||null;"
                        + "var code=err&&err.code?err.code:0;"
                        + "var msg='[JCEF_MEDIA_ERR] tag='+tag+' code='+code+'('+mediaErrText(code)+')'"
                        + "  +' src='+(el.currentSrc||el.src||'')"
                        + "  +' networkState='+el.networkState+' readyState='+el.readyState;"
                        + "console.error(msg);"
                        + "});"
                        + "}"
                        + "function scan(){"
                        + "var vs=document.getElementsByTagName('video');"
                        + "for(var i=0;i<vs.length;i++){bind(vs[i],'video');}"
                        + "var as=document.getElementsByTagName('audio');"
                        + "for(var j=0;j<as.length;j++){bind(as[j],'audio');}"
                        + "}"
                        + "scan();"
                        + "new MutationObserver(scan).observe(document.documentElement||document.body,{childList:true,subtree:true});"
                        + "console.log('[JCEF_MEDIA_PROBE] media error logger installed');"
                        + "})();";
        executeJavaScript(script, "media_error_logger_install");
    }

    /**
     * Identical to executeScript; a blank tag becomes manual and only appears in the lifecycle
     * log.
     */
    public void executeScriptForTest(String script, String tag) {
        executeJavaScript(script, StringUtils.defaultIfBlank(tag, "manual"));
    }

    public void executeScript(String script, String tag) {
        executeJavaScript(script, StringUtils.defaultIfBlank(tag, "manual"));
    }

    /**
     * Creates a scheduler per call that sends the overlay install script up to seven times: the
     * first attempt at 700 ms, then 900 ms after each run ends, so the last starts about 6100 ms
     * in. Attempts made while no live session exists still count toward the seven.
     */
    private void scheduleFoxGptDomOverlayInstall(String entryUrl) {
        if (!shouldInstallFoxGptDomOverlay(foxGptDomOverlayEnabled, entryUrl)) {
            return;
        }
        // Daemon thread, so pending attempts never keep the JVM alive; the scheduler shuts itself
        // down after the last attempt.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "jcef-foxgpt-dom-overlay");
            thread.setDaemon(true);
            return thread;
        });
        AtomicInteger attempts = new AtomicInteger(0);
        scheduler.scheduleWithFixedDelay(() -> {
            int currentAttempt = attempts.incrementAndGet();
            try {
                BrowserSession session = sessionRef.get();
                if (session == null || session.isDisposed()) {
                    return;
                }
                // This runs off the FX thread, so getCurrentUrl reads the URL synchronously on the
                // EDT; a blank result falls back to the URL that triggered the install.
                String current = StringUtils.defaultIfBlank(getCurrentUrl(), entryUrl);
                executeJavaScript(
                        FoxGptH5FloatingButton.buildDomOverlayInstallScript(
                                current,
                                StringUtils.defaultString(debugState.snapshot().title())
                        ),
                        "foxgpt_h5_dom_overlay"
                );
                log.info(
                        "[FOXGPT_H5_PLUGIN][JCEF_DOM] install requested entryUrl={} currentUrl={} attempt={}",
                        safeLogUrl(entryUrl),
                        safeLogUrl(current),
                        currentAttempt
                );
            } catch (Exception ex) {
                log.debug(
                        "[FOXGPT_H5_PLUGIN][JCEF_DOM] install attempt failed entryUrl={} attempt={}",
                        safeLogUrl(entryUrl),
                        currentAttempt,
                        ex
                );
            } finally {
                // In the finally block, so early returns and failed attempts both advance toward
                // shutdown.
                if (currentAttempt >= 7) {
                    scheduler.shutdown();
                }
            }
        }, 700L, 900L, TimeUnit.MILLISECONDS);
    }

    private static boolean shouldInstallFoxGptDomOverlay(boolean foxGptDomOverlayEnabled, String entryUrl) {
        return foxGptDomOverlayEnabled && FoxGptH5FloatingButton.shouldDisplayForEntryUrl(entryUrl);
    }

    private static String safeLogUrl(String rawUrl) {
        String value = StringUtils.trimToEmpty(rawUrl);
        if (StringUtils.isBlank(value)) {
            return "";
        }
        try {
            URI uri = URI.create(value);
            String scheme = StringUtils.defaultString(uri.getScheme());
            String host = StringUtils.defaultString(uri.getHost());
            String path = StringUtils.defaultString(uri.getRawPath());
            String queryMarker = StringUtils.isBlank(uri.getRawQuery()) ? "" : "?...";
            if (StringUtils.isNotBlank(scheme) && StringUtils.isNotBlank(host)) {
                return StringUtils.abbreviate(scheme + "://" + host + path + queryMarker, 180);
            }
        } catch (Exception ignored) {
            // fall through to a conservative fallback below
        }
        int queryIdx = value.indexOf('?');
        return StringUtils.abbreviate(queryIdx >= 0 ? value.substring(0, queryIdx) + "?..." : value, 180);
    }

    /**
     * Obtains the DevTools browser and its AWT component reflectively and shows them in a separate
     * 980 by 720 frame centred on the screen. Any failure is logged and leaves no frame open.
     */
    public void openDevToolsWindow() {
        BrowserSession session = sessionRef.get();
        if (session == null || session.isDisposed()) {
            return;
        }
        SwingThreadUtils.runOnEdt(() -> {
            try {
                Object browser = session.getBrowser();
                Method getDevTools = browser.getClass().getMethod("getDevTools");
                getDevTools.setAccessible(true);
                Object devToolsBrowser = getDevTools.invoke(browser);
                if (devToolsBrowser == null) {
                    log.warn("[JCEF_FX] openDevTools failed devToolsBrowser=null");
                    return;
                }

                Method getUi = devToolsBrowser.getClass().getMethod("getUIComponent");
                getUi.setAccessible(true);
                Object ui = getUi.invoke(devToolsBrowser);
                // The DevTools UI must be an AWT Component to be added to a JFrame; anything else
                // aborts without touching an existing frame.
                if (!(ui instanceof Component component)) {
                    log.warn("[JCEF_FX] openDevTools failed ui is not Component");
                    return;
                }

                // Disposes any earlier DevTools frame first, so at most one is open; the new frame
                // is stored only after it is visible.
                JFrame old = devToolsFrameRef.getAndSet(null);
                if (old != null) {
                    old.dispose();
                }
                JFrame frame = new JFrame("JCEF DevTools");
                frame.setLayout(new BorderLayout());
                frame.add(component, BorderLayout.CENTER);
                frame.setSize(980, 720);
                frame.setLocationRelativeTo(null);
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                JcefWindowLifecycleTrace.trace(log, "window.setVisibleTrue.before", "devtools", "openDevToolsWindow", frame);
                frame.setVisible(true);
                JcefWindowLifecycleTrace.trace(log, "window.setVisibleTrue.after", "devtools", "openDevToolsWindow", frame);
                devToolsFrameRef.set(frame);
                logLifecycle("openDevTools success");
            } catch (Throwable ex) {
                log.warn("[JCEF_FX] openDevTools failed {}", ex.toString(), ex);
            }
        });
    }

    /**
     * Three paths. With no live session it returns the cached value. On the FX thread it queues an
     * EDT refresh and returns the cached value at once, so the FX thread never waits and the fresh
     * URL shows on the next call. Elsewhere it reads getURL, then getUrl, synchronously on the EDT
     * and also updates the session and its navigation state.
     */
    public String getCurrentUrl() {
        BrowserSession session = sessionRef.get();
        if (session == null || session.isDisposed()) {
            return currentUrl;
        }
        // This path updates only the cached field, not the session's URL or navigation flags.
        if (Platform.isFxApplicationThread()) {
            SwingThreadUtils.runOnEdt(() -> {
                String value = invokeBrowserString(session.getBrowser(), "getURL");
                if (StringUtils.isBlank(value)) {
                    value = invokeBrowserString(session.getBrowser(), "getUrl");
                }
                if (StringUtils.isNotBlank(value)) {
                    currentUrl = value;
                }
            });
            return currentUrl;
        }

        // Seeded with the cached URL, so a blank answer from both getters keeps the previous
        // value.
        AtomicReference<String> urlRef = new AtomicReference<>(currentUrl);
        SwingThreadUtils.runOnEdtSync(() -> {
            String value = invokeBrowserString(session.getBrowser(), "getURL");
            if (StringUtils.isBlank(value)) {
                value = invokeBrowserString(session.getBrowser(), "getUrl");
            }
            if (StringUtils.isNotBlank(value)) {
                urlRef.set(value);
            }
        });
        currentUrl = urlRef.get();
        session.updateCurrentUrl(currentUrl);
        refreshNavigationState(session);
        logLifecycle("current URL=" + currentUrl);
        return currentUrl;
    }

    /**
     * Empty string when there is no live session or the session reports a null id.
     */
    public String getBrowserId() {
        BrowserSession session = sessionRef.get();
        if (session == null || session.isDisposed()) {
            return "";
        }
        return StringUtils.defaultString(session.getBrowserId());
    }

    /**
     * getAndSet makes only one caller dispose a given session. The browser UI is removed from its
     * parent before the factory disposes the browser, both synchronously on the EDT. The property
     * reset, DevTools close and panel clearing run even when there was no session, so calling this
     * twice is harmless.
     */
    public void disposeView() {
        BrowserSession session = sessionRef.getAndSet(null);
        if (session != null) {
            session.markDisposing();
            JcefComponentRegistry.getInstance().markDetached(session.getBrowserId());
            JcefComponentRegistry.getInstance().inspect(
                    log,
                    "detach_before_dispose",
                    session.getBrowserId(),
                    session.getHostId(),
                    session.getInitialUrl(),
                    currentUrl,
                    "unknown",
                    "unknown",
                    "unknown"
            );
            // Waits on the EDT so the browser is gone before the loading flag is cleared and the
            // disposal is logged.
            SwingThreadUtils.runOnEdtSync(() -> {
                detachBrowserUi(session, "disposeView");
                browserFactory.disposeBrowser(session);
            });
            session.setLoading(false);
            logLifecycle("browser disposed currentUrl=" + currentUrl);
        }
        runOnFx(() -> sessionState.set(null));
        SwingThreadUtils.runOnEdt(() -> {
            JFrame frame = devToolsFrameRef.getAndSet(null);
            if (frame != null) {
                frame.dispose();
            }
        });
        SwingThreadUtils.runOnEdt(() -> {
            awtHostPanel.removeAll();
            awtHostPanel.revalidate();
            awtHostPanel.repaint();
            // A second layout pass after the current EDT event, so the emptied panel is repainted
            // once the removal has settled.
            SwingUtilities.invokeLater(() -> {
                try {
                    awtHostPanel.revalidate();
                    awtHostPanel.repaint();
                } catch (Exception ignored) {
                    // ignore cleanup repaint failure
                }
            });
        });
        // Reset right away, while the queued EDT cleanup tasks above may still be pending.
        currentUrl = DEFAULT_URL;
    }

    /**
     * Removes the browser component from whatever parent holds it, which may be a container other
     * than the host panel. Failures are logged at debug and ignored, and the host panel is emptied
     * in every case.
     */
    private void detachBrowserUi(BrowserSession session, String reason) {
        if (session == null) {
            awtHostPanel.removeAll();
            awtHostPanel.revalidate();
            awtHostPanel.repaint();
            return;
        }
        try {
            Component browserUi = session.getUiComponent();
            Container parent = browserUi == null ? null : browserUi.getParent();
            if (parent != null) {
                parent.remove(browserUi);
                parent.revalidate();
                parent.repaint();
                log.debug("[JCEF_FX] detached browser UI before dispose reason={} browserId={} parent={}",
                        StringUtils.defaultIfBlank(reason, "unknown"),
                        session.getBrowserId(),
                        parent.getClass().getName());
            }
        } catch (Exception ex) {
            log.debug("[JCEF_FX] detach browser UI skipped reason={} browserId={} err={}",
                    StringUtils.defaultIfBlank(reason, "unknown"),
                    session.getBrowserId(),
                    ex.toString());
        }
        awtHostPanel.removeAll();
        awtHostPanel.revalidate();
        awtHostPanel.repaint();
    }

    /**
     * Attaches the container and marks any current session attached in its own state and in the
     * registry; the trace falls back to the host id when there is no session.
     */
    public void onAttached() {
        container.attach();
        BrowserSession session = sessionRef.get();
        if (session != null) {
            session.markAttached();
            JcefComponentRegistry.getInstance().markAttached(session.getBrowserId());
            JcefComponentRegistry.getInstance().inspect(
                    log,
                    "viewAttached_component",
                    session.getBrowserId(),
                    session.getHostId(),
                    session.getInitialUrl(),
                    currentUrl,
                    "unknown",
                    "unknown",
                    "unknown"
            );
        }
        JcefLoadTraceLogger.trace(
                log,
                "viewAttached",
                session == null ? "unknown" : session.getBrowserId(),
                session == null ? hostId() : session.getHostId(),
                session == null ? "" : session.getInitialUrl(),
                currentUrl,
                "unknown",
                "unknown",
                "unknown",
                0L,
                ""
        );
        logLifecycle("embedded view attached currentUrl=" + currentUrl);
    }

    /**
     * Detaches the container and clears the loading flag but keeps the session, so a later load
     * reuses the same browser instead of creating another.
     */
    public void onDetached() {
        container.detach();
        BrowserSession session = sessionRef.get();
        if (session != null) {
            session.setLoading(false);
            JcefComponentRegistry.getInstance().markDetached(session.getBrowserId());
            JcefComponentRegistry.getInstance().inspect(
                    log,
                    "viewDetached_component",
                    session.getBrowserId(),
                    session.getHostId(),
                    session.getInitialUrl(),
                    currentUrl,
                    "unknown",
                    "unknown",
                    "unknown"
            );
        }
        JcefLoadTraceLogger.trace(
                log,
                "viewDetached",
                session == null ? "unknown" : session.getBrowserId(),
                session == null ? hostId() : session.getHostId(),
                session == null ? "" : session.getInitialUrl(),
                currentUrl,
                "unknown",
                "unknown",
                "unknown",
                0L,
                ""
        );
        logLifecycle("embedded view detached currentUrl=" + currentUrl);
    }

    /**
     * Double-checked creation: the unsynchronized check keeps the common path lock-free, and the
     * check under the monitor stops two workers from both creating a browser. The caller waits for
     * the EDT while holding this monitor. Errors thrown on the EDT are carried back and rethrown
     * here as IllegalStateException.
     */
    private void ensureBrowserCreated(String initialUrl) {
        BrowserSession existing = sessionRef.get();
        if (existing != null && !existing.isDisposed()) {
            return;
        }
        synchronized (this) {
            BrowserSession doubleCheck = sessionRef.get();
            if (doubleCheck != null && !doubleCheck.isDisposed()) {
                return;
            }
            // The runtime must be initialized before the factory is asked for a browser.
            runtimeManager.getOrInitialize();
            AtomicReference<BrowserSession> createdRef = new AtomicReference<>();
            AtomicReference<Throwable> createError = new AtomicReference<>();
            SwingThreadUtils.runOnEdtSync(() -> {
                try {
                    BrowserSession created = browserFactory.createBrowser(initialUrl, hostId());
                    // Published as soon as the factory returns, before the UI is attached; if a
                    // later step in this block throws, the session stays in sessionRef while the
                    // error is still rethrown.
                    sessionRef.set(created);
                    created.markAttached();
                    created.updateCurrentUrl(initialUrl);
                    awtHostPanel.removeAll();
                    // Waits up to 150 ms for the FX thread. Sizes are applied only when both sides
                    // exceed 8 pixels; for example a 0 by 0 answer after a timeout leaves sizing
                    // to BorderLayout.
                    Dimension preferredSize = captureFxContainerSize();
                    if (preferredSize.width > 8 && preferredSize.height > 8) {
                        awtHostPanel.setPreferredSize(preferredSize);
                        awtHostPanel.setMinimumSize(preferredSize);
                    }
                    Component browserUi = created.getUiComponent();
                    if (preferredSize.width > 8 && preferredSize.height > 8) {
                        browserUi.setPreferredSize(preferredSize);
                        browserUi.setMinimumSize(preferredSize);
                        browserUi.setSize(preferredSize);
                    }
                    JcefComponentRegistry.getInstance().inspect(
                            log,
                            "attach_before",
                            created.getBrowserId(),
                            created.getHostId(),
                            created.getInitialUrl(),
                            currentUrl,
                            "unknown",
                            "unknown",
                            "unknown"
                    );
                    awtHostPanel.add(browserUi, BorderLayout.CENTER);
                    awtHostPanel.revalidate();
                    awtHostPanel.repaint();
                    // Queues a second revalidate and repaint after the current EDT event, so
                    // layout runs again once the component is in the hierarchy.
                    SwingUtilities.invokeLater(() -> {
                        try {
                            awtHostPanel.revalidate();
                            awtHostPanel.repaint();
                        } catch (Exception ignored) {
                            // ignore repaint probe failure
                        }
                    });
                    JcefComponentRegistry.getInstance().markAttached(created.getBrowserId());
                    JcefComponentRegistry.getInstance().inspect(
                            log,
                            "attach_after",
                            created.getBrowserId(),
                            created.getHostId(),
                            created.getInitialUrl(),
                            currentUrl,
                            "unknown",
                            "unknown",
                            "unknown"
                    );
                    JcefLoadTraceLogger.trace(
                            log,
                            "attachHostContainer",
                            created.getBrowserId(),
                            created.getHostId(),
                            created.getInitialUrl(),
                            currentUrl,
                            "unknown",
                            "unknown",
                            "unknown",
                            0L,
                            "action=addUIComponent"
                    );
                    // The property update is queued to the FX thread; createdRef lets the waiting
                    // caller confirm success.
                    runOnFx(() -> sessionState.set(created));
                    createdRef.set(created);
                } catch (Throwable ex) {
                    createError.set(ex);
                }
            });
            if (createError.get() != null) {
                throw new IllegalStateException("Failed to create JCEF browser on EDT", createError.get());
            }
            BrowserSession created = createdRef.get();
            // Guards the case where the EDT task left neither a session nor an error behind.
            if (created == null) {
                throw new IllegalStateException("JCEF browser creation returned null session");
            }
            // The thread logged as fxThread is the calling thread, normally the load worker.
            log.info(
                    "[JCEF_FX] browser created initialUrl={} fxThread={} edtThread={} initState={}",
                    initialUrl,
                    Thread.currentThread().getName(),
                    SwingThreadUtils.currentEdtThreadName(),
                    runtimeManager.getState()
            );
            JcefLoadTraceLogger.trace(
                    log,
                    "browserSessionReady",
                    created.getBrowserId(),
                    created.getHostId(),
                    initialUrl,
                    currentUrl,
                    "unknown",
                    "unknown",
                    "unknown",
                    0L,
                    "initState=" + runtimeManager.getState()
            );
        }
    }

    private static String sanitizeUrl(String rawUrl) {
        String value = StringUtils.trimToEmpty(rawUrl);
        if (StringUtils.isBlank(value)) {
            return DEFAULT_URL;
        }
        String lower = value.toLowerCase();
        if (lower.startsWith("http://")
                || lower.startsWith("https://")
                || lower.startsWith("file:")
                || lower.startsWith("about:")) {
            return value;
        }
        return "https://" + value;
    }

    /**
     * Reads both history flags reflectively; a missing method or failed call counts as false.
     */
    private static void refreshNavigationState(BrowserSession session) {
        if (session == null || session.isDisposed()) {
            return;
        }
        boolean allowBack = invokeBrowserBoolean(session.getBrowser(), "canGoBack");
        boolean allowForward = invokeBrowserBoolean(session.getBrowser(), "canGoForward");
        session.updateNavigationState(allowBack, allowForward);
    }

    /**
     * Looks up a public method with exactly the given parameter types. A missing method is ignored
     * silently, so calls become no-ops on browser types without it, while other failures are
     * logged with a stack trace. A null browser does nothing.
     */
    private static void invokeBrowserVoid(Object browser, String methodName, Class<?>[] argTypes, Object[] args) {
        if (browser == null) {
            return;
        }
        try {
            Method method = browser.getClass().getMethod(methodName, argTypes);
            method.setAccessible(true);
            method.invoke(browser, args);
        } catch (NoSuchMethodException ignored) {
            // ignore in compatibility wrapper
        } catch (Exception ex) {
            log.warn("[JCEF_FX] invoke {} failed {}", methodName, ex.toString(), ex);
        }
    }

    /**
     * Returns an empty string for a null browser, a null result or any failure, which lets callers
     * fall back with a blank check.
     */
    private static String invokeBrowserString(Object browser, String methodName) {
        if (browser == null) {
            return "";
        }
        try {
            Method method = browser.getClass().getMethod(methodName);
            method.setAccessible(true);
            Object value = method.invoke(browser);
            return value == null ? "" : String.valueOf(value);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Only a Boolean true counts; failures and non-Boolean results read as false.
     */
    private static boolean invokeBrowserBoolean(Object browser, String methodName) {
        if (browser == null) {
            return false;
        }
        try {
            Method method = browser.getClass().getMethod(methodName);
            method.setAccessible(true);
            Object value = method.invoke(browser);
            return value instanceof Boolean b && b;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Runs inline when already on the FX thread, so updates made there take effect before
     * returning; otherwise it queues the action. A null action is ignored.
     */
    private static void runOnFx(Runnable action) {
        if (action == null) {
            return;
        }
        if (Platform.isFxApplicationThread()) {
            action.run();
            return;
        }
        Platform.runLater(action);
    }

    /**
     * Boolean.parseBoolean accepts only true in any case, so a value like yes turns the gate off.
     */
    private static boolean isReadinessGateEnabled() {
        return Boolean.parseBoolean(System.getProperty(READINESS_GATE_ENABLED_PROP, "true"));
    }

    /**
     * Gives the container one more chance to become ready and then calls load again from scratch;
     * a blank URL or a second timeout ends the attempt with only a log line.
     */
    private void scheduleDeferredLoadWhenReady(String targetUrl, long timeoutMs) {
        if (StringUtils.isBlank(targetUrl)) {
            return;
        }
        Thread deferWorker = new Thread(() -> {
            try {
                if (!waitForContainerReady(targetUrl, timeoutMs)) {
                    log.warn("[JCEF_FX] deferred load aborted: container still not ready target={} timeoutMs={}", targetUrl, timeoutMs);
                    return;
                }
                log.info("[JCEF_FX] deferred load resumed target={}", targetUrl);
                load(targetUrl);
            } catch (Throwable ex) {
                log.warn("[JCEF_FX] deferred load failed target={} err={}", targetUrl, ex.toString(), ex);
            }
        }, "jcef-load-defer-worker");
        deferWorker.setDaemon(true);
        deferWorker.start();
    }

    /**
     * Repeats loadURL after a delay, only for the exact session captured here. The identity check
     * runs after the sleep and again on the EDT, because disposeView or a new creation may happen
     * between the two. A non-positive delay, blank URL or null session schedules nothing.
     */
    private void scheduleRetryLoad(BrowserSession session, String targetUrl, long delayMs) {
        if (session == null || StringUtils.isBlank(targetUrl) || delayMs <= 0L) {
            return;
        }
        Thread retryWorker = new Thread(() -> {
            try {
                Thread.sleep(delayMs);
                BrowserSession current = sessionRef.get();
                if (current == null || current != session || current.isDisposed()) {
                    return;
                }
                SwingThreadUtils.runOnEdt(() -> {
                    BrowserSession latest = sessionRef.get();
                    if (latest == null || latest != session || latest.isDisposed()) {
                        return;
                    }
                    invokeBrowserVoid(latest.getBrowser(), "loadURL", new Class<?>[]{String.class}, new Object[]{targetUrl});
                    latest.setLoading(false);
                    // Updates the session's URL and navigation flags, but the view's cached URL
                    // field is left as it is.
                    latest.updateCurrentUrl(targetUrl);
                    refreshNavigationState(latest);
                    nudgeBrowserPaint(latest);
                    log.info("[JCEF_FX] retry load url={} after {}ms", targetUrl, delayMs);
                });
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag and skips the retry.
                Thread.currentThread().interrupt();
            }
        }, "jcef-load-retry-worker");
        retryWorker.setDaemon(true);
        retryWorker.start();
    }

    /**
     * Calls notifyMoveOrResizeStarted when the browser type has it, then makes the component
     * visible and forces a validate and repaint. Failures are swallowed, because the nudge only
     * helps rendering.
     */
    private static void nudgeBrowserPaint(BrowserSession session) {
        if (session == null || session.isDisposed()) {
            return;
        }
        Object browser = session.getBrowser();
        invokeBrowserVoid(browser, "notifyMoveOrResizeStarted", new Class<?>[0], new Object[0]);
        try {
            Component ui = session.getUiComponent();
            if (ui != null) {
                JcefWindowLifecycleTrace.traceComponent(log, "component.setVisibleTrue.before", "embedded", "nudgeBrowserPaint", ui);
                ui.setVisible(true);
                JcefWindowLifecycleTrace.traceComponent(log, "component.setVisibleTrue.after", "embedded", "nudgeBrowserPaint", ui);
                ui.invalidate();
                ui.validate();
                ui.repaint();
            }
        } catch (Exception ignored) {
            // ignore nudge failures
        }
    }

    /**
     * Tries executeJavaScript(String, String, int) on the browser itself and falls back to the
     * same method on its main frame when the browser lacks it. The URL argument is the current URL
     * and the start line is 0. Every failure is only logged, with no result returned.
     */
    private void executeJavaScript(String script, String tag) {
        BrowserSession session = sessionRef.get();
        if (session == null || session.isDisposed()) {
            return;
        }
        SwingThreadUtils.runOnEdt(() -> {
            try {
                Object browser = session.getBrowser();
                Method method = browser.getClass().getMethod("executeJavaScript", String.class, String.class, int.class);
                method.setAccessible(true);
                method.invoke(browser, script, getCurrentUrl(), 0);
                logLifecycle("executeJavaScript tag=" + tag);
            } catch (NoSuchMethodException ex) {
                try {
                    Method getMainFrame = session.getBrowser().getClass().getMethod("getMainFrame");
                    getMainFrame.setAccessible(true);
                    Object frame = getMainFrame.invoke(session.getBrowser());
                    Method exec = frame.getClass().getMethod("executeJavaScript", String.class, String.class, int.class);
                    exec.setAccessible(true);
                    exec.invoke(frame, script, getCurrentUrl(), 0);
                    logLifecycle("executeJavaScript(frame) tag=" + tag);
                } catch (Throwable inner) {
                    log.warn("[JCEF_FX] executeJavaScript(frame) failed {}", inner.toString(), inner);
                }
            } catch (Throwable ex) {
                log.warn("[JCEF_FX] executeJavaScript failed {}", ex.toString(), ex);
            }
        });
    }

    /**
     * Logs whichever thread calls it under the fxThread label, alongside whether it is the FX
     * thread and the EDT thread name.
     */
    private void logLifecycle(String message) {
        log.info(
                "[JCEF_FX] {} fxThread={} isFxThread={} edtThread={}",
                message,
                Thread.currentThread().getName(),
                Platform.isFxApplicationThread(),
                SwingThreadUtils.currentEdtThreadName()
        );
    }

    /**
     * Polls render readiness on the FX thread until the deadline. Each round queues a check and
     * waits up to 120 ms for it; no answer starts a new round at once, while a not-ready answer
     * sleeps 60 ms first. The deadline is checked only at the top of the loop, so a round may end
     * shortly after it. Interruption or a non-positive timeout gives false.
     */
    private boolean waitForContainerReady(String targetUrl, long timeoutMs) {
        if (timeoutMs <= 0L) {
            return false;
        }
        // Called on the FX thread, a queued check could never run while this thread waits, so a
        // single direct check is used instead.
        if (Platform.isFxApplicationThread()) {
            // Already on the FX thread; waiting for a runLater callback here would block it.
            return container.isRenderReady();
        }
        long start = System.currentTimeMillis();
        long deadline = start + timeoutMs;
        boolean ready = false;
        while (System.currentTimeMillis() < deadline) {
            // A fresh latch and result holders per round, so a late answer from an earlier round
            // cannot be mistaken for the current one.
            CountDownLatch latch = new CountDownLatch(1);
            AtomicReference<Boolean> readyRef = new AtomicReference<>(Boolean.FALSE);
            AtomicReference<Double> widthRef = new AtomicReference<>(0D);
            AtomicReference<Double> heightRef = new AtomicReference<>(0D);
            Platform.runLater(() -> {
                readyRef.set(container.isRenderReady());
                widthRef.set(container.getEffectiveWidth());
                heightRef.set(container.getEffectiveHeight());
                latch.countDown();
            });
            try {
                if (!latch.await(120, TimeUnit.MILLISECONDS)) {
                    continue;
                }
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return false;
            }
            ready = Boolean.TRUE.equals(readyRef.get());
            if (ready) {
                JcefLoadTraceLogger.trace(
                        log,
                        "fxContainerReadyBeforeCreate",
                        "unknown",
                        hostId(),
                        targetUrl,
                        currentUrl,
                        "unknown",
                        "unknown",
                        "unknown",
                        System.currentTimeMillis() - start,
                        "width=" + fmt(widthRef.get()) + " height=" + fmt(heightRef.get())
                );
                return true;
            }
            try {
                Thread.sleep(60L);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        JcefLoadTraceLogger.trace(
                log,
                "fxContainerReadyTimeoutBeforeCreate",
                "unknown",
                hostId(),
                targetUrl,
                currentUrl,
                "unknown",
                "unknown",
                "unknown",
                System.currentTimeMillis() - start,
                "marker=SCENE_NOT_READY_ON_CREATE"
        );
        return false;
    }

    /**
     * Reads the container size on the FX thread, waiting at most 150 ms. On timeout or
     * interruption it returns 0 by 0, which makes ensureBrowserCreated skip explicit sizing.
     */
    private Dimension captureFxContainerSize() {
        if (Platform.isFxApplicationThread()) {
            return toDimension(container.getEffectiveWidth(), container.getEffectiveHeight());
        }
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Dimension> ref = new AtomicReference<>(new Dimension(0, 0));
        Platform.runLater(() -> {
            ref.set(toDimension(container.getEffectiveWidth(), container.getEffectiveHeight()));
            latch.countDown();
        });
        try {
            latch.await(150, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        return ref.get();
    }

    /**
     * Rounds to whole pixels and clamps negatives to zero, for example 799.6 by -3 becomes 800 by
     * 0.
     */
    private static Dimension toDimension(double width, double height) {
        int w = (int) Math.max(0, Math.round(width));
        int h = (int) Math.max(0, Math.round(height));
        return new Dimension(w, h);
    }

    /**
     * Formats without decimals for trace text, for example 799.6 becomes 800; null prints as 0.
     */
    private static String fmt(Double value) {
        if (value == null) {
            return "0";
        }
        return String.format("%.0f", value);
    }

    /**
     * Hex identity hash of the host panel. It stays the same for this view's lifetime, but two
     * views are not guaranteed distinct ids.
     */
    private String hostId() {
        return Integer.toHexString(System.identityHashCode(awtHostPanel));
    }
}
