package com.zentaria.f914.util;
import com.zentaria.f914.browser.foxgpt.FoxGptH5FloatingButton;
import com.zentaria.f914.browser.jcef.logging.JcefWindowLifecycleTrace;
import com.zentaria.f914.browser.jcef.runtime.JcefRenderingModePolicy;
import com.zentaria.f914.browser.jcef.runtime.JcefRuntimeManager;
import com.zentaria.f914.browser.jcef.window.BrowserWindowManager;
import com.zentaria.f914.browser.jcef.window.ManagedBrowserWindow;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JcefBrowserLauncher {
    private static final Logger logger = LoggerFactory.getLogger(JcefBrowserLauncher.class);
    private static final Object CEF_INIT_LOCK = new Object();
    private static volatile CefInitState cefInitState = CefInitState.NOT_INITIALIZED;
    private static volatile Object cefAppSingleton;
    private static volatile Throwable cefInitFailure;
    private static volatile long cefInitLastFailureAtMs;
    private static volatile int cefInitRetryCount;
    private static volatile String cefInitStrategy = "unset";
    private static volatile CefAppBootstrapper testBootstrapper;
    private static volatile Boolean testJcefMavenPresent;
    private static final Object TABBED_HOST_LOCK = new Object();
    private static final AtomicLong TAB_SEQ = new AtomicLong(0L);
    private static final BrowserWindowManager WINDOW_MANAGER = BrowserWindowManager.getInstance();
    private static volatile JFrame tabbedHostFrame;
    private static volatile JTabbedPane tabbedHostTabs;
    private static final ConcurrentHashMap<Component, TabContext> tabContexts = new ConcurrentHashMap<>();
    private static final Color CHROME_FRAME_BG = new Color(0xECECEF);
    private static final Color CHROME_TAB_BG = new Color(0x202124);
    private static final Font CHROME_FONT = new Font("SansSerif", Font.PLAIN, 13);

    private enum CefInitState {
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED,
        FAILED
    }

    private static final class TabContext {
        private final Object browser;
        private final Object client;
        private final AtomicBoolean disposed;
        private final ScheduledExecutorService statusWatcher;
        private final ScheduledExecutorService oaWatcher;
        private final AtomicReference<String> externalFallbackUrl;

        private TabContext(Object browser, Object client, AtomicBoolean disposed,
                           ScheduledExecutorService statusWatcher, ScheduledExecutorService oaWatcher,
                           AtomicReference<String> externalFallbackUrl) {
            this.browser = browser;
            this.client = client;
            this.disposed = disposed;
            this.statusWatcher = statusWatcher;
            this.oaWatcher = oaWatcher;
            this.externalFallbackUrl = externalFallbackUrl;
        }

        private Object browser() { return browser; }
        private Object client() { return client; }
        private AtomicBoolean disposed() { return disposed; }
        private ScheduledExecutorService statusWatcher() { return statusWatcher; }
        private ScheduledExecutorService oaWatcher() { return oaWatcher; }
        private AtomicReference<String> externalFallbackUrl() { return externalFallbackUrl; }
    }

    private static void installFoxGptDomOverlay(Object cefBrowser, String entryUrl, String title) {
        if (cefBrowser == null) {
            return;
        }
        if (!FoxGptH5FloatingButton.shouldDisplayForEntryUrl(entryUrl)) {
            return;
        }
        // The live URL is preferred. The entry URL is the fallback, and the empty string is used
        // when both are blank.
        String current = StringUtils.defaultIfBlank(getCurrentUrl(cefBrowser), StringUtils.defaultString(entryUrl));
        String script = FoxGptH5FloatingButton.buildDomOverlayInstallScript(current, title);
        executeJavaScript(cefBrowser, script, current);
        logger.debug("[FOXGPT_H5_PLUGIN][JCEF_DOM] install requested entryUrl={} currentUrl={}",
            safeUrlForJcefLog(entryUrl), safeUrlForJcefLog(current));
    }

    /**
     * Returns null when there is no browser or the entry URL is not eligible. Callers must accept
     * a null scheduler.
     */
    private static ScheduledExecutorService startFoxGptDomOverlayInstallBurst(Object cefBrowser, String entryUrl,
                                                                             String title) {
        if (cefBrowser == null) {
            return null;
        }
        if (!FoxGptH5FloatingButton.shouldDisplayForEntryUrl(entryUrl)) {
            return null;
        }
        // A daemon thread, so a burst still running never keeps the JVM alive.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "jcef-foxgpt-dom-overlay");
            thread.setDaemon(true);
            return thread;
        });
        AtomicLong attempts = new AtomicLong(0L);
        // Re-run the install a few times while the page is still loading, then stop.
        scheduler.scheduleWithFixedDelay(() -> {
            long attempt = attempts.incrementAndGet();
            try {
                installFoxGptDomOverlay(cefBrowser, entryUrl, title);
            } finally {
                // The check sits in finally so the count still ends the burst when an install
                // throws. The first run is at 700 ms and later runs start 900 ms after the
                // previous one ends, giving seven runs over roughly six seconds.
                if (attempt >= 7L) {
                    scheduler.shutdown();
                }
            }
        }, 700L, 900L, TimeUnit.MILLISECONDS);
        return scheduler;
    }

    private static boolean isTransientLocalSsoEntryUrl(String url) {
        // The match ignores case and surrounding blanks. Only file URLs carrying the marker count,
        // and null counts as false.
        String normalized = StringUtils.trimToEmpty(url).toLowerCase(Locale.ROOT);
        if (!normalized.startsWith("file://")) {
            return false;
        }
        return normalized.contains("believe-jcef-sso-");
    }

    private static void addTabToSharedWindow(String title, String displayUrl, Component tabRoot, TabContext context) {
        if (tabRoot == null || context == null) {
            return;
        }
        JTabbedPane tabs = ensureTabbedHostTabs();
        if (tabs == null) {
            // Without a host window there is nowhere to show the tab, so its browser and watchers
            // are released here.
            disposeTabContext(context);
            return;
        }

        // Each tab gets a unique suffix from a counter that is never reset, e.g. "Believe-3" for
        // the third tab created.
        String tabTitle = StringUtils.defaultIfBlank(title, "Believe") + "-" + TAB_SEQ.incrementAndGet();
        tabs.addTab(tabTitle, tabRoot);
        int idx = tabs.indexOfComponent(tabRoot);
        if (idx >= 0) {
            tabs.setTabComponentAt(idx, buildClosableTabHeader(tabTitle, tabRoot, StringUtils.defaultString(displayUrl)));
            tabs.setSelectedIndex(idx);
        }
        refreshTabHeaderStyles(tabs);

        // addTab and setSelectedIndex fire the selection listener before this put, so those events
        // find no context for the new tab.
        tabContexts.put(tabRoot, context);
        JFrame frame = tabbedHostFrame;
        if (frame != null) {
            JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.before", "jcef-window-tabbed-host", "tabbed_window_show", frame);
            frame.setVisible(true);
            JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.after", "jcef-window-tabbed-host", "tabbed_window_show", frame);
            WINDOW_MANAGER.onWindowShown("jcef-window-tabbed-host", "tabbed_window_show");
            WINDOW_MANAGER.focusWindow("jcef-window-tabbed-host", "tabbed_window_show");
        }
    }

    private static JTabbedPane ensureTabbedHostTabs() {
        synchronized (TABBED_HOST_LOCK) {
            // The shared window is created lazily once and reused while both fields are set.
            // windowClosed clears them so the next tab builds a fresh window.
            if (tabbedHostFrame != null && tabbedHostTabs != null) {
                return tabbedHostTabs;
            }

            JFrame frame = new JFrame("Believe Browser");
            frame.setLayout(new BorderLayout());
            JTabbedPane tabs = new JTabbedPane(JTabbedPane.TOP);
            tabs.setUI(new ChromeTabbedPaneUi());
            tabs.setFont(CHROME_FONT.deriveFont(Font.BOLD, 14f));
            tabs.setBackground(CHROME_TAB_BG);
            tabs.setForeground(Color.WHITE);
            tabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
            tabs.setBorder(new EmptyBorder(0, 0, 0, 0));
            tabs.addChangeListener(e -> {
                refreshTabHeaderStyles(tabs);
                onTabbedSelectionChanged(tabs);
            });
            frame.add(tabs, BorderLayout.CENTER);
            frame.setSize(1280, 860);
            frame.setLocationRelativeTo(null);
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.getContentPane().setBackground(CHROME_FRAME_BG);
            installWindowCloseShortcuts(frame, frame::dispose);
            installManagedWindowListeners(frame, "jcef-window-tabbed-host");
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    // All tab contexts are disposed before the fields are cleared, so no browser
                    // outlives the closed window.
                    disposeAllTabbedContexts();
                    synchronized (TABBED_HOST_LOCK) {
                        tabbedHostTabs = null;
                        tabbedHostFrame = null;
                    }
                    WINDOW_MANAGER.unregisterWindow("jcef-window-tabbed-host", "tabbed_window_closed");
                }
            });

            // Both fields are assigned inside the lock before registration, so a concurrent caller
            // never sees a half-built host.
            tabbedHostFrame = frame;
            tabbedHostTabs = tabs;
            WINDOW_MANAGER.registerWindow(
                ManagedBrowserWindow.forJFrame("jcef-window-tabbed-host", "fx-main-stage", false, frame),
                "tabbed_window_create"
            );
            return tabs;
        }
    }

    private static void installWindowCloseShortcuts(JFrame frame, Runnable closeAction) {
        if (frame == null || closeAction == null) {
            return;
        }
        KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // The dispatcher is global to the focus manager. It acts only while this frame is
        // displayable and active, so shortcuts in other windows pass through untouched.
        KeyEventDispatcher dispatcher = event -> {
            if (event == null || event.getID() != KeyEvent.KEY_PRESSED) {
                return false;
            }
            if (!frame.isDisplayable() || !frame.isActive()) {
                return false;
            }
            if (!isWindowCloseShortcut(event)) {
                return false;
            }
            // The close runs later on the event thread, after this key event has been consumed.
            SwingUtilities.invokeLater(closeAction);
            event.consume();
            return true;
        };
        focusManager.addKeyEventDispatcher(dispatcher);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                // Removing the dispatcher on close stops dispatchers piling up each time a new
                // host window is created.
                focusManager.removeKeyEventDispatcher(dispatcher);
            }
        });
    }

    private static void installManagedWindowListeners(JFrame frame, String windowId) {
        if (frame == null || StringUtils.isBlank(windowId)) {
            return;
        }
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                if ("jcef-window-baseline-host".equals(windowId)) {
                    ensureBaselineDockAligned(frame, "baseline_window_activated");
                }
                WINDOW_MANAGER.onWindowActivatedByUser(windowId, "swing_window_activated");
            }

            @Override
            public void windowIconified(WindowEvent e) {
                WINDOW_MANAGER.onWindowMinimized(windowId, "swing_window_iconified");
            }

            @Override
            public void windowDeiconified(WindowEvent e) {
                WINDOW_MANAGER.onWindowRestored(windowId, "swing_window_deiconified");
            }
        });
    }

    private static boolean isWindowCloseShortcut(KeyEvent event) {
        if (event == null) {
            return false;
        }
        int keyCode = event.getKeyCode();
        // Alt+F4, or W with the platform menu shortcut modifier (Ctrl, or Command on macOS),
        // counts as a close request.
        if (keyCode == KeyEvent.VK_F4 && (event.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0) {
            return true;
        }
        if (keyCode != KeyEvent.VK_W) {
            return false;
        }
        int shortcutMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        return (event.getModifiersEx() & shortcutMask) != 0;
    }

    private static JPanel buildClosableTabHeader(String tabTitle, Component tabRoot, String tooltipUrl) {
        return new TabHeaderPanel(tabTitle, tabRoot, tooltipUrl);
    }

    private static void refreshTabHeaderStyles(JTabbedPane tabs) {
        if (tabs == null) {
            return;
        }
        int selected = tabs.getSelectedIndex();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            Component tabComponent = tabs.getTabComponentAt(i);
            // Only headers built as TabHeaderPanel track selection; any other tab component is
            // left as is.
            if (tabComponent instanceof TabHeaderPanel) {
                ((TabHeaderPanel) tabComponent).setSelected(i == selected);
            }
        }
    }

    private static void onTabbedSelectionChanged(JTabbedPane tabs) {
        if (tabs == null) {
            return;
        }
        int selected = tabs.getSelectedIndex();
        Component selectedComp = tabs.getSelectedComponent();
        TabContext context = tabContexts.get(selectedComp);
        if (context == null || context.browser() == null) {
            logger.info("[JCEF][TAB_TRACE] selectionChanged index={} hasContext=false", selected);
            return;
        }

        getCurrentUrlAsync(context.browser(), currentUrl ->
            logger.info("[JCEF][TAB_TRACE] selectionChanged index={} url={}",
                selected,
                StringUtils.defaultString(currentUrl)));
        // Each page hook is called only if the page defines it, and any error is swallowed, so
        // pages without the hooks are unaffected.
        String script = "(function(){try{"
            + "if(window.__believeApplyOaVars){window.__believeApplyOaVars();}"
            + "if(window.__believeApplyUaCompat){window.__believeApplyUaCompat();}"
            + "if(window.__bridge_diag__){window.__bridge_diag__();}"
            + "}catch(e){/* optional compatibility path; defaults remain unchanged */}})();";
        executeJavaScript(context.browser(), script, "");
    }

    private static void closeTab(Component tabRoot) {
        if (tabRoot == null) {
            return;
        }
        JTabbedPane tabs = tabbedHostTabs;
        if (tabs != null) {
            // The tab is removed from the pane before its browser is disposed.
            tabs.remove(tabRoot);
        }
        TabContext context = tabContexts.remove(tabRoot);
        disposeTabContext(context);
        // Closing the last tab disposes the frame. Its windowClosed handler then runs
        // disposeAllTabbedContexts, which no longer finds this context because it was already
        // removed from the map.
        if (tabs != null && tabs.getTabCount() == 0) {
            JFrame frame = tabbedHostFrame;
            if (frame != null && frame.isDisplayable()) {
                frame.dispose();
            }
        }
    }

    private static void disposeAllTabbedContexts() {
        // The contexts are copied and the map cleared first, so later lookups such as closeTab
        // find nothing and do not dispose a context a second time.
        List<TabContext> contexts = new ArrayList<>(tabContexts.values());
        tabContexts.clear();
        for (TabContext context : contexts) {
            disposeTabContext(context);
        }
    }

    private static void disposeTabContext(TabContext context) {
        if (context == null) {
            return;
        }
        // The status watcher is closed first. The oaWatcher overload is used only when that
        // watcher exists.
        closeWatcher(context.statusWatcher());
        if (context.oaWatcher() != null) {
            disposeBrowser(context.browser(), context.client(), context.disposed(), context.oaWatcher());
        } else {
            disposeBrowser(context.browser(), context.client(), context.disposed());
        }
    }

    private static Object createCefApp() {
        logInitSnapshot("before_create");
        // An app already held by the runtime manager takes priority. Adopting it clears any
        // earlier failure and wakes waiting threads.
        Object runtimeApp = JcefRuntimeManager.getInstance().getInitializedCefApp();
        if (runtimeApp != null) {
            synchronized (CEF_INIT_LOCK) {
                cefAppSingleton = runtimeApp;
                cefInitState = CefInitState.INITIALIZED;
                cefInitFailure = null;
                cefInitLastFailureAtMs = 0L;
                cefInitRetryCount = 0;
                cefInitStrategy = "runtime_manager_reuse";
                CEF_INIT_LOCK.notifyAll();
            }
            logInitSnapshot("reuse_runtime_manager");
            return runtimeApp;
        }
        synchronized (CEF_INIT_LOCK) {
            // Waits in 200 ms slices while another thread builds the app. On interrupt, the flag
            // is restored and null is returned instead of waiting on.
            while (cefInitState == CefInitState.INITIALIZING) {
                try {
                    CEF_INIT_LOCK.wait(200L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    logger.warn("[JCEF][INIT] interrupted while waiting initialization");
                    return null;
                }
            }
            if (cefInitState == CefInitState.INITIALIZED && cefAppSingleton != null) {
                logInitSnapshot("reuse_initialized");
                return cefAppSingleton;
            }
            if (cefInitState == CefInitState.FAILED) {
                if (!isInitRetryEnabled()) {
                    logInitSnapshot("reuse_failed_retry_disabled");
                    logRootCauseChain("[JCEF][INIT][FIRST_FAILURE_REUSE]", cefInitFailure);
                    return null;
                }
                long now = System.currentTimeMillis();
                long cooldownMs = resolveInitRetryCooldownMs();
                int maxAttempts = resolveInitRetryMaxAttempts();
                // With no recorded failure time, elapsed is treated as unlimited, so only the
                // attempt limit can block a retry.
                long elapsed = cefInitLastFailureAtMs <= 0L ? Long.MAX_VALUE : now - cefInitLastFailureAtMs;
                // A retry is refused once the retry count reaches the maximum, or while the
                // cooldown is still running. For example, with a 30000 ms cooldown and a failure
                // 10000 ms ago, elapsed is 10000, so the call returns null.
                if (cefInitRetryCount >= maxAttempts || elapsed < cooldownMs) {
                    logInitSnapshot("reuse_failed_cooldown");
                    logger.warn("[JCEF][INIT] retry blocked retryCount={} maxAttempts={} elapsed={}ms cooldown={}ms",
                        cefInitRetryCount, maxAttempts, elapsed, cooldownMs);
                    logRootCauseChain("[JCEF][INIT][FIRST_FAILURE_REUSE]", cefInitFailure);
                    return null;
                }
                cefInitRetryCount++;
                logger.info("[JCEF][INIT] retrying after cooldown retryCount={} maxAttempts={} elapsed={}ms cooldown={}ms",
                    cefInitRetryCount, maxAttempts, elapsed, cooldownMs);
                // The state is set to INITIALIZING before the lock is released, so any other
                // caller waits in the loop above instead of starting a second build.
                cefInitState = CefInitState.INITIALIZING;
            } else {
                cefInitState = CefInitState.INITIALIZING;
            }
        }
        Object app = null;
        Throwable failure = null;
        String strategy = "unknown";
        // The build runs outside the lock so waiting threads keep polling. Throwable is caught so
        // that even linkage errors end in the FAILED state rather than leaving INITIALIZING set.
        try {
            if (testBootstrapper != null) {
                strategy = "test_bootstrapper";
                app = testBootstrapper.build();
            } else {
                boolean preferMavenBuilder = isJcefMavenBuilderEnabled() && isJcefMavenPresent();
                if (preferMavenBuilder) {
                    strategy = "jcefmaven_build_only";
                    app = buildViaJcefMavenOnly();
                } else {
                    strategy = "cef_getInstance";
                    app = buildViaCefGetInstanceOnly();
                }
            }
        } catch (Throwable ex) {
            failure = unwrapInvocation(ex);
            logger.warn("[JCEF][INIT] initialize failed strategy={}", strategy, ex);
            logRootCauseChain("[JCEF][INIT][FIRST_FAILURE]", ex);
            if (failure != ex) {
                logRootCauseChain("[JCEF][INIT][UNWRAPPED_FAILURE]", failure);
            }
        }
        // Success resets all failure bookkeeping. Failure keeps the retry count, so the maximum
        // applies across consecutive failures. A build that returns null with no exception is
        // recorded as an IllegalStateException.
        synchronized (CEF_INIT_LOCK) {
            cefInitStrategy = strategy;
            if (app != null) {
                cefAppSingleton = app;
                cefInitState = CefInitState.INITIALIZED;
                cefInitFailure = null;
                cefInitLastFailureAtMs = 0L;
                cefInitRetryCount = 0;
            } else {
                cefInitState = CefInitState.FAILED;
                cefInitFailure = failure == null ? new IllegalStateException("CefApp initialization returned null") : failure;
                cefInitLastFailureAtMs = System.currentTimeMillis();
            }
            // Wakes every caller parked in the wait loop so they can pick up the INITIALIZED or
            // FAILED result.
            CEF_INIT_LOCK.notifyAll();
        }
        if (app != null) {
            // Adoption is attempted after the lock is released. A refusal is only logged, and the
            // app is still returned to the caller.
            boolean adopted = JcefRuntimeManager.getInstance().adoptInitializedCefApp(app, "JcefBrowserLauncher:" + strategy);
            if (!adopted) {
                logger.warn("[JCEF][INIT] runtime manager did not adopt initialized CefApp strategy={} appKey={}",
                    strategy, System.identityHashCode(app));
            }
        }
        logInitSnapshot("after_create");
        return app;
    }

    private static boolean isJcefMavenPresent() {
        // A test override, when set, replaces the classpath probe.
        if (testJcefMavenPresent != null) {
            return testJcefMavenPresent;
        }
        try {
            // A probe for the optional builder class. Any Throwable, including linkage errors,
            // means it is treated as absent.
            Class.forName("me.friwi.jcefmaven.CefAppBuilder");
            return true;
        } catch (Throwable ignore) {
            return false;
        }
    }

    private static boolean isJcefMavenBuilderEnabled() {
        String raw = StringUtils.trimToEmpty(System.getProperty("believe.jcef.maven.builder.enabled"));
        // An unset or blank property enables the builder. Any value other than 1, true, yes or on,
        // for example "false" or "0", disables it.
        if (StringUtils.isBlank(raw)) {
            return true;
        }
        String normalized = raw.toLowerCase(Locale.ROOT);
        return "1".equals(normalized)
            || "true".equals(normalized)
            || "yes".equals(normalized)
            || "on".equals(normalized);
    }

    private static Object buildViaJcefMavenOnly() throws Throwable {
        Class<?> builderClass = Class.forName("me.friwi.jcefmaven.CefAppBuilder");
        Object builder = builderClass.getDeclaredConstructor().newInstance();

        File installDir = resolveJcefInstallDir();
        // Reflection is used so the builder class is needed only at run time.
        try {
            Method setInstallDirMethod = builderClass.getMethod("setInstallDir", File.class);
            setInstallDirMethod.setAccessible(true);
            setInstallDirMethod.invoke(builder, installDir);
        } catch (NoSuchMethodException ignore) {
            // Builder without setInstallDir keeps its own install location.
        }

        configureJcefMavenInstallMode(builderClass, builder, installDir, "createCefApp");

        configureJcefMavenProgress(builderClass, builder, installDir);

        Object settings = fetchJcefMavenSettings(builderClass, builder);
        // Settings are applied only if the builder exposes them, and each field only if it exists.
        // cache_path and root_cache_path both receive the same directory.
        if (settings != null) {
            setBooleanFieldIfPresent(settings, "windowless_rendering_enabled", JcefRenderingModePolicy.shouldEnableWindowlessRendering());
            setBooleanFieldIfPresent(settings, "persist_session_cookies", true);
            String rootCachePath = resolveRootCachePath();
            setStringFieldIfPresent(settings, "cache_path", rootCachePath);
            setStringFieldIfPresent(settings, "root_cache_path", rootCachePath);
            setStringFieldIfPresent(settings, "user_agent", buildCivetUserAgent());
            setStringFieldIfPresent(settings, "accept_language_list", buildAcceptLanguageList());
            configureNativePaths(settings);
        }
        logBuilderSettings(installDir, settings);

        long startAt = System.currentTimeMillis();
        logger.info("[JCEF][INSTALL] build start dir={} shutdownHook=false", installDir.getAbsolutePath());
        notifyRuntimeInstallProgress(installDir, "BUILD_START", -1d, false);
        try {
            Object app = initializeViaJcefMavenWithoutShutdownHook(builderClass, builder, installDir, settings);
            // The bundle version file is written only after initialization succeeds.
            ensureJcefBundleVersionFile(installDir);
            logger.info("[JCEF][INSTALL] build done dir={} elapsed={}ms", installDir.getAbsolutePath(), System.currentTimeMillis() - startAt);
            notifyRuntimeInstallProgress(installDir, "INITIALIZED", 1d, true);
            return app;
        } catch (Throwable ex) {
            // A failure is reported to progress listeners and rethrown, so createCefApp records it
            // as FAILED.
            notifyRuntimeInstallProgress(installDir, "FAILED", -1d, true);
            throw ex;
        }
    }
}
