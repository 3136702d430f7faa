/*
 * Creates, navigates, closes and disposes embedded JCEF browsers entirely through reflection, so
 * the client and browser are only ever held as Object. createBrowser runs one chain: it sanitizes
 * the URL, initializes the runtime if needed, creates a client, installs the bridge, registers
 * handlers, creates the browser, fetches its AWT component, registers that component and wraps
 * everything in a BrowserSession. Browser creation reads offscreen and transparent flags from
 * system properties, falls back to a windowed browser when offscreen rendering lacks JOGL, and
 * falls back to a one-argument factory method. Closing has two routes:
 * disposeBrowser(BrowserSession) force-closes at once, while requestBrowserClose,
 * continueBrowserClose and completeBrowserClose split a graceful close around a before-close
 * callback.
 */
package com.zentaria.f914.browser.jcef.factory;

import com.zentaria.f914.browser.jcef.bridge.BrowserBridgeManager;
import com.zentaria.f914.browser.jcef.lifecycle.JcefErrorCategory;
import com.zentaria.f914.browser.jcef.lifecycle.JcefRuntimeException;
import com.zentaria.f914.browser.jcef.logging.JcefClientHandlerRegistrar;
import com.zentaria.f914.browser.jcef.logging.JcefComponentRegistry;
import com.zentaria.f914.browser.jcef.logging.JcefLoadTraceLogger;
import com.zentaria.f914.browser.jcef.runtime.JcefRuntimeManager;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BrowserFactory {

    private static final Logger log = LoggerFactory.getLogger(BrowserFactory.class);

    private final JcefRuntimeManager runtimeManager;
    private final JcefClientHandlerRegistrar handlerRegistrar;
    /**
     * One bridge manager per factory; its install is called on each client this factory creates.
     */
    private final BrowserBridgeManager bridgeManager = new BrowserBridgeManager();

    public BrowserFactory(JcefRuntimeManager runtimeManager) {
        this(runtimeManager, new JcefClientHandlerRegistrar());
    }

    /**
     * Package-private so a custom registrar can be supplied; a null argument falls back to the
     * shared runtime manager or a fresh registrar.
     */
    BrowserFactory(JcefRuntimeManager runtimeManager, JcefClientHandlerRegistrar handlerRegistrar) {
        this.runtimeManager = runtimeManager == null ? JcefRuntimeManager.getInstance() : runtimeManager;
        this.handlerRegistrar = handlerRegistrar == null ? new JcefClientHandlerRegistrar() : handlerRegistrar;
    }

    public static BrowserFactory createDefault() {
        return new BrowserFactory(JcefRuntimeManager.getInstance());
    }

    public BrowserSession createBrowser(String url) {
        return createBrowser(url, "unknown");
    }

    /**
     * hostId is passed to the trace logs, the component registry and the session; the returned
     * session's currentUrl holds the sanitized URL, not the raw argument.
     */
    public BrowserSession createBrowser(String url, String hostId) {
        String targetUrl = sanitizeUrl(url);
        // Declared outside the try so the catch block can release whatever was created before a
        // failure; each stays null if its step never ran.
        Object client = null;
        Object browser = null;
        long beginAt = System.currentTimeMillis();
        log.debug("[JCEF][THREAD] action=createBrowser thread={}", Thread.currentThread().getName());
        try {
            // An uninitialized runtime does not fail creation: it is logged and initialized
            // synchronously on the calling thread.
            if (!JcefRuntimeManager.isInitialized()) {
                log.warn("[JCEF][BLOCK] createClient before init");
                runtimeManager.getOrInitialize();
            }
            client = runtimeManager.createClient();
            bridgeManager.install(client);
            JcefLoadTraceLogger.trace(log, "createClient", "unknown", hostId, targetUrl, "",
                    "unknown", "unknown", "unknown", 0L, "clientClass=" + (client == null ? "null" : client.getClass().getName()));
            // The returned handler objects are handed to the session, which keeps them as its
            // handlerRefs.
            List<Object> handlers = handlerRegistrar.registerAll(client);

            CreateBrowserResult createResult = invokeCreateBrowser(client, targetUrl);
            browser = createResult.browser();
            String browserId = JcefLoadTraceLogger.id(browser);
            JcefLoadTraceLogger.trace(log, "createBrowser", browserId, hostId, targetUrl, "",
                    "unknown", "unknown", "unknown", System.currentTimeMillis() - beginAt,
                    "browserClass=" + browser.getClass().getName()
                            + " renderMode=" + (createResult.offscreen() ? "OSR" : "WINDOWED")
                            + " offscreen=" + createResult.offscreen()
                            + " transparent=" + createResult.transparent()
                            + " signature=" + createResult.signature());
            // A null or non-AWT UI component throws UI_COMPONENT_UNAVAILABLE here, after the
            // browser exists, so the catch block below closes that browser too.
            Component ui = resolveUiComponent(browser);
            JcefLoadTraceLogger.trace(log, "getUIComponent", browserId, hostId, targetUrl, "",
                    "unknown", "unknown", "unknown", System.currentTimeMillis() - beginAt,
                    "uiClass=" + ui.getClass().getName());
            JcefComponentRegistry.getInstance().register(browserId, hostId, ui, targetUrl);
            JcefComponentRegistry.getInstance().inspect(log, "uiComponentCreated", browserId, hostId, targetUrl,
                    "", "unknown", "unknown", "unknown");

            log.debug("[JCEF_RUNTIME][BROWSER] created url={} browserClass={} uiClass={}",
                    targetUrl, browser.getClass().getName(), ui.getClass().getName());
            BrowserSession session = new BrowserSession(client, browser, ui, targetUrl, hostId, browserId, handlers);
            session.updateCurrentUrl(targetUrl);
            return session;
        } catch (Throwable ex) {
            log.error("[JCEF_RUNTIME][BROWSER] create failed url={} error={}", targetUrl, ex.toString(), ex);
            JcefLoadTraceLogger.trace(log, "createBrowserFailed", JcefLoadTraceLogger.id(browser), hostId, targetUrl,
                    "", "unknown", "unknown", "unknown", System.currentTimeMillis() - beginAt,
                    "error=" + ex.getClass().getSimpleName());
            // Passing whatever exists means a failure before the browser was created disposes only
            // the client, and a failure before the client exists does nothing.
            disposeRaw(browser, client);
            // A JcefRuntimeException raised inside the chain keeps its own category, such as
            // UI_COMPONENT_UNAVAILABLE; every other throwable is wrapped as
            // BROWSER_CREATION_FAILED.
            if (ex instanceof JcefRuntimeException runtimeException) {
                throw runtimeException;
            }
            throw new JcefRuntimeException(JcefErrorCategory.BROWSER_CREATION_FAILED,
                    "Failed to create browser for url=" + targetUrl, ex);
        }
    }

    public BrowserSession createBlankBrowser() {
        return createBrowser("about:blank", "unknown");
    }

    /**
     * Calls the browser's loadURL(String) reflectively; currentUrl is updated only after the
     * invoke returns, so a failed load leaves the old URL and surfaces as a
     * BROWSER_CREATION_FAILED exception.
     */
    public void loadUrl(BrowserSession session, String url) {
        if (session == null || session.isDisposed()) {
            throw new IllegalArgumentException("Active browser session is required");
        }
        String targetUrl = sanitizeUrl(url);
        try {
            Method load = session.getBrowser().getClass().getMethod("loadURL", String.class);
            load.setAccessible(true);
            load.invoke(session.getBrowser(), targetUrl);
            session.updateCurrentUrl(targetUrl);
            log.debug("[JCEF_RUNTIME][BROWSER] load URL browserId={} url={}", session.getBrowserId(), targetUrl);
        } catch (Throwable ex) {
            throw new JcefRuntimeException(JcefErrorCategory.BROWSER_CREATION_FAILED,
                    "Failed to load browser url=" + targetUrl, ex);
        }
    }

    /**
     * markDisposed's compare-and-set lets only the first caller unregister the component and
     * force-close the browser; later calls return early. Close and dispose failures are logged,
     * not thrown.
     */
    public void disposeBrowser(BrowserSession session) {
        if (session == null) {
            return;
        }
        session.markDisposing();
        if (!session.markDisposed()) {
            return;
        }
        JcefComponentRegistry.getInstance().unregister(session.getBrowserId());
        disposeRaw(session.getBrowser(), session.getClient());
    }

    /**
     * Returns false and does nothing for a null or disposed session or a missing callback. The
     * callback is registered under the browser id before the non-forced close(false), so the
     * browser can run its before-close handling; if that close throws, a callback that was
     * registered is removed again before rethrowing. The session is not marked disposed here.
     */
    public boolean requestBrowserClose(BrowserSession session, Runnable onBeforeClose) {
        if (session == null || session.isDisposed() || onBeforeClose == null) {
            return false;
        }
        session.markDisposing();
        String browserId = session.getBrowserId();
        boolean callbackRegistered = handlerRegistrar.registerBeforeCloseCallback(browserId, onBeforeClose);
        try {
            invokeBrowserClose(session.getBrowser(), false);
            log.debug("[JCEF_RUNTIME][BROWSER] graceful close requested browserId={}", browserId);
            return true;
        } catch (RuntimeException ex) {
            if (callbackRegistered) {
                handlerRegistrar.unregisterBeforeCloseCallback(browserId, onBeforeClose);
            }
            throw ex;
        }
    }

    /**
     * Allows the close where the browser supports setCloseAllowed, then forces close(true).
     * Failures of setCloseAllowed are only logged, but a failed close throws
     * BROWSER_DISPOSE_FAILED.
     */
    public void continueBrowserClose(BrowserSession session) {
        if (session == null || session.isDisposed()) {
            return;
        }
        allowBrowserClose(session.getBrowser());
        invokeBrowserClose(session.getBrowser(), true);
        log.debug("[JCEF_RUNTIME][BROWSER] graceful close continued browserId={}", session.getBrowserId());
    }

    /**
     * Uses the same once-only guard as disposeBrowser(BrowserSession), but it never closes the
     * browser again; it only unregisters the component and disposes the client.
     */
    public void completeBrowserClose(BrowserSession session) {
        if (session == null) {
            return;
        }
        session.markDisposing();
        if (!session.markDisposed()) {
            return;
        }
        JcefComponentRegistry.getInstance().unregister(session.getBrowserId());
        disposeClient(session.getClient());
        log.debug("[JCEF_RUNTIME][BROWSER] graceful close completed browserId={}", session.getBrowserId());
    }

    /**
     * Force-closes a raw browser without touching the registry or any client; null is ignored,
     * while a failed close throws.
     */
    public void disposeBrowser(Object browser) {
        if (browser == null) {
            return;
        }
        invokeBrowserClose(browser, true);
        log.debug("[JCEF_RUNTIME][BROWSER] browser closed");
    }

    /**
     * The three-argument createBrowser(String, boolean, boolean) is tried first, and a client
     * class without it takes the one-argument path. Example: with
     * believe.jcef.browser.offscreen=true, if the call fails with NoClassDefFoundError naming
     * com/jogamp/opengl, it retries with false,false and records the signature suffix
     * #OSR_FALLBACK_WINDOWED with offscreen=false. An invocation failure that does not qualify for
     * the fallback is rethrown as the InvocationTargetException.
     */
    private CreateBrowserResult invokeCreateBrowser(Object client, String url) throws Exception {
        boolean offscreen = resolveBooleanProperty("believe.jcef.browser.offscreen", false);
        boolean transparent = resolveBooleanProperty("believe.jcef.browser.transparent", false);
        try {
            Method create = client.getClass().getMethod("createBrowser", String.class, boolean.class, boolean.class);
            create.setAccessible(true);
            try {
                Object browser = create.invoke(client, url, offscreen, transparent);
                if (browser == null) {
                    throw new IllegalStateException("createBrowser returned null");
                }
                return new CreateBrowserResult(browser, "createBrowser(String,boolean,boolean)", offscreen, transparent);
            } catch (InvocationTargetException ex) {
                // Offscreen rendering needs JOGL; retry as a windowed browser when it is missing
                if (offscreen && shouldFallbackToWindowed(ex)) {
                    log.warn("[JCEF_RUNTIME][BROWSER] OSR create failed, fallback to windowed. reason={}",
                            rootCauseMessage(ex));
                    // The fallback also drops transparency, since it passes false for both flags;
                    // a failure here propagates unchanged.
                    Object browser = create.invoke(client, url, false, false);
                    if (browser == null) {
                        throw new IllegalStateException("createBrowser returned null after OSR fallback");
                    }
                    return new CreateBrowserResult(browser, "createBrowser(String,boolean,boolean)#OSR_FALLBACK_WINDOWED",
                            false, false);
                }
                throw ex;
            }
        } catch (NoSuchMethodException ex) {
            Method create = client.getClass().getMethod("createBrowser", String.class);
            create.setAccessible(true);
            Object browser = create.invoke(client, url);
            if (browser == null) {
                throw new IllegalStateException("createBrowser(String) returned null");
            }
            return new CreateBrowserResult(browser, "createBrowser(String)", false, false);
        }
    }

    /**
     * signature records which creation path produced the browser and appears only in the trace
     * log; offscreen and transparent hold the flags actually passed, not the requested ones.
     */
    private record CreateBrowserResult(Object browser, String signature, boolean offscreen, boolean transparent) {
    }

    /**
     * After trimming, the value is matched case-insensitively: 1/true/yes/on gives true and
     * 0/false/no/off gives false. Unset, blank or any other value yields the default, so " YES "
     * gives true and "maybe" gives defaultValue.
     */
    private static boolean resolveBooleanProperty(String key, boolean defaultValue) {
        String raw = StringUtils.trimToEmpty(System.getProperty(key));
        if (StringUtils.isBlank(raw)) {
            return defaultValue;
        }
        String normalized = raw.toLowerCase(Locale.ROOT);
        if ("1".equals(normalized) || "true".equals(normalized) || "yes".equals(normalized) || "on".equals(normalized)) {
            return true;
        }
        if ("0".equals(normalized) || "false".equals(normalized) || "no".equals(normalized) || "off".equals(normalized)) {
            return false;
        }
        return defaultValue;
    }

    /**
     * Only the root cause is inspected. A missing-class error qualifies when its message names the
     * com.jogamp.opengl package in slash or dot form; any other root qualifies when its message
     * contains GLEventListener. A null message counts as empty.
     */
    private static boolean shouldFallbackToWindowed(Throwable ex) {
        Throwable root = rootCause(ex);
        if (root == null) {
            return false;
        }
        if (root instanceof NoClassDefFoundError || root instanceof ClassNotFoundException) {
            String msg = StringUtils.defaultString(root.getMessage());
            return msg.contains("com/jogamp/opengl") || msg.contains("com.jogamp.opengl");
        }
        String msg = StringUtils.defaultString(root.getMessage());
        return msg.contains("GLEventListener");
    }

    /**
     * Follows getCause to the deepest throwable; an exception with no cause is its own root, and
     * null yields null.
     */
    private static Throwable rootCause(Throwable ex) {
        Throwable last = ex;
        for (Throwable current = ex; current != null; current = current.getCause()) {
            last = current;
        }
        return last;
    }

    /**
     * Produces "SimpleName: message", or just the simple name when the root's message is null or
     * blank, for example "IllegalStateException: x".
     */
    private static String rootCauseMessage(Throwable ex) {
        Throwable root = rootCause(ex);
        if (root == null) {
            return "unknown";
        }
        String name = root.getClass().getSimpleName();
        String msg = StringUtils.defaultString(root.getMessage());
        if (StringUtils.isBlank(msg)) {
            return name;
        }
        return name + ": " + msg;
    }

    private Component resolveUiComponent(Object browser) throws Exception {
        Method getUi = browser.getClass().getMethod("getUIComponent");
        getUi.setAccessible(true);
        Object ui = getUi.invoke(browser);
        if (ui instanceof Component component) {
            return component;
        }
        throw new JcefRuntimeException(JcefErrorCategory.UI_COMPONENT_UNAVAILABLE,
                "Browser UI component missing or not AWT component");
    }

    /**
     * force is passed straight to the browser's close(boolean). Unlike disposeRaw, a null browser
     * and any reflective or close failure both throw BROWSER_DISPOSE_FAILED.
     */
    private void invokeBrowserClose(Object browser, boolean force) {
        if (browser == null) {
            throw new JcefRuntimeException(JcefErrorCategory.BROWSER_DISPOSE_FAILED, "Failed to close browser: browser is null");
        }
        try {
            Method close = browser.getClass().getMethod("close", boolean.class);
            close.setAccessible(true);
            close.invoke(browser, force);
        } catch (Throwable ex) {
            throw new JcefRuntimeException(JcefErrorCategory.BROWSER_DISPOSE_FAILED,
                    "Failed to close browser", ex);
        }
    }

    /**
     * The setCloseAllowed step is optional: a browser class without it is logged at debug, other
     * failures at warn, and nothing is thrown.
     */
    private void allowBrowserClose(Object browser) {
        if (browser == null) {
            return;
        }
        try {
            Method allowClose = browser.getClass().getMethod("setCloseAllowed");
            allowClose.setAccessible(true);
            allowClose.invoke(browser);
        } catch (NoSuchMethodException ex) {
            log.debug("[JCEF_RUNTIME][BROWSER] setCloseAllowed unavailable browserClass={}",
                    browser.getClass().getName());
        } catch (Throwable ex) {
            log.warn("[JCEF_RUNTIME][BROWSER] setCloseAllowed failed browserId={} error={}",
                    JcefLoadTraceLogger.id(browser), ex.toString());
        }
    }

    /**
     * Cleanup is best-effort: any failure is logged and swallowed so callers on error paths can
     * continue.
     */
    private void disposeClient(Object client) {
        if (client == null) {
            return;
        }
        try {
            Method dispose = client.getClass().getMethod("dispose");
            dispose.setAccessible(true);
            dispose.invoke(client);
            log.debug("[JCEF_RUNTIME][CLIENT] dispose success");
        } catch (Throwable ex) {
            log.warn("[JCEF_RUNTIME][CLIENT] dispose failed {}", ex.toString(), ex);
        }
    }

    /**
     * The browser is force-closed before the client is disposed, and a failed close is only
     * logged, so the client dispose still runs.
     */
    private void disposeRaw(Object browser, Object client) {
        if (browser != null) {
            try {
                Method close = browser.getClass().getMethod("close", boolean.class);
                close.setAccessible(true);
                close.invoke(browser, true);
                log.debug("[JCEF_RUNTIME][BROWSER] close success");
            } catch (Throwable ex) {
                log.warn("[JCEF_RUNTIME][BROWSER] close failed {}", ex.toString(), ex);
            }
        }
        disposeClient(client);
    }

    private static String sanitizeUrl(String rawUrl) {
        String url = StringUtils.trimToEmpty(rawUrl);
        if (StringUtils.isBlank(url)) {
            return "about:blank";
        }
        if (url.startsWith("http://")
                || url.startsWith("https://")
                || url.startsWith("file:")
                || url.startsWith("about:")) {
            return url;
        }
        return "https://" + url;
    }
}
