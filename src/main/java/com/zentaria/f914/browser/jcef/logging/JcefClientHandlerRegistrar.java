/*
 * Wraps a JCEF client's display, load, life-span, request and download handlers in dynamic
 * proxies. Each proxy first passes the call to any handler already installed, then observes or
 * overrides it. Request callbacks do four things: decide certificate errors against a host
 * allowlist read from a system property, rewrite certain query strings and request headers, route
 * popups and non-web schemes, and hand top-level video navigations to the system browser. Download
 * callbacks pick a target file, drive a Swing or JavaFX progress window, and remember user cancels
 * for a minute. Static maps of timestamps, shared by every instance, debounce repeated logs,
 * notices and launches. All JCEF access is reflective, so a missing method falls back to a default
 * value instead of failing.
 */
package com.zentaria.f914.browser.jcef.logging;

import com.zentaria.f914.browser.jcef.runtime.JcefVideoRedirectPolicy;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.JcefBrowserLauncher;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.UserAgentUtils;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registrar for JCEF client handler proxies.
 */
public final class JcefClientHandlerRegistrar {

    private static final Logger log = LoggerFactory.getLogger(JcefClientHandlerRegistrar.class);
    /**
     * System property holding the invalid-certificate host allowlist; when it is unset,
     * DEFAULT_CERT_ALLOWLIST is used in its place.
     */
    private static final String CERT_ALLOWLIST_PROP = "believe.jcef.certificate.allowInvalidHosts";
    private static final String DEFAULT_CERT_ALLOWLIST = "";
    /**
     * Prefix shared by the notice lines written to the debug state and the trace log, both for
     * protected video resources and for unsupported URL schemes.
     */
    private static final String MEDIA_NOTICE_MARKER = "[JCEF_MEDIA_NOTICE]";
    /**
     * Debounce windows in milliseconds. A second external open of the same URL within 2500 ms is
     * skipped. Media diagnostics, resource notices and certificate diagnostics repeat at most
     * every 30 s per key, and probe-injection logs at most every 5 s.
     */
    private static final long EXTERNAL_OPEN_DEBOUNCE_MS = 2500L;
    private static final long MEDIA_DIAG_DEBOUNCE_MS = 30_000L;
    private static final long MEDIA_PROBE_INJECT_LOG_DEBOUNCE_MS = 5_000L;
    private static final long MEDIA_RESOURCE_NOTICE_DEBOUNCE_MS = 30_000L;
    private static final long CERT_DIAG_DEBOUNCE_MS = 30_000L;
    /**
     * Time of the last external launch for each trimmed URL; openExternalForVideoRedirect reads it
     * and overwrites it.
     */
    private static final ConcurrentHashMap<String, Long> EXTERNAL_OPEN_GUARD = new ConcurrentHashMap<String, Long>();
    /**
     * Last main-frame address per browser id that was not blank, about:blank, an SSO file page or
     * a top-level video URL. resolveRecoverUrl falls back to it when the browser's current URL
     * cannot be restored.
     */
    private static final ConcurrentHashMap<String, String> LAST_NON_VIDEO_MAIN_URL = new ConcurrentHashMap<String, String>();
    /**
     * Last emission time per composite log key. Entries are only ever overwritten, and each guard
     * compares the stored value with the current clock.
     */
    private static final ConcurrentHashMap<String, Long> MEDIA_DIAG_LOG_GUARD = new ConcurrentHashMap<String, Long>();
    private static final ConcurrentHashMap<String, Long> MEDIA_PROBE_INJECT_LOG_GUARD = new ConcurrentHashMap<String, Long>();
    private static final ConcurrentHashMap<String, Long> MEDIA_RESOURCE_NOTICE_GUARD = new ConcurrentHashMap<String, Long>();
    private static final ConcurrentHashMap<String, Long> CERT_DIAG_LOG_GUARD = new ConcurrentHashMap<String, Long>();
    /**
     * Target path chosen by continueDownload for each non-blank download URL. Later progress
     * events use it to locate the file when the item reports no full path.
     */
    private static final ConcurrentHashMap<String, Path> DOWNLOAD_TARGET_BY_URL = new ConcurrentHashMap<String, Path>();
    /**
     * Once-only guard for the completion notification, keyed by absolute path or URL. Entries are
     * never removed, so each key notifies at most once per process.
     */
    private static final ConcurrentHashMap<String, Long> DOWNLOAD_COMPLETE_NOTIFY_GUARD = new ConcurrentHashMap<String, Long>();
    /**
     * Open progress popups keyed by downloadKey. Cancel and close remove entries, so a later
     * update under the same key builds a new popup.
     */
    private static final ConcurrentHashMap<String, DownloadProgressPopup> DOWNLOAD_PROGRESS_BY_KEY =
            new ConcurrentHashMap<String, DownloadProgressPopup>();
    /**
     * Time of the last user cancel, stored under up to three keys. A download matching any of them
     * within DOWNLOAD_CANCEL_SUPPRESS_MS is neither restarted nor shown.
     */
    private static final ConcurrentHashMap<String, Long> DOWNLOAD_CANCELLED_BY_KEY = new ConcurrentHashMap<String, Long>();
    private static final long DOWNLOAD_CANCEL_SUPPRESS_MS = 60_000L;
    private final JcefBrowserDebugState debugState;
    /**
     * Per-instance one-shot callbacks keyed by the id JcefLoadTraceLogger.id gives a browser. A
     * registered entry also makes doClose delegate to the browser's own doClose.
     */
    private final ConcurrentHashMap<String, Runnable> beforeCloseCallbacks =
            new ConcurrentHashMap<String, Runnable>();

    /**
     * Uses the shared debug state singleton.
     */
    public JcefClientHandlerRegistrar() {
        this(JcefBrowserDebugState.getInstance());
    }

    /**
     * A null argument falls back to the shared singleton, so debugState is never null.
     */
    public JcefClientHandlerRegistrar(JcefBrowserDebugState debugState) {
        this.debugState = debugState == null ? JcefBrowserDebugState.getInstance() : debugState;
    }

    /**
     * Returns false for a blank id or null callback. It also returns false when a callback is
     * already registered for the id, because putIfAbsent keeps the first one.
     */
    public boolean registerBeforeCloseCallback(String browserId, Runnable callback) {
        if (StringUtils.isBlank(browserId) || callback == null) {
            return false;
        }
        return beforeCloseCallbacks.putIfAbsent(browserId, callback) == null;
    }

    /**
     * Removes the entry only while the id still maps to this same callback object, so a stale
     * caller cannot drop a newer registration.
     */
    public boolean unregisterBeforeCloseCallback(String browserId, Runnable callback) {
        if (StringUtils.isBlank(browserId) || callback == null) {
            return false;
        }
        return beforeCloseCallbacks.remove(browserId, callback);
    }

    /**
     * Installs the five handler proxies in a fixed order and returns those that registered. A kind
     * whose interface or add method is missing is left out, so the list holds zero to five
     * proxies.
     */
    public List<Object> registerAll(Object client) {
        List<Object> registered = new ArrayList<Object>();
        registered.addAll(register(client, "org.cef.handler.CefDisplayHandler", "addDisplayHandler", "DISPLAY"));
        registered.addAll(register(client, "org.cef.handler.CefLoadHandler", "addLoadHandler", "LOAD"));
        registered.addAll(register(client, "org.cef.handler.CefLifeSpanHandler", "addLifeSpanHandler", "LIFESPAN"));
        registered.addAll(register(client, "org.cef.handler.CefRequestHandler", "addRequestHandler", "REQUEST"));
        registered.addAll(register(client, "org.cef.handler.CefDownloadHandler", "addDownloadHandler", "DOWNLOAD"));
        return registered;
    }

    /**
     * Loads the interface by name, builds a proxy for it and adds it through the named client
     * method. Any failure is logged and leaves the returned list empty.
     */
    private List<Object> register(Object client, String ifaceName, String methodName, final String tag) {
        List<Object> refs = new ArrayList<Object>();
        if (client == null) {
            return refs;
        }
        try {
            Class<?> iface = Class.forName(ifaceName);
            // CefClient keeps only the first handler of a kind (the bridge's is added first), so
            // this one takes its place and passes each call on to it.
            Object previous = currentHandler(client, Character.toLowerCase(methodName.charAt(3)) + methodName.substring(4) + "_");
            Object handler = Proxy.newProxyInstance(
                    iface.getClassLoader(),
                    new Class[]{iface},
                    (proxy, method, args) -> {
                        // The earlier handler runs first for every interface method and its return
                        // value is dropped. Methods declared on Object skip delegation.
                        if (previous != null && method.getDeclaringClass() != Object.class) {
                            method.invoke(previous, args);
                        }
                        // A non-null specialized value is returned as is and skips logging.
                        // Otherwise the call is logged and answered with zero, false or null.
                        // Example: onBeforeBrowse with video redirect disabled returns false, so
                        // navigation goes on.
                        Object specialized = specializedReturn(tag, method, args);
                        if (specialized != null) {
                            return specialized;
                        }
                        logByTag(tag, method.getName(), args);
                        return defaultValue(method.getReturnType());
                    }
            );
            // The client is told to drop its current handler of this kind through the matching
            // no-argument remove method, e.g. removeLoadHandler. The proxy then becomes the only
            // handler and carries the delegation itself.
            if (previous != null) {
                client.getClass().getMethod("remove" + methodName.substring(3)).invoke(client);
            }
            Method add = client.getClass().getMethod(methodName, iface);
            // The client class is looked up by its runtime type, so setAccessible lets the call
            // reach an add method that is public on a non-public class.
            add.setAccessible(true);
            add.invoke(client, handler);
            refs.add(handler);
            log.debug("[JCEF_RUNTIME][HANDLER] {} registered via {}", tag, methodName);
        } catch (ClassNotFoundException ex) {
            log.debug("[JCEF_RUNTIME][HANDLER] {} skipped, interface missing {}", tag, ifaceName);
        } catch (NoSuchMethodException ex) {
            log.debug("[JCEF_RUNTIME][HANDLER] {} skipped, client has no {}", tag, methodName);
        } catch (Throwable ex) {
            log.warn("[JCEF_RUNTIME][HANDLER] {} register failed {}", tag, ex.toString(), ex);
        }
        return refs;
    }

    /**
     * Reads a field declared on the client's own runtime class only, not on superclasses. Any
     * reflection error gives null.
     */
    private static Object currentHandler(Object client, String fieldName) {
        try {
            Field field = client.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(client);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the proxy result for callbacks handled here, or null to fall back to logging and the default value.
     * - onCertificateError: bypass only for allowlisted hosts
     * - getResourceRequestHandler: return a resource request handler proxy
     */
    private Object specializedReturn(String tag, Method method, Object[] args) {
        // The Boolean from handleCertificateError is never null, so the proxy returns it directly
        // and no generic request log is written for certificate errors.
        if ("REQUEST".equals(tag) && method != null && "onCertificateError".equals(method.getName())) {
            return handleCertificateError(args);
        }
        // Arguments are browser at 0, frame at 1 and request at 2. A new resource proxy is built
        // on every call. If creation fails, null falls through to logging and a null result.
        if ("REQUEST".equals(tag) && method != null && "getResourceRequestHandler".equals(method.getName())) {
            String url = tryGetRequestUrl(args, 2);
            if (isProtectedZentariaMediaUrl(url) && shouldLogMediaDiag("handler", url)) {
                logMediaDiagLine("[JCEF_MEDIA_DIAG] phase=getResourceRequestHandler mainFrame="
                        + extractFrameIsMain(args, 1)
                        + " url=" + StringUtils.defaultString(url));
            }
            // Records a notice only when the page is probe-eligible and the resource URL looks
            // like protected video; the notice is debounced per page and resource.
            recordUnsupportedMediaNoticeFromResource(tryGetBrowserUrl(args, 0), url, "protected_video_resource");
            return createResourceRequestHandlerProxy();
        }
        // Returning TRUE cancels the navigation. Returning null lets the call fall through to
        // handleRequestEvents, and the false default lets it continue.
        if ("REQUEST".equals(tag) && method != null && "onBeforeBrowse".equals(method.getName())) {
            // May call setURL on the request when the EduTraining query needs rewriting, so the
            // request itself carries the normalized URL from here on.
            String url = normalizeEduTrainingQueryUrl(args, 2, tryGetRequestUrl(args, 2));
            boolean mainFrame = extractFrameIsMain(args, 1);
            // Runs before the redirect-policy checks, so unsupported schemes are cancelled even
            // while video redirect is disabled or the frame is not the main one.
            if (shouldHandleUnsupportedExternalScheme(url)) {
                recordUnsupportedExternalSchemeNotice(args, 0, url, "navigation");
                stopBrowserLoad(args, 0);
                return Boolean.TRUE;
            }
            if (!JcefVideoRedirectPolicy.isVideoRedirectEnabled()) {
                log.debug("[JCEF_RUNTIME][VIDEO_REDIRECT] phase=skip url={} reason=disabled",
                        StringUtils.defaultString(url));
                return null;
            }
            if (!mainFrame) {
                log.debug("[JCEF_RUNTIME][VIDEO_REDIRECT] phase=skip url={} reason=non_top_level",
                        StringUtils.defaultString(url));
                return null;
            }
            if (!JcefVideoRedirectPolicy.isTopLevelVideoUrl(url)) {
                return null;
            }
            String currentUrl = tryGetBrowserUrl(args, 0);
            if (!JcefVideoRedirectPolicy.shouldRedirectTopLevelVideoNavigation(currentUrl, url)) {
                log.debug("[JCEF_RUNTIME][VIDEO_REDIRECT] phase=skip url={} reason=inline_page_video currentUrl={}",
                        StringUtils.defaultString(url),
                        StringUtils.defaultString(currentUrl));
                return null;
            }
            // Computed before the external launch, while the browser still reports the page the
            // user was on.
            String recoverUrl = resolveRecoverUrl(args, 0, currentUrl, url);
            // Opened is false when the policy rejects the URL or the same URL launched within 2500
            // ms. Navigation is still cancelled then, but the browser is neither closed nor
            // restored.
            boolean opened = openExternalForVideoRedirect(url, "navigation", "extension");
            if (opened) {
                closeOrRestoreAfterVideoRedirect(args, 0, recoverUrl, url);
            }
            stopBrowserLoad(args, 0);
            return Boolean.TRUE;
        }
        // Delegates only for browsers with a registered before-close callback and returns the
        // browser's own doClose result. Other browsers fall through to logging and a false result.
        if ("LIFESPAN".equals(tag) && method != null && "doClose".equals(method.getName())) {
            Object browser = argObject(args, 0);
            String browserId = JcefLoadTraceLogger.id(browser);
            if (beforeCloseCallbacks.containsKey(browserId)) {
                return invokeBrowserDoClose(browser);
            }
        }
        // The callback runs and is removed; null then falls through, so the close is still logged
        // afterwards.
        if ("LIFESPAN".equals(tag) && method != null && "onBeforeClose".equals(method.getName())) {
            dispatchBeforeCloseCallback(argObject(args, 0));
            return null;
        }
        // The popup URL comes from the request at index 2, else the first non-blank raw argument
        // at 2, 3 or 4. Each branch returns a value, so popups never reach the generic lifespan
        // log.
        if ("LIFESPAN".equals(tag) && method != null && "onBeforePopup".equals(method.getName())) {
            String popupUrl = firstNonBlank(
                    tryGetRequestUrl(args, 2),
                    arg(args, 2),
                    arg(args, 3),
                    arg(args, 4)
            );
            debugState.onNavigationEvent("onBeforePopup", popupUrl, true);
            debugState.onPopup(popupUrl);
            String currentUrl = tryGetBrowserUrl(args, 0);
            // Unsupported schemes are cancelled and only noted.
            if (shouldHandleUnsupportedExternalScheme(popupUrl)) {
                recordUnsupportedExternalSchemeNotice(args, 0, popupUrl, "popup");
                return Boolean.TRUE;
            }
            // Http and https popups load into the current browser and are cancelled as popups.
            if (shouldRoutePopupInCurrentBrowser(popupUrl) && loadUrl(args, 0, popupUrl)) {
                log.debug("[JCEF_WINDOW][POPUP_ROUTE] handled=true mode=current_browser currentUrl={} popupUrl={}",
                        StringUtils.defaultString(currentUrl),
                        StringUtils.defaultString(popupUrl));
                return Boolean.TRUE;
            }
            // Anything else goes to a managed popup window. A false result leaves the popup to
            // JCEF's own handling.
            boolean opened = JcefBrowserLauncher.openManagedPopupWindow(popupUrl);
            log.debug("[JCEF_WINDOW][POPUP_ROUTE] handled={} popupUrl={}", opened, StringUtils.defaultString(popupUrl));
            return Boolean.valueOf(opened);
        }
        return null;
    }

    /**
     * Calls the browser's public no-argument doClose. Only a Boolean TRUE result counts as true;
     * any reflection failure is logged and gives false.
     */
    private boolean invokeBrowserDoClose(Object browser) {
        if (browser == null) {
            return false;
        }
        try {
            Method doClose = browser.getClass().getMethod("doClose");
            doClose.setAccessible(true);
            Object result = doClose.invoke(browser);
            return Boolean.TRUE.equals(result);
        } catch (Throwable ex) {
            log.warn("[JCEF_RUNTIME][LIFESPAN] doClose delegation failed browserId={} error={}",
                    JcefLoadTraceLogger.id(browser), ex.toString());
            return false;
        }
    }

    /**
     * The callback is removed before it runs, so it fires at most once even if it throws or
     * registers again for the same id.
     */
    private void dispatchBeforeCloseCallback(Object browser) {
        String browserId = JcefLoadTraceLogger.id(browser);
        Runnable callback = beforeCloseCallbacks.remove(browserId);
        if (callback == null) {
            return;
        }
        try {
            callback.run();
        } catch (Throwable ex) {
            log.warn("[JCEF_RUNTIME][LIFESPAN] onBeforeClose callback failed browserId={} error={}",
                    browserId, ex.toString(), ex);
        }
    }

    /**
     * CefRequestHandler#onCertificateError(browser, certError, requestUrl, callback)
     *
     * Strategy:
     * - only allow bypass for allowlisted hosts
     * - always continue callback when allowlisted
     * - deny and return false for non-allowlisted hosts
     */
    private boolean handleCertificateError(Object[] args) {
        // Argument layout is browser, error, request URL, callback. The debug state always gets a
        // line; the trace line is debounced per host, error and action.
        String browserId = extractBrowserId(args, 0);
        String certError = arg(args, 1);
        String url = arg(args, 2);
        String host = extractHost(url);
        boolean allowed = isInvalidCertificateAllowedUrl(url);
        String action = allowed ? "allow" : "deny";
        // Keeps scheme, host, port and path and replaces any query with "?...", so full query
        // strings stay out of the certificate log lines.
        String safeUrl = sanitizeUrlForLog(url);
        if (shouldLogCertDiag(host, certError, action)) {
            logCertDiagLine(
                    "[JCEF_CERT] action=" + action
                            + " host=" + StringUtils.defaultIfBlank(host, "unknown")
                            + " certError=" + StringUtils.defaultIfBlank(certError, "unknown")
                            + " browserId=" + browserId
                            + " allowList=" + StringUtils.defaultIfBlank(resolveInvalidCertificateHostAllowlistRaw(), "empty")
                            + " url=" + safeUrl
            );
        }
        debugState.appendGeneric("certificateError action=" + action + " host=" + StringUtils.defaultString(host)
                + " error=" + StringUtils.defaultString(certError));
        // Denied hosts return false without touching the callback, which leaves the error
        // unhandled here.
        if (!allowed) {
            return false;
        }
        Object callback = argObject(args, 3);
        // Invokes the callback's no-argument Continue. True is returned only when allowlisted and
        // this call succeeded; a failed call adds an allow_failed trace line.
        boolean continued = invokeCertificateCallback(callback, "Continue");
        if (!continued) {
            logCertDiagLine(
                    "[JCEF_CERT] action=allow_failed host=" + StringUtils.defaultIfBlank(host, "unknown")
                            + " certError=" + StringUtils.defaultIfBlank(certError, "unknown")
                            + " browserId=" + browserId
                            + " reason=missing_continue_callback"
                            + " url=" + safeUrl
            );
        }
        return continued;
    }

    /**
     * Builds the per-request resource handler proxy. Arguments are browser at 0, frame at 1,
     * request at 2 and response at 3. Load-complete status sits at 4 and received size at 5. Each
     * method answers with its type's default value, and null is returned when the interface cannot
     * be loaded.
     */
    private Object createResourceRequestHandlerProxy() {
        try {
            Class<?> iface = Class.forName("org.cef.handler.CefResourceRequestHandler");
            return Proxy.newProxyInstance(
                    iface.getClassLoader(),
                    new Class[]{iface},
                    (proxy, method, args) -> {
                        String methodName = method == null ? "" : method.getName();
                        if ("onBeforeResourceLoad".equals(methodName)) {
                            String url = tryGetRequestUrl(args, 2);
                            // The patch may rewrite the request URL through setURL; url here still
                            // holds the value read before that.
                            patchRequestUserAgent(args, 2, url);
                            debugState.onRequestUrl(url);
                            recordUnsupportedMediaNoticeFromResource(
                                    tryGetBrowserUrl(args, 0),
                                    normalizeEduTrainingQueryUrl(args, 2, url),
                                    "protected_video_resource"
                            );
                            String requestMethod = tryGetRequestMethod(args, 2);
                            logTrackedResource("onBeforeResourceLoad", url, requestMethod, "", "", "", -1L);
                            // A body preview is logged only for POST requests to essfunction.ashx.
                            logTrackedPostDataIfNeeded(url, requestMethod, args, 2);
                        } else if ("onResourceResponse".equals(methodName)) {
                            String url = tryGetRequestUrl(args, 2);
                            String status = tryGetResponseStatus(args, 3);
                            String mimeType = tryGetResponseMimeType(args, 3);
                            String contentType = tryGetResponseHeader(args, 3, "Content-Type");
                            boolean mainFrame = extractFrameIsMain(args, 1);
                            debugState.onResponseStatus(status);
                            debugState.appendGeneric("resourceResponse url=" + url + " status=" + status);
                            logTrackedResource("onResourceResponse", url, "", status, mimeType, contentType, -1L);
                            logMediaResponseIfNeeded("onResourceResponse", url, status, mimeType, contentType,
                                    tryGetResponseHeader(args, 3, "Server"),
                                    tryGetResponseHeader(args, 3, "Location"));
                            // The Content-Type header wins, and the MIME type is used when it is
                            // blank.
                            String effectiveContentType = StringUtils.defaultIfBlank(contentType, mimeType);
                            // With redirect disabled or a sub-frame, only video-typed responses
                            // log a skip reason, so ordinary responses stay quiet.
                            if (!JcefVideoRedirectPolicy.isVideoRedirectEnabled()) {
                                if (JcefVideoRedirectPolicy.isTopLevelVideoContentType(effectiveContentType)) {
                                    log.debug("[JCEF_RUNTIME][VIDEO_REDIRECT] phase=skip url={} reason=disabled",
                                            StringUtils.defaultString(url));
                                }
                            } else if (!mainFrame) {
                                if (JcefVideoRedirectPolicy.isTopLevelVideoContentType(effectiveContentType)) {
                                    log.debug("[JCEF_RUNTIME][VIDEO_REDIRECT] phase=skip url={} reason=non_top_level",
                                            StringUtils.defaultString(url));
                                }
                            } else if (JcefVideoRedirectPolicy.isTopLevelVideoContentType(effectiveContentType)) {
                                String currentUrl = tryGetBrowserUrl(args, 0);
                                if (!JcefVideoRedirectPolicy.shouldRedirectTopLevelVideoNavigation(currentUrl, url)) {
                                    log.debug("[JCEF_RUNTIME][VIDEO_REDIRECT] phase=skip url={} reason=inline_page_video currentUrl={}",
                                            StringUtils.defaultString(url),
                                            StringUtils.defaultString(currentUrl));
                                    // Returning here also skips the generic resource-request debug
                                    // line at the end of the proxy.
                                    return defaultValue(method == null ? Object.class : method.getReturnType());
                                }
                                String recoverUrl = resolveRecoverUrl(args, 0, currentUrl, url);
                                boolean opened = openExternalForVideoRedirect(url, "response", "content_type",
                                        "contentType=" + StringUtils.defaultString(effectiveContentType));
                                if (opened) {
                                    closeOrRestoreAfterVideoRedirect(args, 0, recoverUrl, url);
                                }
                                // Load is stopped whether or not the external launch happened, as
                                // in the navigation branch.
                                stopBrowserLoad(args, 0);
                            }
                        } else if ("onResourceLoadComplete".equals(methodName)) {
                            String url = tryGetRequestUrl(args, 2);
                            String status = arg(args, 4);
                            long size = tryGetLongArg(args, 5, -1L);
                            // Status is the string form of argument 4, and "" when missing, so the
                            // upper-case test cannot see null. Any text containing FAILED or
                            // CANCELED is recorded as a failed resource.
                            String upper = status.toUpperCase(Locale.ROOT);
                            if (upper.contains("FAILED") || upper.contains("CANCELED")) {
                                debugState.onFailedResource(url, status);
                            }
                            debugState.appendGeneric("resourceLoadComplete url=" + url + " status=" + status + " size="
                                    + size);
                            logTrackedResource("onResourceLoadComplete", url, "", status, "", "", size);
                            logMediaLoadCompleteIfNeeded(url, status, size);
                        } else if ("onResourceRedirect".equals(methodName)) {
                            String oldUrl = tryGetRequestUrl(args, 2);
                            // The redirect target is the first non-blank of raw arguments 3 and 4.
                            // The debug state gets that target, falling back to the old URL.
                            String nextUrl = firstNonBlank(arg(args, 3), arg(args, 4));
                            boolean mainFrame = extractFrameIsMain(args, 1);
                            debugState.onNavigationEvent("onResourceRedirect",
                                    firstNonBlank(nextUrl, oldUrl),
                                    mainFrame);
                            String tracked = firstNonBlank(nextUrl, oldUrl);
                            if (isTrackedResourceUrl(tracked)) {
                                log.debug("[JCEF_RESOURCE_DIAG] phase=onResourceRedirect url={} nextUrl={} mainFrame={}",
                                        StringUtils.defaultString(oldUrl),
                                        StringUtils.defaultString(nextUrl),
                                        mainFrame);
                            }
                        }
                        // Every named resource callback also gets one debug line with the request
                        // URL.
                        if (StringUtils.isNotBlank(methodName)) {
                            log.debug("[JCEF_RUNTIME][RESOURCE_REQUEST] method={} url={}", methodName,
                                    tryGetRequestUrl(args, 2));
                        }
                        return defaultValue(method == null ? Object.class : method.getReturnType());
                    }
            );
        } catch (Throwable ex) {
            // A null result is returned unchanged by specializedReturn, so
            // getResourceRequestHandler then answers null after logging.
            log.warn("[JCEF_RUNTIME][RESOURCE_REQUEST] create proxy failed {}", ex.toString());
            return null;
        }
    }

    /**
     * Dispatches logging and debug-state updates by handler tag and method name. Frame and browser
     * names are passed as "unknown" throughout, and browser ids come from JcefLoadTraceLogger.id
     * on argument 0.
     */
    private void logByTag(String tag, String methodName, Object[] args) {
        if ("LOAD".equals(tag)) {
            if ("onLoadingStateChange".equals(methodName)) {
                String browserId = extractBrowserId(args, 0);
                boolean isLoading = extractBoolean(args, 1, false);
                String currentUrl = tryGetBrowserUrl(args, 0);
                debugState.onLoadingStateChange(browserId, "unknown", isLoading, currentUrl);
                JcefLoadTraceLogger.trace(log, "onLoadingStateChange", browserId, "unknown", "", currentUrl,
                        String.valueOf(isLoading), "unknown", "unknown", 0L, "");
                // When loading stops, the probe gets frame index -1. argObject returns null for
                // it, so the script runs on the browser, and mainFrame is reported as true.
                if (!isLoading) {
                    injectUnsupportedMediaProbe("loadingStateIdle", args, 0, -1, currentUrl, true);
                }
                return;
            }
            if ("onLoadStart".equals(methodName)) {
                String browserId = extractBrowserId(args, 0);
                String url = tryGetFrameUrl(args, 1);
                boolean mainFrame = extractFrameIsMain(args, 1);
                log.debug("[JCEF_RUNTIME][LOAD] onLoadStart url={}", url);
                debugState.onLoadStart(browserId, "unknown", url, mainFrame);
                return;
            }
            if ("onLoadEnd".equals(methodName)) {
                String browserId = extractBrowserId(args, 0);
                String url = tryGetFrameUrl(args, 1);
                int statusCode = extractInt(args, 2, -1);
                boolean mainFrame = extractFrameIsMain(args, 1);
                log.debug("[JCEF_RUNTIME][LOAD] onLoadEnd statusCode={} url={}", statusCode, url);
                debugState.onLoadEnd(browserId, "unknown", url, statusCode, mainFrame);
                JcefComponentRegistry.getInstance().inspect(
                        log,
                        "loadEnd_after",
                        browserId,
                        "unknown",
                        "",
                        url,
                        "false",
                        String.valueOf(statusCode),
                        String.valueOf(mainFrame));
                // After a load ends, the probe targets the frame at argument 1 and falls back to
                // the browser.
                injectUnsupportedMediaProbe("loadEnd", args, 0, 1, url, mainFrame);
                return;
            }
            if ("onLoadError".equals(methodName)) {
                String browserId = extractBrowserId(args, 0);
                boolean mainFrame = extractFrameIsMain(args, 1);
                String errorText = arg(args, 3);
                String failedUrl = arg(args, 4);
                log.warn("[JCEF_RUNTIME][LOAD] onLoadError error={} url={}", errorText, failedUrl);
                debugState.onLoadError(browserId, "unknown", failedUrl, errorText, mainFrame);
                JcefComponentRegistry.getInstance().inspect(
                        log,
                        "loadError_after",
                        browserId,
                        "unknown",
                        "",
                        failedUrl,
                        "false",
                        "ERROR",
                        String.valueOf(mainFrame));
                return;
            }
        } else if ("DISPLAY".equals(tag)) {
            if ("onAddressChange".equals(methodName)) {
                String browserId = extractBrowserId(args, 0);
                String url = arg(args, 2);
                boolean mainFrame = extractFrameIsMain(args, 1);
                log.debug("[JCEF_RUNTIME][DISPLAY] onAddressChange url={} mainFrame={}", url, mainFrame);
                // Only real main-frame pages are remembered as restore targets. Blank,
                // about:blank, SSO file pages and top-level video URLs are skipped, so a redirect
                // never restores back to the video.
                if (mainFrame && StringUtils.isNotBlank(url)
                        && !StringUtils.equalsIgnoreCase("about:blank", url)
                        && !isBelieveJcefSsoPage(url)
                        && !JcefVideoRedirectPolicy.isTopLevelVideoUrl(url)) {
                    LAST_NON_VIDEO_MAIN_URL.put(browserId, url);
                }
                debugState.onAddressChange(browserId, "unknown", url, mainFrame);
                injectUnsupportedMediaProbe("addressChange", args, 0, 1, url, mainFrame);
                return;
            }
            if ("onTitleChange".equals(methodName)) {
                String browserId = extractBrowserId(args, 0);
                String title = arg(args, 1);
                log.debug("[JCEF_RUNTIME][DISPLAY] onTitleChange title={}", title);
                debugState.onTitleChange(browserId, "unknown", title);
                return;
            }
            if ("onConsoleMessage".equals(methodName)) {
                String browserId = extractBrowserId(args, 0);
                String level = arg(args, 1);
                String message = arg(args, 2);
                String source = arg(args, 3);
                String line = arg(args, 4);
                log.debug("[JCEF_RUNTIME][CONSOLE] onConsoleMessage level={} message={} source={} line={}",
                        level, message, source, line);
                debugState.onConsoleMessage(browserId, "unknown", level, message, source, line);
                return;
            }
            // Other display callbacks are logged generically with their first argument only.
            log.debug("[JCEF_RUNTIME][DISPLAY] method={} arg0={}", methodName, arg(args, 0));
            debugState.appendGeneric("display " + methodName + " arg0=" + arg(args, 0));
            return;
        } else if ("REQUEST".equals(tag)) {
            // Request callbacks reach here only when specializedReturn gave null.
            handleRequestEvents(methodName, args);
            String msg = "[JCEF_RUNTIME][REQUEST] method=" + methodName + " arg0=" + arg(args, 0) + " arg1="
                    + arg(args, 1);
            log.debug(msg);
            debugState.appendGeneric(msg);
            return;
        } else if ("DOWNLOAD".equals(tag)) {
            // Download callbacks are handled before their generic line is logged.
            handleDownloadEvents(methodName, args);
            String msg = "[JCEF_RUNTIME][DOWNLOAD] method=" + methodName + " arg1=" + arg(args, 1);
            log.debug(msg);
            debugState.appendGeneric(msg);
            return;
        } else if ("LIFESPAN".equals(tag)) {
            // Only onAfterCreated gets a load trace; every lifespan callback then gets the generic
            // line.
            if ("onAfterCreated".equals(methodName)) {
                String browserId = extractBrowserId(args, 0);
                String currentUrl = tryGetBrowserUrl(args, 0);
                String isLoading = String.valueOf(tryGetBrowserLoading(args, 0));
                JcefLoadTraceLogger.trace(log, "onAfterCreated", browserId, "unknown", "", currentUrl, isLoading,
                        "unknown", "unknown", 0L, "");
            }
            String msg = "[JCEF_RUNTIME][LIFESPAN] method=" + methodName + " arg0=" + arg(args, 0) + " arg1="
                    + arg(args, 1);
            log.debug(msg);
            debugState.appendGeneric(msg);
        }
    }

    /**
     * Chooses the page URL, falling back to the browser's own URL. Only eligible pages get the
     * script from JcefBrowserLauncher, which runs on the frame if possible and otherwise on the
     * browser. A debounced trace line then records where it ran.
     */
    private void injectUnsupportedMediaProbe(String phase, Object[] args, int browserIdx, int frameIdx,
                                             String pageUrl, boolean mainFrame) {
        String targetUrl = StringUtils.defaultIfBlank(pageUrl, tryGetBrowserUrl(args, browserIdx));
        if (!shouldInjectUnsupportedMediaProbe(targetUrl)) {
            return;
        }
        Object browser = argObject(args, browserIdx);
        Object frame = argObject(args, frameIdx);
        String script = JcefBrowserLauncher.buildUnsupportedMediaDetectionScript();
        String target = executeJavaScriptOnFrameOrBrowser(frame, browser, script, targetUrl);
        if (StringUtils.isBlank(target)) {
            return;
        }
        String browserId = extractBrowserId(args, browserIdx);
        if (shouldLogMediaProbeInject(browserId, phase, targetUrl, target)) {
            JcefLoadTraceLogger.traceLine(log,
                    "[JCEF_MEDIA_PROBE] phase=" + StringUtils.defaultIfBlank(phase, "unknown")
                            + " target=" + target
                            + " mainFrame=" + mainFrame
                            + " browserId=" + browserId
                            + " url=" + sanitizeUrlForLog(targetUrl));
        }
    }

    private static boolean shouldInjectUnsupportedMediaProbe(String url) {
        String value = StringUtils.trimToEmpty(url);
        if (StringUtils.isBlank(value)
                || "about:blank".equalsIgnoreCase(value)
                || isBelieveJcefSsoPage(value)) {
            return false;
        }
        try {
            URI uri = URI.create(value);
            String scheme = StringUtils.defaultString(uri.getScheme()).toLowerCase(Locale.ROOT);
            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                return false;
            }
            String host = StringUtils.defaultString(uri.getHost()).toLowerCase(Locale.ROOT);
            return "corp.example".equals(host) || host.endsWith(".corp.example");
        } catch (Exception ignored) {
            String lower = value.toLowerCase(Locale.ROOT);
            return (lower.startsWith("http://") || lower.startsWith("https://"))
                    && lower.contains(".corp.example/");
        }
    }

    /**
     * Returns "frame" or "browser" for whichever accepted the script, or "" when neither did or
     * the script is blank.
     */
    private static String executeJavaScriptOnFrameOrBrowser(Object frame, Object browser, String script, String url) {
        if (StringUtils.isBlank(script)) {
            return "";
        }
        if (invokeExecuteJavaScript(frame, script, url)) {
            return "frame";
        }
        if (invokeExecuteJavaScript(browser, script, url)) {
            return "browser";
        }
        return "";
    }

    /**
     * Calls executeJavaScript(script, url, 0), passing the page URL as the script's source URL and
     * 0 as its start line. Any failure, including a null target, gives false.
     */
    private static boolean invokeExecuteJavaScript(Object target, String script, String url) {
        if (target == null) {
            return false;
        }
        try {
            Method method = target.getClass().getMethod("executeJavaScript", String.class, String.class, int.class);
            method.setAccessible(true);
            method.invoke(target, script, StringUtils.defaultString(url), Integer.valueOf(0));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Debounces per browser id, phase, target and sanitized URL. A second identical key within
     * 5000 ms returns false, and a true result stamps the time.
     */
    private static boolean shouldLogMediaProbeInject(String browserId, String phase, String url, String target) {
        String key = StringUtils.defaultIfBlank(browserId, "unknown")
                + "|" + StringUtils.defaultIfBlank(phase, "unknown")
                + "|" + StringUtils.defaultIfBlank(target, "unknown")
                + "|" + sanitizeUrlForLog(url);
        long now = System.currentTimeMillis();
        Long last = MEDIA_PROBE_INJECT_LOG_GUARD.get(key);
        if (last != null && now - last < MEDIA_PROBE_INJECT_LOG_DEBOUNCE_MS) {
            return false;
        }
        MEDIA_PROBE_INJECT_LOG_GUARD.put(key, now);
        return true;
    }

    /**
     * Primitive return types get zero or false because a dynamic proxy that returns null for a
     * primitive makes the caller's unboxing throw NullPointerException. Void and reference types
     * get null.
     */
    private static Object defaultValue(Class<?> returnType) {
        if (returnType == void.class) return null;
        if (returnType == boolean.class) return Boolean.FALSE;
        if (returnType == int.class) return Integer.valueOf(0);
        if (returnType == long.class) return Long.valueOf(0L);
        if (returnType == float.class) return Float.valueOf(0f);
        if (returnType == double.class) return Double.valueOf(0d);
        if (returnType == short.class) return Short.valueOf((short) 0);
        if (returnType == byte.class) return Byte.valueOf((byte) 0);
        if (returnType == char.class) return Character.valueOf('\0');
        return null;
    }

    /**
     * Mirrors the resource proxy for method names that arrive on the request handler. It updates
     * the debug state and traces but has no media notices or video redirects.
     */
    private void handleRequestEvents(String methodName, Object[] args) {
        String method = methodName == null ? "" : methodName;
        if ("onBeforeBrowse".equals(method)) {
            String browserId = extractBrowserId(args, 0);
            String url = tryGetRequestUrl(args, 2);
            // Normalizes again before tracing; the request read here may already hold the URL
            // rewritten in specializedReturn.
            url = normalizeEduTrainingQueryUrl(args, 2, url);
            boolean mainFrame = extractFrameIsMain(args, 1);
            String currentUrl = tryGetBrowserUrl(args, 0);
            String isLoading = String.valueOf(tryGetBrowserLoading(args, 0));
            debugState.onNavigationEvent("onBeforeBrowse", url, mainFrame);
            debugState.onRequestUrl(url);
            JcefLoadTraceLogger.trace(log, "onBeforeBrowse", browserId, "unknown", url, currentUrl, isLoading,
                    "unknown", String.valueOf(mainFrame), 0L, "");
            return;
        }
        if ("onOpenURLFromTab".equals(method)) {
            String browserId = extractBrowserId(args, 0);
            String targetUrl = firstNonBlank(arg(args, 2), arg(args, 3), arg(args, 4));
            String currentUrl = tryGetBrowserUrl(args, 0);
            String isLoading = String.valueOf(tryGetBrowserLoading(args, 0));
            debugState.onNavigationEvent("onOpenURLFromTab", targetUrl);
            debugState.onRequestUrl(targetUrl);
            JcefLoadTraceLogger.trace(log, "onOpenURLFromTab", browserId, "unknown", targetUrl, currentUrl, isLoading,
                    "unknown", "true", 0L, "");
            return;
        }
        if ("onBeforeResourceLoad".equals(method)) {
            String url = tryGetRequestUrl(args, 2);
            patchRequestUserAgent(args, 2, url);
            debugState.onRequestUrl(url);
            logTrackedResource("onBeforeResourceLoad", url, tryGetRequestMethod(args, 2), "", "", "", -1L);
            return;
        }
        if ("onResourceResponse".equals(method)) {
            String url = tryGetRequestUrl(args, 2);
            String status = tryGetResponseStatus(args, 3);
            String mimeType = tryGetResponseMimeType(args, 3);
            String contentType = tryGetResponseHeader(args, 3, "Content-Type");
            debugState.onResponseStatus(status);
            debugState.appendGeneric("resourceResponse url=" + url + " status=" + status);
            logTrackedResource("onResourceResponse", url, "", status, mimeType, contentType, -1L);
            logMediaResponseIfNeeded("onResourceResponse", url, status, mimeType, contentType,
                    tryGetResponseHeader(args, 3, "Server"),
                    tryGetResponseHeader(args, 3, "Location"));
            return;
        }
        if ("onResourceLoadComplete".equals(method)) {
            String url = tryGetRequestUrl(args, 2);
            String status = arg(args, 4);
            long size = tryGetLongArg(args, 5, -1L);
            String upper = status.toUpperCase(Locale.ROOT);
            if (upper.contains("FAILED") || upper.contains("CANCELED")) {
                debugState.onFailedResource(url, status);
            }
            debugState.appendGeneric("resourceLoadComplete url=" + url + " status=" + status + " size=" + size);
            logTrackedResource("onResourceLoadComplete", url, "", status, "", "", size);
            logMediaLoadCompleteIfNeeded(url, status, size);
            return;
        }
        if ("onResourceRedirect".equals(method)) {
            String oldUrl = tryGetRequestUrl(args, 2);
            String nextUrl = firstNonBlank(arg(args, 3), arg(args, 4));
            boolean mainFrame = extractFrameIsMain(args, 1);
            debugState.onNavigationEvent("onResourceRedirect", firstNonBlank(nextUrl, oldUrl), mainFrame);
            return;
        }
        // Records popup navigation if this name is delivered under the request tag.
        if ("onBeforePopup".equals(method)) {
            String popupUrl = firstNonBlank(
                    tryGetRequestUrl(args, 2),
                    arg(args, 2),
                    arg(args, 3),
                    arg(args, 4)
            );
            debugState.onNavigationEvent("onBeforePopup", popupUrl, true);
            debugState.onPopup(popupUrl);
        }
    }

    /**
     * onBeforeDownload gets browser, item, suggested name and callback at indexes 0 to 3.
     * onDownloadUpdated gets browser, item and callback at 0 to 2. The URL is read from the item
     * at index 1 in both.
     */
    private void handleDownloadEvents(String methodName, Object[] args) {
        String method = methodName == null ? "" : methodName;
        if ("onBeforeDownload".equals(method)) {
            Object browser = argObject(args, 0);
            String url = tryGetDownloadUrl(args, 1);
            String suggested = arg(args, 2);
            debugState.onDownload(url, suggested);
            // A download the user cancelled within the last 60 s is not continued, so it is not
            // restarted.
            if (isRecentlyUserCancelled(url, null)) {
                log.info("[JCEF_RUNTIME][DOWNLOAD] suppress restart after user cancel url={} suggested={}",
                        StringUtils.defaultString(url),
                        StringUtils.defaultString(suggested));
                return;
            }
            continueDownload(args != null && args.length >= 4 ? args[3] : null, url, suggested);
            return;
        }
        if ("onDownloadUpdated".equals(method)) {
            Object browser = argObject(args, 0);
            String url = tryGetDownloadUrl(args, 1);
            String state = arg(args, 1);
            Object downloadItem = argObject(args, 1);
            Object callback = argObject(args, 2);
            Path currentPath = resolveCompletedDownloadPath(url, downloadItem);
            // The cancel check runs first so a cancelled download never reopens its popup.
            // Completion then beats the canceled state, and a missing callback beats plain
            // progress.
            if (isRecentlyUserCancelled(url, currentPath)) {
                closeDownloadProgress(url, currentPath);
                return;
            }
            // Completion shows 100%, closes the popup at once and posts the one-time notification.
            if (isDownloadComplete(downloadItem, state)) {
                debugState.appendGeneric("downloadComplete url=" + url + " path=" + currentPath);
                showOrUpdateDownloadProgress(url, currentPath, 100, browser, callback);
                closeDownloadProgress(url, currentPath);
                showDownloadCompleteNotification(currentPath, url);
            } else if (isDownloadCanceled(downloadItem, state)) {
                closeDownloadProgress(url, currentPath);
            } else if (callback == null) {
                log.warn("[JCEF_RUNTIME][DOWNLOAD] skip progress dialog because cancel callback is missing url={} path={}",
                        StringUtils.defaultString(url), currentPath);
            } else {
                showOrUpdateDownloadProgress(url, currentPath, extractDownloadPercent(downloadItem), browser, callback);
            }
        }
    }

    /**
     * Calls Continue(path, false), which per JCEF starts the download to that path without a save
     * dialog. The target is remembered for non-blank URLs. Returns the path, or null when the
     * callback is missing or the call fails.
     */
    private Path continueDownload(Object callback, String url, String suggestedName) {
        if (callback == null) {
            log.warn("[JCEF_RUNTIME][DOWNLOAD] missing beforeDownload callback url={} suggested={}",
                    StringUtils.defaultString(url),
                    StringUtils.defaultString(suggestedName));
            return null;
        }

        Path target = resolveDownloadTarget(url, suggestedName);

        try {
            Method continueMethod = callback.getClass().getMethod("Continue", String.class, boolean.class);
            continueMethod.setAccessible(true);
            continueMethod.invoke(callback, target.toString(), Boolean.FALSE);
            if (StringUtils.isNotBlank(url)) {
                DOWNLOAD_TARGET_BY_URL.put(url, target);
            }
            log.info("[JCEF_RUNTIME][DOWNLOAD] continue target={} url={} suggested={}", target,
                    StringUtils.defaultString(url), StringUtils.defaultString(suggestedName));
            return target;
        } catch (Throwable ex) {
            log.warn("[JCEF_RUNTIME][DOWNLOAD] continue failed target={} url={} suggested={} error={}",
                    target, StringUtils.defaultString(url), StringUtils.defaultString(suggestedName), ex.toString());
            return null;
        }
    }

    /**
     * The name is picked from the suggestion, then the URL's last segment, then
     * "believe-download.bin", and cleaned. On a collision, epoch milliseconds go before the last
     * extension: "report.pdf" becomes "report-<millis>.pdf". A dot at index 0 or at the end counts
     * as no extension, so ".bashrc" becomes ".bashrc-<millis>".
     */
    private Path resolveDownloadTarget(String url, String suggestedName) {
        Path dir = resolveDownloadsDir();
        String filename = sanitizeDownloadFilename(firstNonBlank(suggestedName, filenameFromUrl(url), "believe-download.bin"));
        Path target = dir.resolve(filename);
        if (!Files.exists(target)) {
            return target;
        }

        String base = filename;
        String ext = "";
        int dot = filename.lastIndexOf('.');
        if (dot > 0 && dot < filename.length() - 1) {
            base = filename.substring(0, dot);
            ext = filename.substring(dot);
        }
        return dir.resolve(base + "-" + System.currentTimeMillis() + ext);
    }

    /**
     * Creates <user.home>/Downloads when missing. Any failure falls back to java.io.tmpdir, and a
     * blank property falls back to the working directory. The fallback is returned even if
     * creating it failed.
     */
    private Path resolveDownloadsDir() {
        Path home = Paths.get(StringUtils.defaultIfBlank(System.getProperty("user.home"), "."));
        Path downloads = home.resolve("Downloads");
        try {
            Files.createDirectories(downloads);
            return downloads;
        } catch (Throwable ex) {
            Path fallback = Paths.get(StringUtils.defaultIfBlank(System.getProperty("java.io.tmpdir"), "."));
            try {
                Files.createDirectories(fallback);
            } catch (Throwable ignored) {
                // best effort
            }
            return fallback;
        }
    }

    private String filenameFromUrl(String rawUrl) {
        try {
            URI uri = new URI(StringUtils.defaultString(rawUrl));
            String path = StringUtils.defaultString(uri.getPath());
            int slash = path.lastIndexOf('/');
            String name = slash >= 0 ? path.substring(slash + 1) : path;
            return URLDecoder.decode(name, StandardCharsets.UTF_8);
        } catch (Throwable ex) {
            return "";
        }
    }

    /**
     * Backslash, slash, colon, star, question mark, quote, angle brackets, pipe and control
     * characters become '_'. "a/b:c.txt" becomes "a_b_c.txt" and "../x" becomes ".._x". A bare "."
     * or ".." becomes the default, and names are cut to 180 characters.
     */
    private String sanitizeDownloadFilename(String rawName) {
        String name = StringUtils.defaultIfBlank(rawName, "believe-download.bin").trim();
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        name = StringUtils.defaultIfBlank(name, "believe-download.bin");
        if (".".equals(name) || "..".equals(name)) {
            return "believe-download.bin";
        }
        return name.length() > 180 ? name.substring(0, 180) : name;
    }

    /**
     * Prefers the item's isComplete result. Without a Boolean from it, the state text is searched
     * for "complete", ignoring case.
     */
    private boolean isDownloadComplete(Object downloadItem, String stateText) {
        if (downloadItem != null) {
            Boolean complete = invokeBooleanMethod(downloadItem, "isComplete");
            if (complete != null) {
                return complete.booleanValue();
            }
        }
        return StringUtils.containsIgnoreCase(stateText, "complete");
    }

    /**
     * Same rule as isDownloadComplete, using isCanceled and the text "cancel".
     */
    private boolean isDownloadCanceled(Object downloadItem, String stateText) {
        if (downloadItem != null) {
            Boolean canceled = invokeBooleanMethod(downloadItem, "isCanceled");
            if (canceled != null) {
                return canceled.booleanValue();
            }
        }
        return StringUtils.containsIgnoreCase(stateText, "cancel");
    }

    /**
     * A reported percent outside 0..100, such as -1 for unknown, gives -1 at once, without trying
     * bytes. With no percent method, bytes are used: 512 of 2048 gives round(25.0) = 25. A zero or
     * unknown total gives -1, which the popup shows as indeterminate.
     */
    private int extractDownloadPercent(Object downloadItem) {
        Number percent = invokeNumberMethod(downloadItem, "getPercentComplete");
        if (percent != null) {
            int value = percent.intValue();
            return value >= 0 && value <= 100 ? value : -1;
        }
        Number received = invokeNumberMethod(downloadItem, "getReceivedBytes");
        Number total = invokeNumberMethod(downloadItem, "getTotalBytes");
        if (received != null && total != null && total.longValue() > 0L) {
            long pct = Math.round((received.doubleValue() * 100.0) / total.doubleValue());
            return (int) Math.max(0L, Math.min(100L, pct));
        }
        return -1;
    }

    /**
     * Used both during and after a download. It tries the item's full path, then the target
     * remembered by URL, then the Downloads directory itself.
     */
    private Path resolveCompletedDownloadPath(String url, Object downloadItem) {
        String fullPath = invokeStringMethod(downloadItem, "getFullPath");
        if (StringUtils.isNotBlank(fullPath)) {
            return Paths.get(fullPath);
        }
        if (StringUtils.isNotBlank(url)) {
            Path tracked = DOWNLOAD_TARGET_BY_URL.get(url);
            if (tracked != null) {
                return tracked;
            }
        }
        return resolveDownloadsDir();
    }

    /**
     * Overload without a cancel callback; an existing popup keeps whatever cancel handler it
     * already had.
     */
    private void showOrUpdateDownloadProgress(String url, Path path, int percent, Object browser) {
        showOrUpdateDownloadProgress(url, path, percent, browser, null);
    }

    /**
     * One popup per download key. Each update refreshes the anchor and rebinds cancel to the
     * latest callback. Cancel first stamps the suppression keys, then cancels, then removes the
     * popup only if the map still holds this same popup.
     */
    private void showOrUpdateDownloadProgress(String url, Path path, int percent, Object browser, Object cancelCallback) {
        String key = downloadKey(url, path);
        DownloadProgressAnchor anchor = resolveDownloadProgressAnchor(browser);
        DownloadProgressPopup popup = DOWNLOAD_PROGRESS_BY_KEY.computeIfAbsent(key,
                ignored -> new DownloadProgressPopup(anchor));
        popup.setAnchor(anchor);
        if (cancelCallback != null) {
            popup.setCancelHandler(() -> {
                markDownloadUserCancelled(url, path, key);
                cancelDownload(cancelCallback, key);
                DOWNLOAD_PROGRESS_BY_KEY.remove(key, popup);
            });
        }
        popup.update(percent);
    }

    /**
     * Removal comes before close, so a later update for the same key starts a fresh popup.
     */
    private void closeDownloadProgress(String url, Path path) {
        DownloadProgressPopup popup = DOWNLOAD_PROGRESS_BY_KEY.remove(downloadKey(url, path));
        if (popup != null) {
            popup.close();
        }
    }

    /**
     * Calls the callback's no-argument cancel by reflection and logs the outcome; a missing
     * callback is logged and does nothing.
     */
    private static void cancelDownload(Object callback, String key) {
        if (callback == null) {
            log.warn("[JCEF_RUNTIME][DOWNLOAD] cancel requested but callback missing key={}", key);
            return;
        }
        try {
            Method cancelMethod = callback.getClass().getMethod("cancel");
            cancelMethod.setAccessible(true);
            cancelMethod.invoke(callback);
            log.info("[JCEF_RUNTIME][DOWNLOAD] cancel requested key={}", key);
        } catch (Throwable ex) {
            log.warn("[JCEF_RUNTIME][DOWNLOAD] cancel failed key={} error={}", key, ex.toString());
        }
    }

    /**
     * Stamps up to three keys with the same time, because later events may carry the URL, only a
     * path, or neither. When url is blank and path is null, every key collapses to "download".
     */
    private void markDownloadUserCancelled(String url, Path path, String key) {
        long now = System.currentTimeMillis();
        putCancelGuard(key, now);
        putCancelGuard(downloadKey(url, null), now);
        putCancelGuard(downloadKey("", path), now);
    }

    private void putCancelGuard(String key, long timestamp) {
        if (StringUtils.isNotBlank(key)) {
            DOWNLOAD_CANCELLED_BY_KEY.put(key, Long.valueOf(timestamp));
        }
    }

    /**
     * Checks the same three key shapes that markDownloadUserCancelled writes.
     */
    private boolean isRecentlyUserCancelled(String url, Path path) {
        long now = System.currentTimeMillis();
        return isRecentCancelKey(downloadKey(url, path), now)
                || isRecentCancelKey(downloadKey(url, null), now)
                || isRecentCancelKey(downloadKey("", path), now);
    }

    /**
     * An entry older than 60 s is removed with a value-matched remove, so a newer cancel stamped
     * meanwhile under the same key is kept.
     */
    private boolean isRecentCancelKey(String key, long now) {
        if (StringUtils.isBlank(key)) {
            return false;
        }
        Long timestamp = DOWNLOAD_CANCELLED_BY_KEY.get(key);
        if (timestamp == null) {
            return false;
        }
        if (now - timestamp.longValue() <= DOWNLOAD_CANCEL_SUPPRESS_MS) {
            return true;
        }
        DOWNLOAD_CANCELLED_BY_KEY.remove(key, timestamp);
        return false;
    }

    private String downloadKey(String url, Path path) {
        return firstNonBlank(url, path == null ? "" : path.toAbsolutePath().toString(), "download");
    }

    /**
     * Anchors the popup to the browser's on-screen bounds and window when its component is showing
     * with a non-zero size. Otherwise, or if getLocationOnScreen fails, the anchor is empty and
     * the popup uses JavaFX placement.
     */
    private DownloadProgressAnchor resolveDownloadProgressAnchor(Object browser) {
        java.awt.Component component = resolveBrowserComponent(browser);
        if (component != null && component.isShowing() && component.getWidth() > 0 && component.getHeight() > 0) {
            try {
                java.awt.Point point = component.getLocationOnScreen();
                Rectangle2D bounds = new Rectangle2D(point.getX(), point.getY(), component.getWidth(), component.getHeight());
                java.awt.Window awtOwner = SwingUtilities.getWindowAncestor(component);
                return new DownloadProgressAnchor(bounds, awtOwner);
            } catch (Throwable ex) {
                log.debug("[JCEF_RUNTIME][DOWNLOAD] browser bounds unavailable {}", ex.toString());
            }
        }
        return new DownloadProgressAnchor(null, null);
    }

    /**
     * The browser may itself be an AWT component or expose one through getUIComponent.
     */
    private java.awt.Component resolveBrowserComponent(Object browser) {
        if (browser instanceof java.awt.Component) {
            return (java.awt.Component) browser;
        }
        Object uiComponent = invokeObjectMethod(browser, "getUIComponent");
        return uiComponent instanceof java.awt.Component ? (java.awt.Component) uiComponent : null;
    }

    /**
     * The guard key is the absolute path, else the URL, else "unknown-download". putIfAbsent lets
     * only the first completion for a key notify. Clicking the notification opens the containing
     * folder.
     */
    private void showDownloadCompleteNotification(Path downloadedPath, String url) {
        Path folder = resolveDownloadFolder(downloadedPath);
        String guardKey = StringUtils.defaultIfBlank(
                downloadedPath == null ? "" : downloadedPath.toAbsolutePath().toString(),
                StringUtils.defaultIfBlank(url, "unknown-download"));
        if (DOWNLOAD_COMPLETE_NOTIFY_GUARD.putIfAbsent(guardKey, System.currentTimeMillis()) != null) {
            return;
        }
        String title = i18n("jcef.download.complete.title", "Notice");
        String message = i18n("jcef.download.complete.message", "Download complete. Click to open the download folder.");
        PromptBox.showNotification(title, message, true, 360, 120, () -> openDownloadFolder(folder));
        log.info("[JCEF_RUNTIME][DOWNLOAD] complete notification folder={} path={} url={}",
                folder, downloadedPath, StringUtils.defaultString(url));
    }

    /**
     * A directory is used as is; a file gives its parent; anything else gives the Downloads
     * directory.
     */
    private Path resolveDownloadFolder(Path downloadedPath) {
        if (downloadedPath != null) {
            if (Files.isDirectory(downloadedPath)) {
                return downloadedPath;
            }
            Path parent = downloadedPath.getParent();
            if (parent != null) {
                return parent;
            }
        }
        return resolveDownloadsDir();
    }

    /**
     * Desktop.open runs on a daemon thread, so the notification's caller does not wait on it and
     * the thread does not keep the JVM alive.
     */
    private void openDownloadFolder(Path folder) {
        Path target = folder == null ? resolveDownloadsDir() : folder;
        Thread opener = new Thread(() -> {
            try {
                if (Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(target.toFile());
                } else {
                    log.warn("[JCEF_RUNTIME][DOWNLOAD] desktop open unsupported folder={}", target);
                }
            } catch (Throwable ex) {
                log.warn("[JCEF_RUNTIME][DOWNLOAD] open folder failed folder={} error={}", target, ex.toString());
            }
        }, "jcef-download-folder-opener");
        opener.setDaemon(true);
        opener.start();
    }

    /**
     * Progress window with two back ends: a Swing dialog when the anchor has an AWT owner, else a
     * JavaFX stage. Each back end's widgets are only touched through invokeLater or runLater on
     * its own UI thread. The anchor and cancel handler are set from the event thread.
     */
    private static final class DownloadProgressPopup {
        private Stage stage;
        private ProgressBar progressBar;
        private Label percentLabel;
        private DownloadProgressAnchor anchor;
        private javax.swing.JDialog swingDialog;
        private SwingDownloadProgressBar swingProgressBar;
        private javax.swing.JLabel swingPercentLabel;
        private Runnable cancelHandler;
        private boolean fxPositioned;

        DownloadProgressPopup(DownloadProgressAnchor anchor) {
            this.anchor = anchor;
        }

        /**
         * Empty anchors are ignored, so a position learned once is not lost when a later event
         * cannot measure the browser.
         */
        void setAnchor(DownloadProgressAnchor anchor) {
            if (anchor != null && (anchor.bounds() != null || anchor.awtOwner() != null)) {
                this.anchor = anchor;
            }
        }

        void setCancelHandler(Runnable cancelHandler) {
            if (cancelHandler != null) {
                this.cancelHandler = cancelHandler;
            }
        }

        /**
         * The back end is chosen on every update from the current anchor. A negative percent means
         * indeterminate.
         */
        void update(int percent) {
            if (anchor != null && anchor.awtOwner() != null) {
                SwingUtilities.invokeLater(() -> updateSwing(percent));
                return;
            }
            Platform.runLater(() -> updateFx(percent));
        }

        /**
         * Both back ends are closed because the anchor may have changed between updates, and
         * either window may be open.
         */
        void close() {
            SwingUtilities.invokeLater(() -> {
                if (swingDialog != null) {
                    swingDialog.dispose();
                    swingDialog = null;
                    swingProgressBar = null;
                    swingPercentLabel = null;
                }
            });
            Platform.runLater(() -> {
                if (stage != null) {
                    stage.close();
                    stage = null;
                    progressBar = null;
                    percentLabel = null;
                    fxPositioned = false;
                }
            });
        }

        /**
         * A negative percent paints an empty bar with a blank label. Other values are clamped to
         * 0..100, so 140 shows "100%".
         */
        private void updateSwing(int percent) {
            ensureSwingShown();
            if (swingProgressBar == null || swingPercentLabel == null) {
                return;
            }
            if (percent < 0) {
                swingProgressBar.setProgressPercent(-1);
                swingPercentLabel.setText("");
            } else {
                int progress = Math.max(0, Math.min(100, percent));
                swingProgressBar.setProgressPercent(progress);
                swingPercentLabel.setText(progress + "%");
            }
        }

        /**
         * Builds the dialog again when none exists or the old one was hidden. The window close
         * button is routed to requestCancel, and DO_NOTHING_ON_CLOSE keeps the default close from
         * running first.
         */
        private void ensureSwingShown() {
            if (swingDialog != null && swingDialog.isShowing()) {
                return;
            }
            java.awt.Window owner = anchor == null ? null : anchor.awtOwner();
            swingDialog = new javax.swing.JDialog(owner, i18n("jcef.dialog.title", "Notice"), java.awt.Dialog.ModalityType.MODELESS);
            swingDialog.setAlwaysOnTop(true);
            swingDialog.setResizable(false);
            swingDialog.setDefaultCloseOperation(javax.swing.JDialog.DO_NOTHING_ON_CLOSE);
            swingDialog.addWindowListener(new java.awt.event.WindowAdapter() {
                @Override
                public void windowClosing(java.awt.event.WindowEvent event) {
                    requestCancel();
                }
            });
            applySwingDialogIcon(swingDialog);

            javax.swing.JLabel messageLabel = new javax.swing.JLabel(
                    i18n("jcef.download.progress.message", "Downloading, please wait..."));
            messageLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            messageLabel.setFont(messageLabel.getFont().deriveFont(java.awt.Font.BOLD, 13f));
            messageLabel.setAlignmentX(java.awt.Component.CENTER_ALIGNMENT);

            swingProgressBar = new SwingDownloadProgressBar();
            swingProgressBar.setPreferredSize(SwingDownloadProgressBar.SIZE);
            swingProgressBar.setMinimumSize(SwingDownloadProgressBar.SIZE);
            swingProgressBar.setMaximumSize(SwingDownloadProgressBar.SIZE);
            swingProgressBar.setAlignmentX(java.awt.Component.CENTER_ALIGNMENT);
            swingPercentLabel = new javax.swing.JLabel("");
            swingPercentLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
            swingPercentLabel.setFont(swingPercentLabel.getFont().deriveFont(java.awt.Font.BOLD, 14f));
            swingPercentLabel.setAlignmentX(java.awt.Component.CENTER_ALIGNMENT);

            javax.swing.JPanel panel = new javax.swing.JPanel();
            panel.setLayout(new javax.swing.BoxLayout(panel, javax.swing.BoxLayout.Y_AXIS));
            panel.setPreferredSize(new java.awt.Dimension(360, 94));
            panel.setBorder(javax.swing.BorderFactory.createEmptyBorder(14, 30, 10, 30));
            panel.setBackground(new java.awt.Color(0xF8F8F8));
            panel.add(messageLabel);
            panel.add(javax.swing.Box.createVerticalStrut(8));
            panel.add(swingProgressBar);
            panel.add(javax.swing.Box.createVerticalStrut(6));
            panel.add(swingPercentLabel);
            swingDialog.setContentPane(panel);

            // Packing first gives the dialog its real size, which positionSwingDialog needs for
            // centering.
            swingDialog.pack();
            positionSwingDialog();
            swingDialog.setVisible(true);
            swingDialog.toFront();
        }

        /**
         * Uses the small icon and falls back to the larger one; no icon is set when neither
         * resource exists.
         */
        private void applySwingDialogIcon(javax.swing.JDialog dialog) {
            java.net.URL iconUrl = JcefClientHandlerRegistrar.class.getResource("/images/Icon-Small.png");
            if (iconUrl == null) {
                iconUrl = JcefClientHandlerRegistrar.class.getResource("/images/believe-87x87.png");
            }
            if (iconUrl != null) {
                dialog.setIconImage(Toolkit.getDefaultToolkit().getImage(iconUrl));
            }
        }

        /**
         * Centers the dialog over the browser bounds without going left of or above them. Bounds
         * (100, 50, 800x600) and a 360x130 dialog give x = 100 + 220 = 320 and y = 50 + 235 = 285.
         * No bounds leaves the default location.
         */
        private void positionSwingDialog() {
            if (swingDialog == null || anchor == null || anchor.bounds() == null) {
                return;
            }
            Rectangle2D bounds = anchor.bounds();
            int width = Math.max(1, swingDialog.getWidth());
            int height = Math.max(1, swingDialog.getHeight());
            int x = (int) Math.round(bounds.getMinX() + Math.max(0, (bounds.getWidth() - width) / 2));
            int y = (int) Math.round(bounds.getMinY() + Math.max(0, (bounds.getHeight() - height) / 2));
            swingDialog.setLocation(x, y);
        }

        /**
         * A negative percent sets JavaFX's indeterminate progress value of -1. Otherwise
         * percent/100 is clamped to 0..1, so 250 shows a full bar and "100%".
         */
        private void updateFx(int percent) {
            ensureShown();
            if (progressBar == null || percentLabel == null) {
                return;
            }
            if (percent < 0) {
                progressBar.setProgress(-1d);
                percentLabel.setText("");
            } else {
                double progress = Math.max(0d, Math.min(1d, percent / 100d));
                progressBar.setProgress(progress);
                percentLabel.setText(Math.round(progress * 100d) + "%");
            }
        }

        /**
         * Builds the stage again when none exists or the old one was closed. The session stage
         * becomes the owner only when there are no browser bounds and the owner is showing. A
         * close request is consumed and turned into a cancel.
         */
        private void ensureShown() {
            if (stage != null && stage.isShowing()) {
                return;
            }
            stage = new Stage();
            stage.initStyle(StageStyle.DECORATED);
            stage.setTitle(i18n("jcef.dialog.title", "Notice"));
            stage.setOnCloseRequest(event -> {
                event.consume();
                requestCancel();
            });
            applyStageIcon(stage);
            stage.setAlwaysOnTop(true);
            stage.setResizable(false);
            javafx.stage.Window owner = resolveOwner();
            if ((anchor == null || anchor.bounds() == null) && owner != null && owner.isShowing()) {
                stage.initOwner(owner);
            }

            Label messageLabel = new Label(i18n("jcef.download.progress.message", "Downloading, please wait..."));
            messageLabel.setStyle("-fx-text-fill: #333333; -fx-font-size: 13px; -fx-font-weight: 600;");
            progressBar = new ProgressBar(-1d);
            progressBar.setPrefWidth(300);
            progressBar.setMinHeight(18);
            progressBar.setStyle("-fx-accent: #0AA6C8;");
            percentLabel = new Label("");
            percentLabel.setStyle("-fx-text-fill: #555555; -fx-font-size: 13px; -fx-font-weight: 600;");

            VBox root = new VBox(10, messageLabel, progressBar, percentLabel);
            root.setAlignment(Pos.CENTER);
            root.setPadding(new Insets(18, 20, 16, 20));
            root.setStyle("-fx-background-color: #F8F8F8;");
            Scene scene = new Scene(root, 360, 120);
            stage.setScene(scene);
            // The stage is sized before positioning. fxPositioned is set afterwards, so
            // positionStage runs once per stage until close resets the flag.
            stage.sizeToScene();
            positionStage(owner);
            fxPositioned = true;
            stage.show();
            stage.toFront();
        }

        /**
         * Reads the handler once, runs it, then closes both back ends. The handler itself removes
         * the popup from the shared map.
         */
        private void requestCancel() {
            Runnable handler = cancelHandler;
            if (handler != null) {
                handler.run();
            }
            close();
        }

        private void applyStageIcon(Stage targetStage) {
            java.net.URL iconUrl = JcefClientHandlerRegistrar.class.getResource("/images/Icon-Small.png");
            if (iconUrl == null) {
                iconUrl = JcefClientHandlerRegistrar.class.getResource("/images/believe-87x87.png");
            }
            if (iconUrl != null) {
                targetStage.getIcons().add(new javafx.scene.image.Image(iconUrl.toExternalForm()));
            }
        }

        /**
         * Any error reaching the session manager gives no owner.
         */
        private javafx.stage.Window resolveOwner() {
            try {
                return BelieveManager.getSessionManager().getStageGlobal();
            } catch (Throwable ignored) {
                return null;
            }
        }

        /**
         * Tries the browser bounds first, then the showing owner window, then the primary screen,
         * centering each time without going above or left. Before the first show the stage size
         * may be unknown, and a NaN or zero fails the > 0 test, so 350x150 is assumed.
         */
        private void positionStage(javafx.stage.Window owner) {
            if (stage == null || fxPositioned) {
                return;
            }
            Rectangle2D browserBounds = anchor == null ? null : anchor.bounds();
            if (browserBounds != null && browserBounds.getWidth() > 0 && browserBounds.getHeight() > 0) {
                double width = stage.getWidth() > 0 ? stage.getWidth() : 350;
                double height = stage.getHeight() > 0 ? stage.getHeight() : 150;
                stage.setX(browserBounds.getMinX() + Math.max(0, (browserBounds.getWidth() - width) / 2));
                stage.setY(browserBounds.getMinY() + Math.max(0, (browserBounds.getHeight() - height) / 2));
                return;
            }
            if (owner != null && owner.isShowing()) {
                stage.setX(owner.getX() + Math.max(0, (owner.getWidth() - stage.getWidth()) / 2));
                stage.setY(owner.getY() + Math.max(0, (owner.getHeight() - stage.getHeight()) / 2));
                return;
            }
            Rectangle2D bounds = Screen.getPrimary().getVisualBounds();
            stage.setX(bounds.getMinX() + Math.max(0, (bounds.getWidth() - stage.getWidth()) / 2));
            stage.setY(bounds.getMinY() + Math.max(0, (bounds.getHeight() - stage.getHeight()) / 2));
        }

        /**
         * Fixed 300x18 custom-painted bar. Its preferred, minimum and maximum sizes all return the
         * same size, so BoxLayout never stretches it.
         */
        private static final class SwingDownloadProgressBar extends javax.swing.JPanel {
            private static final java.awt.Dimension SIZE = new java.awt.Dimension(300, 18);
            private int progressPercent = -1;

            SwingDownloadProgressBar() {
                setOpaque(false);
            }

            void setProgressPercent(int progressPercent) {
                this.progressPercent = progressPercent;
                repaint();
            }

            @Override
            public java.awt.Dimension getPreferredSize() {
                return SIZE;
            }

            @Override
            public java.awt.Dimension getMinimumSize() {
                return SIZE;
            }

            @Override
            public java.awt.Dimension getMaximumSize() {
                return SIZE;
            }

            @Override
            protected void paintComponent(java.awt.Graphics graphics) {
                super.paintComponent(graphics);
                java.awt.Graphics2D g = (java.awt.Graphics2D) graphics.create();
                try {
                    g.setRenderingHint(
                            java.awt.RenderingHints.KEY_ANTIALIASING,
                            java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
                    int x = 0;
                    int y = 3;
                    int w = Math.max(1, getWidth());
                    int h = 12;
                    int arc = 6;
                    g.setColor(new java.awt.Color(0xF2F2F2));
                    g.fillRoundRect(x, y, w, h, arc, arc);
                    g.setColor(new java.awt.Color(0xBFC2C6));
                    g.drawRoundRect(x, y, w - 1, h - 1, arc, arc);

                    // Negative progress paints as empty. The fill sits 3 px inside the frame on
                    // each side: 40% of width 300 gives round(294 x 0.4) = round(117.6) = 118 px.
                    int percent = progressPercent < 0 ? 0 : Math.max(0, Math.min(100, progressPercent));
                    int fillWidth = (int) Math.round((w - 6) * (percent / 100.0));
                    if (fillWidth > 0) {
                        g.setColor(new java.awt.Color(0x11AFC6));
                        g.fillRoundRect(x + 3, y + 3, fillWidth, h - 5, arc, arc);
                    }
                } finally {
                    // The Graphics copy is disposed in finally so the rendering hint never reaches
                    // the shared Graphics.
                    g.dispose();
                }
            }
        }
    }

    /**
     * Screen bounds of the browser and its window; either part may be null.
     */
    private record DownloadProgressAnchor(Rectangle2D bounds, java.awt.Window awtOwner) {
    }

    /**
     * Calls a public no-argument method and returns its result only if it is a Boolean. A null
     * target, blank name, failure or other type gives null.
     */
    private static Boolean invokeBooleanMethod(Object target, String methodName) {
        if (target == null || StringUtils.isBlank(methodName)) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            Object value = method.invoke(target);
            return value instanceof Boolean ? (Boolean) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Same reflective call; a null result or any failure gives "".
     */
    private static String invokeStringMethod(Object target, String methodName) {
        if (target == null || StringUtils.isBlank(methodName)) {
            return "";
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            Object value = method.invoke(target);
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Same reflective call; returns only Number results, else null.
     */
    private static Number invokeNumberMethod(Object target, String methodName) {
        if (target == null || StringUtils.isBlank(methodName)) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            Object value = method.invoke(target);
            return value instanceof Number ? (Number) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Same reflective call; returns the raw result, or null on any failure.
     */
    private static Object invokeObjectMethod(Object target, String methodName) {
        if (target == null || StringUtils.isBlank(methodName)) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A blank translation or any error reaching the i18n utility gives the fallback text.
     */
    private static String i18n(String key, String fallback) {
        try {
            return StringUtils.defaultIfBlank(BelieveManager.getI18nUtil().get(key), fallback);
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Reads getURL from the argument at idx; a missing argument or any failure gives "".
     */
    private static String tryGetFrameUrl(Object[] args, int idx) {
        if (args == null || idx < 0 || idx >= args.length || args[idx] == null) {
            return "";
        }
        try {
            Method getUrl = args[idx].getClass().getMethod("getURL");
            getUrl.setAccessible(true);
            Object value = getUrl.invoke(args[idx]);
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String tryGetRequestUrl(Object[] args, int idx) {
        if (args == null || idx < 0 || idx >= args.length || args[idx] == null) {
            return "";
        }
        try {
            Method getUrl = args[idx].getClass().getMethod("getURL");
            getUrl.setAccessible(true);
            Object value = getUrl.invoke(args[idx]);
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Two URL normalizations run first, and either may call setURL on the request. Then the
     * User-Agent is rewritten only when it changes, and Accept-Language is always set. Protected
     * image URLs also get image Accept and no-cache headers. An exception stops any remaining
     * header writes and is logged only for those image URLs.
     */
    private void patchRequestUserAgent(Object[] args, int requestIdx, String url) {
        if (args == null || requestIdx < 0 || requestIdx >= args.length || args[requestIdx] == null) {
            return;
        }
        Object request = args[requestIdx];
        String effectiveUrl = normalizeEduTrainingQueryUrl(args, requestIdx, url);
        effectiveUrl = normalizeEduTrainingApiUrl(request, effectiveUrl);
        String suffix = buildCivetUserAgentSuffix();
        try {
            Method getHeaderByName = request.getClass().getMethod("getHeaderByName", String.class);
            Method setHeaderByName = request.getClass().getMethod("setHeaderByName", String.class, String.class, boolean.class);
            getHeaderByName.setAccessible(true);
            setHeaderByName.setAccessible(true);

            Object rawUaObj = getHeaderByName.invoke(request, "User-Agent");
            String rawUa = rawUaObj == null ? "" : String.valueOf(rawUaObj);
            String mergedUa = buildParityUserAgent(rawUa, effectiveUrl, suffix);
            if (StringUtils.isNotBlank(mergedUa) && !StringUtils.equals(rawUa, mergedUa)) {
                // The final true argument asks the request to overwrite an existing header of that
                // name.
                setHeaderByName.invoke(request, "User-Agent", mergedUa, Boolean.TRUE);
                debugState.appendGeneric("uaPatched url=" + StringUtils.defaultString(effectiveUrl));
            }
            String acceptLanguage = buildAcceptLanguage();
            if (StringUtils.isNotBlank(acceptLanguage)) {
                setHeaderByName.invoke(request, "Accept-Language", acceptLanguage, Boolean.TRUE);
            }
            if (isProtectedZentariaMediaUrl(effectiveUrl)) {
                setHeaderByName.invoke(request, "Accept",
                        "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8", Boolean.TRUE);
                setHeaderByName.invoke(request, "Cache-Control", "no-cache", Boolean.TRUE);
                setHeaderByName.invoke(request, "Pragma", "no-cache", Boolean.TRUE);
                debugState.appendGeneric("mediaAuthHeadersPatched url=" + StringUtils.defaultString(effectiveUrl));
                logMediaRequestHeadersIfNeeded(request, effectiveUrl);
            }
            // Debug line showing whether the final User-Agent contains "civet" and "android" or
            // "ios", ignoring case. Any agent carrying the suffix matches both, since the suffix
            // holds both tokens.
            boolean civetMatch = StringUtils.containsIgnoreCase(mergedUa, "civet");
            boolean mobileTokenMatch = StringUtils.containsIgnoreCase(mergedUa, "android")
                    || StringUtils.containsIgnoreCase(mergedUa, "ios");
            log.debug("[JCEF_UA] url={} ua={} regex=/civet/i && /(Android|iOS)/i civetMatch={} mobileTokenMatch={} acceptLanguage={}",
                    StringUtils.defaultString(effectiveUrl),
                    StringUtils.abbreviate(mergedUa, 220),
                    civetMatch,
                    mobileTokenMatch,
                    StringUtils.defaultIfBlank(acceptLanguage, "n/a"));
        } catch (Throwable ex) {
            if (isProtectedZentariaMediaUrl(effectiveUrl)) {
                logMediaDiagLine("[JCEF_MEDIA_DIAG] phase=patchException err=" + StringUtils.defaultString(ex.toString())
                        + " url=" + StringUtils.defaultString(effectiveUrl));
            }
        }
    }

    /**
     * For other hosts the original agent is kept, or "Mozilla/5.0" if blank, and the suffix is
     * appended once; the contains check stops it doubling on a request already patched. Matching
     * hosts get a full replacement base from a system property or the built-in default, with a
     * separate property for protected image URLs.
     */
    private String buildParityUserAgent(String rawUa, String url, String suffix) {
        String normalizedSuffix = StringUtils.defaultString(suffix);
        String current = StringUtils.defaultIfBlank(rawUa, "Mozilla/5.0");
        if (!isZentariaHost(url)) {
            if (!StringUtils.isBlank(normalizedSuffix) && !current.contains(normalizedSuffix)) {
                return current + normalizedSuffix;
            }
            return current;
        }
        String webViewBase = isProtectedZentariaMediaUrl(url)
                ? System.getProperty("believe.jcef.media.useragent",
                "Mozilla/5.0 (iPhone; CPU iPhone OS 17_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148")
                : System.getProperty("believe.jcef.base.useragent",
                "Mozilla/5.0 (Macintosh; PPC Mac OS X) AppleWebKit/620.1 (KHTML, like Gecko) JavaFX/21 Version/18.4 Safari/620.1");
        if (StringUtils.isBlank(normalizedSuffix)) {
            return webViewBase;
        }
        return webViewBase + normalizedSuffix;
    }

    /**
     * A case-insensitive substring test over the whole URL, so a match in the path or query also
     * counts.
     */
    private boolean isZentariaHost(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.contains("corp.example") || lower.contains("ecorp.example");
    }

    private boolean isProtectedZentariaMediaUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        if (!lower.contains("media.corp.example")) {
            return false;
        }
        return lower.endsWith(".png")
                || lower.endsWith(".jpg")
                || lower.endsWith(".jpeg")
                || lower.endsWith(".gif")
                || lower.endsWith(".webp")
                || lower.contains(".png?")
                || lower.contains(".jpg?")
                || lower.contains(".jpeg?")
                || lower.contains(".gif?")
                || lower.contains(".webp?");
    }

    /**
     * Reads the headers back after patching, so the line shows what will be sent. Cookies are
     * reduced to names, and lines are debounced per "request" and URL.
     */
    private void logMediaRequestHeadersIfNeeded(Object request, String url) {
        if (!shouldLogMediaDiag("request", url)) {
            return;
        }
        logMediaDiagLine("[JCEF_MEDIA_DIAG] phase=onBeforeResourceLoad"
                + " method=" + headerValue(request, "Method")
                + " ua=" + abbreviateHeader(headerValue(request, "User-Agent"), 260)
                + " accept=" + abbreviateHeader(headerValue(request, "Accept"), 180)
                + " acceptLanguage=" + abbreviateHeader(headerValue(request, "Accept-Language"), 160)
                + " referer=" + abbreviateHeader(headerValue(request, "Referer"), 220)
                + " origin=" + abbreviateHeader(headerValue(request, "Origin"), 160)
                + " cookie=" + summarizeCookieHeader(headerValue(request, "Cookie"))
                + " cacheControl=" + abbreviateHeader(headerValue(request, "Cache-Control"), 120)
                + " pragma=" + abbreviateHeader(headerValue(request, "Pragma"), 120)
                + " url=" + StringUtils.defaultString(url));
    }

    /**
     * Logs response status, type, server and redirect location for protected image URLs, at most
     * every 30 s per phase and URL.
     */
    private void logMediaResponseIfNeeded(String phase, String url, String status, String mimeType, String contentType,
                                          String server, String location) {
        if (!shouldLogMediaDiag(phase, url)) {
            return;
        }
        logMediaDiagLine("[JCEF_MEDIA_DIAG] phase=" + StringUtils.defaultIfBlank(phase, "response")
                + " status=" + StringUtils.defaultIfBlank(status, "n/a")
                + " mimeType=" + StringUtils.defaultIfBlank(mimeType, "n/a")
                + " contentType=" + StringUtils.defaultIfBlank(contentType, "n/a")
                + " server=" + StringUtils.defaultIfBlank(server, "n/a")
                + " location=" + abbreviateHeader(location, 220)
                + " url=" + StringUtils.defaultString(url));
    }

    /**
     * Load-complete counterpart with status and received byte count, under the "complete" phase
     * key.
     */
    private void logMediaLoadCompleteIfNeeded(String url, String status, long size) {
        if (!shouldLogMediaDiag("complete", url)) {
            return;
        }
        logMediaDiagLine("[JCEF_MEDIA_DIAG] phase=onResourceLoadComplete"
                + " status=" + StringUtils.defaultIfBlank(status, "n/a")
                + " receivedBytes=" + size
                + " url=" + StringUtils.defaultString(url));
    }

    private void logMediaDiagLine(String line) {
        JcefLoadTraceLogger.traceLine(log, line);
    }

    /**
     * Only protected image URLs are logged. The key is phase plus the full URL, query included, so
     * the same path with a different query logs separately.
     */
    private boolean shouldLogMediaDiag(String phase, String url) {
        if (!isProtectedZentariaMediaUrl(url)) {
            return false;
        }
        String key = StringUtils.defaultIfBlank(phase, "unknown")
                + "|"
                + StringUtils.defaultString(url);
        long now = System.currentTimeMillis();
        Long last = MEDIA_DIAG_LOG_GUARD.get(key);
        if (last != null && now - last < MEDIA_DIAG_DEBOUNCE_MS) {
            return false;
        }
        MEDIA_DIAG_LOG_GUARD.put(key, now);
        return true;
    }

    /**
     * Needs a non-blank page that passes the probe eligibility test and a resource matching the
     * video markers. The same page and resource notice at most every 30 s.
     */
    private void recordUnsupportedMediaNoticeFromResource(String pageUrl, String resourceUrl, String reason) {
        String page = StringUtils.trimToEmpty(pageUrl);
        String resource = StringUtils.trimToEmpty(resourceUrl);
        if (StringUtils.isBlank(page) || !shouldRecordUnsupportedMediaNoticeFromResource(page, resource)) {
            return;
        }
        String line = MEDIA_NOTICE_MARKER
                + " " + StringUtils.defaultIfBlank(reason, "protected_video_resource")
                + " page=" + page
                + " src=" + sanitizeUrlForLog(resource);
        debugState.appendGeneric(line);
        JcefLoadTraceLogger.traceLine(log, line);
    }

    /**
     * The page is the browser's URL when it is http or https; otherwise the blocked target itself
     * is used. Both are written in sanitized form.
     */
    private void recordUnsupportedExternalSchemeNotice(Object[] args, int browserIdx, String targetUrl, String source) {
        String page = StringUtils.trimToEmpty(tryGetBrowserUrl(args, browserIdx));
        if (StringUtils.isBlank(page) || !isHttpUrl(page)) {
            page = StringUtils.trimToEmpty(targetUrl);
        }
        if (StringUtils.isBlank(page)) {
            return;
        }
        String line = MEDIA_NOTICE_MARKER
                + " unsupported_scheme"
                + " source=" + StringUtils.defaultIfBlank(source, "unknown")
                + " page=" + sanitizeUrlForLog(page)
                + " target=" + sanitizeUrlForLog(targetUrl);
        debugState.appendGeneric(line);
        JcefLoadTraceLogger.traceLine(log, line);
    }

    /**
     * The debounce key uses sanitized URLs, so the same page and resource with different query
     * strings share one 30 s window.
     */
    private boolean shouldRecordUnsupportedMediaNoticeFromResource(String pageUrl, String resourceUrl) {
        if (!shouldInjectUnsupportedMediaProbe(pageUrl) || !isProtectedZentariaVideoMarkerUrl(resourceUrl)) {
            return false;
        }
        String key = sanitizeUrlForLog(pageUrl) + "|" + sanitizeUrlForLog(resourceUrl);
        long now = System.currentTimeMillis();
        Long last = MEDIA_RESOURCE_NOTICE_GUARD.get(key);
        if (last != null && now - last < MEDIA_RESOURCE_NOTICE_DEBOUNCE_MS) {
            return false;
        }
        MEDIA_RESOURCE_NOTICE_GUARD.put(key, now);
        return true;
    }

    /**
     * The URL must mention corp.example and one of the video markers: defaultvideorun, .m3u8, .mp4
     * or live/videos.
     */
    private boolean isProtectedZentariaVideoMarkerUrl(String url) {
        String lower = StringUtils.trimToEmpty(url).toLowerCase(Locale.ROOT);
        if (StringUtils.isBlank(lower)
                || (!lower.contains("corp.example") && !lower.contains("ecorp.example"))) {
            return false;
        }
        return lower.contains("defaultvideorun")
                || lower.contains(".m3u8")
                || lower.contains(".mp4")
                || lower.contains("live/videos");
    }

    /**
     * The pseudo-name "Method" reads the request method instead of a header. Other names go to
     * getHeaderByName, and failures give "".
     */
    private String headerValue(Object request, String headerName) {
        if (request == null || StringUtils.isBlank(headerName)) {
            return "";
        }
        if ("Method".equals(headerName)) {
            try {
                Method getMethod = request.getClass().getMethod("getMethod");
                getMethod.setAccessible(true);
                Object value = getMethod.invoke(request);
                return value == null ? "" : String.valueOf(value);
            } catch (Throwable ignored) {
                return "";
            }
        }
        try {
            Method getHeaderByName = request.getClass().getMethod("getHeaderByName", String.class);
            getHeaderByName.setAccessible(true);
            Object value = getHeaderByName.invoke(request, headerName);
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Collapses whitespace, reports blank values as "blank" and abbreviates to at least 32
     * characters. Abbreviation ends with "..." inside that width.
     */
    private static String abbreviateHeader(String value, int maxLen) {
        String normalized = StringUtils.normalizeSpace(StringUtils.defaultString(value));
        if (StringUtils.isBlank(normalized)) {
            return "blank";
        }
        return StringUtils.abbreviate(normalized, Math.max(32, maxLen));
    }

    /**
     * Only names are kept. "a=1; b=2; =x" gives "count=2 names=[a, b]". The count covers every
     * name, but at most the first 8 are listed.
     */
    private static String summarizeCookieHeader(String cookieHeader) {
        String raw = StringUtils.defaultString(cookieHeader);
        if (StringUtils.isBlank(raw)) {
            return "count=0 names=[]";
        }
        String[] parts = raw.split(";");
        List<String> names = new ArrayList<String>();
        for (String part : parts) {
            String name = StringUtils.trimToEmpty(StringUtils.substringBefore(part, "="));
            if (StringUtils.isNotBlank(name)) {
                names.add(name);
            }
        }
        return "count=" + names.size()
                + " names=" + names.subList(0, Math.min(names.size(), 8));
    }

    /**
     * Maps the session language to a header. tw, zh_tw and zh-tw give Traditional Chinese first,
     * the cn forms give Simplified Chinese first, and everything else gives US English. " ZH_TW "
     * is trimmed and lowered to zh_tw first. A session error also gives US English.
     */
    private String buildAcceptLanguage() {
        final String lang;
        try {
            lang = StringUtils.defaultIfBlank(
                    BelieveManager.getSessionManager().getCurApiLanguage(),
                    "en"
            );
        } catch (Exception ignored) {
            return "en-US,en;q=0.9";
        }
        String normalized = StringUtils.defaultString(lang).trim().toLowerCase(Locale.ROOT);
        if ("tw".equals(normalized)
                || "zh_tw".equals(normalized)
                || "zh-tw".equals(normalized)) {
            return "zh-TW,zh;q=0.9,en-US;q=0.8,en;q=0.7";
        }
        if ("cn".equals(normalized)
                || "zh_cn".equals(normalized)
                || "zh-cn".equals(normalized)) {
            return "zh-CN,zh;q=0.9,en-US;q=0.8,en;q=0.7";
        }
        if ("en".equals(normalized)
                || "en_us".equals(normalized)
                || "en-us".equals(normalized)) {
            return "en-US,en;q=0.9";
        }
        return "en-US,en;q=0.9";
    }

    /**
     * Starts with a space so it can be appended straight to any agent. The theme is Dark only when
     * the style mode equals "dark", ignoring case. The language is the raw session value,
     * defaulting to "en" when blank or on error.
     */
    private String buildCivetUserAgentSuffix() {
        String appVer = UserAgentUtils.getDesktopAppVersion();
        String mode = "Light";
        String lang = "en";
        try {
            mode = "dark".equalsIgnoreCase(
                    BelieveManager.getSessionManager().getStyleMode()) ? "Dark" : "Light";
        } catch (Exception ignored) {
            // keep default theme
        }
        try {
            lang = StringUtils.defaultIfBlank(
                    BelieveManager.getSessionManager().getCurApiLanguage(),
                    "en"
            );
        } catch (Exception ignored) {
            // keep default language
        }
        return " iCivet Desktop iOS ver " + appVer + " JS ver1.0 Theme/" + mode + " Language/" + lang;
    }

    private String normalizeEduTrainingApiUrl(Object request, String url) {
        if (StringUtils.isBlank(url)) {
            return url;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        String marker = "/html/edutraining/https%3a%2f%2f";
        int markerIdx = lower.indexOf(marker);
        if (markerIdx < 0) {
            return url;
        }
        // The marker is found in the lowered copy, and its index is reused on the original string
        // to cut the tail.
        int encodedStart = markerIdx + "/html/edutraining/".length();
        if (encodedStart >= url.length()) {
            return url;
        }
        String encodedTail = url.substring(encodedStart);
        String decodedTail;
        try {
            decodedTail = URLDecoder.decode(encodedTail, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return url;
        }
        if (StringUtils.isBlank(decodedTail)) {
            return url;
        }
        String rewritten = decodedTail;
        if (!rewritten.toLowerCase(Locale.ROOT).contains("essfunction.ashx")) {
            return url;
        }
        try {
            URI uri = URI.create(rewritten);
            if (StringUtils.isBlank(uri.getScheme()) || StringUtils.isBlank(uri.getHost())) {
                return url;
            }
        } catch (Exception ignored) {
            return url;
        }
        // The request is changed only after every check passed; a failed setURL is logged and the
        // original URL is returned.
        try {
            Method setUrl = request.getClass().getMethod("setURL", String.class);
            setUrl.setAccessible(true);
            setUrl.invoke(request, rewritten);
            log.debug("[JCEF_RESOURCE_URL_FIX] from={} to={} reason=edutraining_encoded_api_url", url, rewritten);
            debugState.appendGeneric("resourceUrlFix from=" + url + " to=" + rewritten);
            return rewritten;
        } catch (Throwable ex) {
            log.warn("[JCEF_RESOURCE_URL_FIX] failed from={} to={} err={}", url, rewritten, ex.toString());
            return url;
        }
    }

    /**
     * Re-encodes civet_emp_no and decodes zsfapi in EduTraining query strings; other params stay untouched.
     */
    private String normalizeEduTrainingQueryUrl(Object[] args, int requestIdx, String url) {
        if (args == null || requestIdx < 0 || requestIdx >= args.length || args[requestIdx] == null) {
            return url;
        }
        if (StringUtils.isBlank(url)) {
            return url;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        if (!lower.contains("portal.corp.example/html/edutraining/")) {
            return url;
        }
        int queryIdx = url.indexOf('?');
        if (queryIdx < 0 || queryIdx >= url.length() - 1) {
            return url;
        }

        String base = url.substring(0, queryIdx);
        String rawQuery = url.substring(queryIdx + 1);
        String fragment = "";
        int hashIdx = rawQuery.indexOf('#');
        if (hashIdx >= 0) {
            fragment = rawQuery.substring(hashIdx);
            rawQuery = rawQuery.substring(0, hashIdx);
        }
        if (StringUtils.isBlank(rawQuery)) {
            return url;
        }

        String[] pairs = rawQuery.split("&");
        boolean changed = false;
        StringBuilder rebuilt = new StringBuilder(rawQuery.length() + 16);
        for (String pair : pairs) {
            String token = StringUtils.defaultString(pair);
            if (rebuilt.length() > 0) {
                rebuilt.append('&');
            }
            if (token.isEmpty()) {
                continue;
            }
            int eqIdx = token.indexOf('=');
            String key = eqIdx >= 0 ? token.substring(0, eqIdx) : token;
            String value = eqIdx >= 0 ? token.substring(eqIdx + 1) : "";
            String lowerKey = StringUtils.defaultString(key).toLowerCase(Locale.ROOT);
            // Keys match ignoring case; every other pair is copied byte for byte.
            if (!"civet_emp_no".equals(lowerKey) && !"zsfapi".equals(lowerKey)) {
                rebuilt.append(token);
                continue;
            }
            String normalizedValue = normalizeQueryValueByKey(lowerKey, value);
            if (!StringUtils.equals(value, normalizedValue)) {
                changed = true;
            }
            rebuilt.append(key).append('=').append(normalizedValue);
        }
        if (!changed) {
            return url;
        }

        String rewritten = base + "?" + rebuilt + fragment;
        Object request = args[requestIdx];
        try {
            Method setUrl = request.getClass().getMethod("setURL", String.class);
            setUrl.setAccessible(true);
            setUrl.invoke(request, rewritten);
            log.debug("[JCEF_URL_NORMALIZE] from={} to={} reason=edutraining_query", url, rewritten);
            debugState.appendGeneric("urlNormalize from=" + url + " to=" + rewritten);
            return rewritten;
        } catch (Throwable ex) {
            log.warn("[JCEF_URL_NORMALIZE] failed from={} to={} err={}", url, rewritten, ex.toString());
            return url;
        }
    }

    /**
     * zsfapi values are decoded, and all other handled keys are re-encoded.
     */
    private static String normalizeQueryValueByKey(String lowerKey, String rawValue) {
        if ("zsfapi".equals(lowerKey)) {
            return decodeQueryValue(rawValue);
        }
        return encodeQueryValuePreservingText(rawValue);
    }

    /**
     * Decodes once; "x%2Fy" becomes "x/y". A malformed escape keeps the raw value.
     */
    private static String decodeQueryValue(String rawValue) {
        if (StringUtils.isBlank(rawValue)) {
            return StringUtils.defaultString(rawValue);
        }
        try {
            return URLDecoder.decode(rawValue, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return rawValue;
        }
    }

    /**
     * Decoding first makes raw and already-encoded text land on one form: "a b", "a%20b" and "a+b"
     * all give "a+b". A malformed escape keeps the raw value.
     */
    private static String encodeQueryValuePreservingText(String rawValue) {
        if (StringUtils.isBlank(rawValue)) {
            return StringUtils.defaultString(rawValue);
        }
        try {
            String decoded = URLDecoder.decode(rawValue, StandardCharsets.UTF_8);
            return URLEncoder.encode(decoded, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return rawValue;
        }
    }

    /**
     * Logs one debug line per phase, but only for the tracked script and API URLs.
     */
    private void logTrackedResource(String phase, String url, String requestMethod,
                                    String status, String mimeType, String contentType, long size) {
        if (!isTrackedResourceUrl(url)) {
            return;
        }
        log.debug("[JCEF_RESOURCE_DIAG] phase={} method={} status={} mimeType={} contentType={} size={} url={}",
                StringUtils.defaultString(phase),
                StringUtils.defaultIfBlank(requestMethod, "n/a"),
                StringUtils.defaultIfBlank(status, "n/a"),
                StringUtils.defaultIfBlank(mimeType, "n/a"),
                StringUtils.defaultIfBlank(contentType, "n/a"),
                size,
                StringUtils.defaultString(url));
    }

    /**
     * Two EduTraining script files and any essfunction.ashx URL, matched by substring ignoring
     * case.
     */
    private boolean isTrackedResourceUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.contains("/html/edutraining/js/rollups/tripledes.js")
                || lower.contains("/html/edutraining/js/components/mode-ecb.js")
                || lower.contains("essfunction.ashx");
    }

    /**
     * Only POSTs to essfunction.ashx have their body previewed, with a 900-character limit.
     */
    private void logTrackedPostDataIfNeeded(String url, String method, Object[] args, int requestIdx) {
        if (StringUtils.isBlank(url) || args == null || requestIdx < 0 || requestIdx >= args.length) {
            return;
        }
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        if (!lowerUrl.contains("essfunction.ashx")) {
            return;
        }
        String reqMethod = StringUtils.defaultIfBlank(method, "").toUpperCase(Locale.ROOT);
        if (!"POST".equals(reqMethod)) {
            return;
        }
        Object request = args[requestIdx];
        String postPreview = tryExtractPostDataPreview(request, 900);
        log.debug("[JCEF_RESOURCE_POST] method={} url={} body={}",
                reqMethod,
                StringUtils.defaultString(url),
                StringUtils.defaultIfBlank(postPreview, "n/a"));
    }

    /**
     * getElements fills the list passed in. Non-blank element texts are joined with '&', appending
     * stops once the text reaches maxChars, and the result is abbreviated to at most max(32,
     * maxChars) characters. Any failure gives "".
     */
    private static String tryExtractPostDataPreview(Object request, int maxChars) {
        if (request == null) {
            return "";
        }
        try {
            Method getPostData = request.getClass().getMethod("getPostData");
            getPostData.setAccessible(true);
            Object postData = getPostData.invoke(request);
            if (postData == null) {
                return "";
            }
            Method getElements = postData.getClass().getMethod("getElements", List.class);
            getElements.setAccessible(true);
            List<Object> elements = new ArrayList<Object>();
            getElements.invoke(postData, elements);
            if (elements.isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (Object element : elements) {
                if (element == null) {
                    continue;
                }
                String piece = extractPostElementText(element);
                if (StringUtils.isBlank(piece)) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(piece);
                if (sb.length() >= maxChars) {
                    break;
                }
            }
            return StringUtils.abbreviate(sb.toString(), Math.max(32, maxChars));
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Copies at most 1536 bytes per element. The copied count from getBytes is clamped to 0..cap,
     * then the bytes are decoded as UTF-8 with line breaks turned into spaces. A multi-byte
     * character cut at the limit decodes to a replacement character.
     */
    private static String extractPostElementText(Object element) {
        try {
            Method getBytesCount = element.getClass().getMethod("getBytesCount");
            Method getBytes = element.getClass().getMethod("getBytes", int.class, byte[].class);
            getBytesCount.setAccessible(true);
            getBytes.setAccessible(true);
            Object countObj = getBytesCount.invoke(element);
            int count = 0;
            if (countObj instanceof Number) {
                count = ((Number) countObj).intValue();
            }
            if (count <= 0) {
                return "";
            }
            int cap = Math.min(count, 1536);
            byte[] bytes = new byte[cap];
            Object copiedObj = getBytes.invoke(element, cap, bytes);
            int copied = cap;
            if (copiedObj instanceof Number) {
                copied = Math.max(0, Math.min(cap, ((Number) copiedObj).intValue()));
            }
            if (copied <= 0) {
                return "";
            }
            String text = new String(bytes, 0, copied, StandardCharsets.UTF_8);
            return text.replace('\n', ' ').replace('\r', ' ').trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Reads getURL from the download item; a missing item or any failure gives "".
     */
    private static String tryGetDownloadUrl(Object[] args, int idx) {
        if (args == null || idx < 0 || idx >= args.length || args[idx] == null) {
            return "";
        }
        try {
            Method getUrl = args[idx].getClass().getMethod("getURL");
            getUrl.setAccessible(true);
            Object value = getUrl.invoke(args[idx]);
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * The status is returned in string form, e.g. "200"; a missing response or any failure gives
     * "".
     */
    private static String tryGetResponseStatus(Object[] args, int idx) {
        if (args == null || idx < 0 || idx >= args.length || args[idx] == null) {
            return "";
        }
        Object response = args[idx];
        try {
            Method getStatus = response.getClass().getMethod("getStatus");
            getStatus.setAccessible(true);
            Object status = getStatus.invoke(response);
            return status == null ? "" : String.valueOf(status);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * The MIME type as a string, or "" when the response is missing or the call fails.
     */
    private static String tryGetResponseMimeType(Object[] args, int idx) {
        if (args == null || idx < 0 || idx >= args.length || args[idx] == null) {
            return "";
        }
        Object response = args[idx];
        try {
            Method getMimeType = response.getClass().getMethod("getMimeType");
            getMimeType.setAccessible(true);
            Object value = getMimeType.invoke(response);
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * One named response header, or "" when the response is missing, the header is absent or the
     * call fails.
     */
    private static String tryGetResponseHeader(Object[] args, int idx, String headerName) {
        if (args == null || idx < 0 || idx >= args.length || args[idx] == null) {
            return "";
        }
        Object response = args[idx];
        try {
            Method getHeaderByName = response.getClass().getMethod("getHeaderByName", String.class);
            getHeaderByName.setAccessible(true);
            Object value = getHeaderByName.invoke(response, headerName);
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * The request method as a string, or "" when the request is missing or the call fails.
     */
    private static String tryGetRequestMethod(Object[] args, int idx) {
        if (args == null || idx < 0 || idx >= args.length || args[idx] == null) {
            return "";
        }
        Object request = args[idx];
        try {
            Method getMethod = request.getClass().getMethod("getMethod");
            getMethod.setAccessible(true);
            Object value = getMethod.invoke(request);
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * A Number is widened; anything else is parsed from its string form. A missing argument or
     * parse failure gives the default.
     */
    private static long tryGetLongArg(Object[] args, int idx, long defaultValue) {
        if (args == null || idx < 0 || idx >= args.length || args[idx] == null) {
            return defaultValue;
        }
        Object value = args[idx];
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Same rules as tryGetLongArg but narrowed to int, so a Long argument is truncated by
     * intValue.
     */
    private static int extractInt(Object[] args, int idx, int defaultValue) {
        if (args == null || idx < 0 || idx >= args.length || args[idx] == null) {
            return defaultValue;
        }
        Object value = args[idx];
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Boolean.parseBoolean never throws, so a non-Boolean argument is true only for the text
     * "true" ignoring case. The default applies only to a missing or null argument.
     */
    private static boolean extractBoolean(Object[] args, int idx, boolean defaultValue) {
        if (args == null || idx < 0 || idx >= args.length || args[idx] == null) {
            return defaultValue;
        }
        Object value = args[idx];
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        try {
            return Boolean.parseBoolean(String.valueOf(value));
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * The string form of the argument, e.g. an enum constant's name, or "" when missing or null.
     */
    private static String arg(Object[] args, int idx) {
        if (args == null || idx < 0 || idx >= args.length || args[idx] == null) {
            return "";
        }
        return String.valueOf(args[idx]);
    }

    /**
     * Returns null for a negative or out-of-range index; callers use -1 to mean no frame.
     */
    private static Object argObject(Object[] args, int idx) {
        if (args == null || idx < 0 || idx >= args.length) {
            return null;
        }
        return args[idx];
    }

    /**
     * Never returns null; all-blank or null input gives "".
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Only https URLs with a host can be allowed. The lowered host is tested against each
     * allowlist token in turn.
     */
    private boolean isInvalidCertificateAllowedUrl(String url) {
        String host = extractHost(url);
        if (StringUtils.isBlank(host) || !isHttpsUrl(url)) {
            return false;
        }
        String normalizedHost = host.toLowerCase(Locale.ROOT);
        for (String token : resolveInvalidCertificateHostAllowlist()) {
            if (matchesHostPattern(normalizedHost, token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the trimmed URL parses with scheme https, in any case.
     */
    private static boolean isHttpsUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        try {
            URI uri = URI.create(StringUtils.trimToEmpty(url));
            return "https".equalsIgnoreCase(uri.getScheme());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The lowered host, or "" when parsing fails or the URL has no host part.
     */
    private static String extractHost(String url) {
        if (StringUtils.isBlank(url)) {
            return "";
        }
        try {
            URI uri = URI.create(StringUtils.trimToEmpty(url));
            return StringUtils.defaultString(uri.getHost()).toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Splits on commas, semicolons and whitespace, lowers every token and drops blanks and a bare
     * "*". " a.corp.example; *.dev.example ,* " gives [a.corp.example, *.dev.example].
     */
    private static List<String> resolveInvalidCertificateHostAllowlist() {
        String raw = resolveInvalidCertificateHostAllowlistRaw();
        if (StringUtils.isBlank(raw)) {
            return List.of();
        }
        String[] parts = raw.split("[,;\\s]+");
        List<String> hosts = new ArrayList<String>();
        for (String part : parts) {
            String token = StringUtils.trimToEmpty(part).toLowerCase(Locale.ROOT);
            if (StringUtils.isBlank(token) || "*".equals(token)) {
                continue;
            }
            hosts.add(token);
        }
        return hosts;
    }

    /**
     * Reads the property on every call, so a change at runtime applies to the next certificate
     * error.
     */
    private static String resolveInvalidCertificateHostAllowlistRaw() {
        String configured = System.getProperty(CERT_ALLOWLIST_PROP);
        return configured == null ? DEFAULT_CERT_ALLOWLIST : configured;
    }

    /**
     * An exact token matches only that host. "*.dev.example" and ".dev.example" both match strict
     * subdomains only: "a.dev.example" passes, "dev.example" does not.
     */
    private static boolean matchesHostPattern(String host, String pattern) {
        if (StringUtils.isBlank(host) || StringUtils.isBlank(pattern)) {
            return false;
        }
        String normalizedPattern = pattern.toLowerCase(Locale.ROOT);
        if (host.equals(normalizedPattern)) {
            return true;
        }
        if (normalizedPattern.startsWith("*.")) {
            String suffix = normalizedPattern.substring(1); // keeps the leading dot
            return host.endsWith(suffix) && host.length() > suffix.length();
        }
        if (normalizedPattern.startsWith(".")) {
            return host.endsWith(normalizedPattern) && host.length() > normalizedPattern.length();
        }
        return false;
    }

    private static String sanitizeUrlForLog(String url) {
        if (StringUtils.isBlank(url)) {
            return "";
        }
        try {
            URI uri = URI.create(StringUtils.trimToEmpty(url));
            StringBuilder safe = new StringBuilder();
            if (StringUtils.isNotBlank(uri.getScheme())) {
                safe.append(uri.getScheme()).append("://");
            }
            safe.append(StringUtils.defaultString(uri.getHost()));
            if (uri.getPort() >= 0) {
                safe.append(':').append(uri.getPort());
            }
            safe.append(StringUtils.defaultIfBlank(uri.getRawPath(), ""));
            if (StringUtils.isNotBlank(uri.getRawQuery())) {
                safe.append("?...");
            }
            return safe.toString();
        } catch (Exception ignored) {
            int queryIdx = url.indexOf('?');
            return queryIdx >= 0
                    ? url.substring(0, queryIdx) + "?..."
                    : StringUtils.abbreviate(url, 220);
        }
    }

    /**
     * Invokes a named no-argument callback method. True means the call returned normally; failures
     * are logged and give false.
     */
    private static boolean invokeCertificateCallback(Object callback, String methodName) {
        if (callback == null || StringUtils.isBlank(methodName)) {
            return false;
        }
        try {
            Method method = callback.getClass().getMethod(methodName);
            method.setAccessible(true);
            method.invoke(callback);
            return true;
        } catch (Throwable ex) {
            log.warn("[JCEF_CERT] callback invoke failed method={} err={}", methodName, ex.toString());
            return false;
        }
    }

    private void logCertDiagLine(String line) {
        JcefLoadTraceLogger.traceLine(log, line);
    }

    /**
     * Debounces certificate diagnostics per host, error and action, at most one line every 30 s
     * per key.
     */
    private boolean shouldLogCertDiag(String host, String certError, String action) {
        String key = StringUtils.defaultIfBlank(host, "unknown")
                + "|" + StringUtils.defaultIfBlank(certError, "unknown")
                + "|" + StringUtils.defaultIfBlank(action, "unknown");
        long now = System.currentTimeMillis();
        Long last = CERT_DIAG_LOG_GUARD.get(key);
        if (last != null && now - last < CERT_DIAG_DEBOUNCE_MS) {
            return false;
        }
        CERT_DIAG_LOG_GUARD.put(key, now);
        return true;
    }

    /**
     * Defaults to main frame when the frame is missing, reflection fails or isMain gives no
     * Boolean. Video redirects and remembered addresses therefore treat an unknown frame as
     * top-level.
     */
    private static boolean extractFrameIsMain(Object[] args, int idx) {
        if (args == null || idx < 0 || idx >= args.length || args[idx] == null) {
            return true;
        }
        try {
            Method isMain = args[idx].getClass().getMethod("isMain");
            isMain.setAccessible(true);
            Object value = isMain.invoke(args[idx]);
            return !(value instanceof Boolean) || ((Boolean) value).booleanValue();
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * A present but null element is still passed to JcefLoadTraceLogger.id; "unknown" is used only
     * for an out-of-range index.
     */
    private static String extractBrowserId(Object[] args, int idx) {
        if (args == null || idx < 0 || idx >= args.length) {
            return "unknown";
        }
        return JcefLoadTraceLogger.id(args[idx]);
    }

    /**
     * The browser's current URL, or "" when the browser is missing or the call fails.
     */
    private static String tryGetBrowserUrl(Object[] args, int idx) {
        if (args == null || idx < 0 || idx >= args.length || args[idx] == null) {
            return "";
        }
        try {
            Method getUrl = args[idx].getClass().getMethod("getURL");
            getUrl.setAccessible(true);
            Object value = getUrl.invoke(args[idx]);
            return value == null ? "" : String.valueOf(value);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * True only when isLoading returns Boolean TRUE; failures read as not loading.
     */
    private static boolean tryGetBrowserLoading(Object[] args, int idx) {
        if (args == null || idx < 0 || idx >= args.length || args[idx] == null) {
            return false;
        }
        try {
            Method isLoading = args[idx].getClass().getMethod("isLoading");
            isLoading.setAccessible(true);
            Object value = isLoading.invoke(args[idx]);
            return value instanceof Boolean && ((Boolean) value).booleanValue();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Overload with no extra log detail.
     */
    private static boolean openExternalForVideoRedirect(String url, String phase, String reason) {
        return openExternalForVideoRedirect(url, phase, reason, null);
    }

    /**
     * Rejects URLs the policy does not allow opening outside. The time is stamped before
     * launching, so a repeat within 2500 ms returns false. True means a launch was requested; its
     * outcome is not checked.
     */
    private static boolean openExternalForVideoRedirect(String url, String phase, String reason, String extraInfo) {
        String target = StringUtils.trimToEmpty(url);
        if (!JcefVideoRedirectPolicy.isExternalNavigableUrl(target)) {
            return false;
        }
        long now = System.currentTimeMillis();
        Long last = EXTERNAL_OPEN_GUARD.get(target);
        if (last != null && now - last < EXTERNAL_OPEN_DEBOUNCE_MS) {
            log.debug("[JCEF_RUNTIME][VIDEO_REDIRECT] phase=skip url={} reason=duplicate_launch", target);
            return false;
        }
        EXTERNAL_OPEN_GUARD.put(target, now);
        if (StringUtils.isNotBlank(extraInfo)) {
            log.debug("[JCEF_RUNTIME][VIDEO_REDIRECT] phase={} url={} {} reason={}", phase, target, extraInfo, reason);
        } else {
            log.debug("[JCEF_RUNTIME][VIDEO_REDIRECT] phase={} url={} reason={}", phase, target, reason);
        }
        com.zentaria.f914.util.BrowserUtils.openExternalLink(target);
        return true;
    }

    /**
     * Prefers the current URL when it is non-blank, not about:blank, not the video target and not
     * an SSO page. Otherwise it uses the address remembered for this browser, which may be "".
     */
    private static String resolveRecoverUrl(Object[] args, int browserIdx, String currentUrl, String targetUrl) {
        String candidate = StringUtils.trimToEmpty(currentUrl);
        if (StringUtils.isNotBlank(candidate)
                && !StringUtils.equalsIgnoreCase("about:blank", candidate)
                && !StringUtils.equals(candidate, StringUtils.trimToEmpty(targetUrl))
                && !isBelieveJcefSsoPage(candidate)) {
            return candidate;
        }
        String browserId = extractBrowserId(args, browserIdx);
        String remembered = LAST_NON_VIDEO_MAIN_URL.get(browserId);
        return StringUtils.trimToEmpty(remembered);
    }

    /**
     * Closes the browser when there is nothing sensible to go back to, and otherwise reloads the
     * recover URL.
     */
    private static void closeOrRestoreAfterVideoRedirect(Object[] args, int browserIdx, String recoverUrl, String targetUrl) {
        if (shouldCloseBrowserForVideoRedirect(recoverUrl, targetUrl)) {
            log.debug("[JCEF_RUNTIME][VIDEO_REDIRECT] phase=cleanup url={} reason=close_browser",
                    StringUtils.defaultString(targetUrl));
            closeBrowser(args, browserIdx);
            return;
        }
        log.debug("[JCEF_RUNTIME][VIDEO_REDIRECT] phase=restore url={} from={} reason=restore_previous",
                StringUtils.defaultString(targetUrl),
                StringUtils.defaultString(recoverUrl));
        loadUrl(args, browserIdx, recoverUrl);
    }

    /**
     * Closes when the recover URL equals the target, is blank or about:blank, or is an SSO page
     * that differs from the target.
     */
    private static boolean shouldCloseBrowserForVideoRedirect(String recoverUrl, String targetUrl) {
        String normalizedCurrent = StringUtils.trimToEmpty(recoverUrl);
        String normalizedTarget = StringUtils.trimToEmpty(targetUrl);
        if (StringUtils.equals(normalizedCurrent, normalizedTarget)) {
            return true;
        }
        if (StringUtils.isBlank(normalizedCurrent)
                || StringUtils.equalsIgnoreCase("about:blank", normalizedCurrent)) {
            return true;
        }
        if (isBelieveJcefSsoPage(normalizedCurrent) && !StringUtils.equals(normalizedCurrent, targetUrl)) {
            return true;
        }
        return false;
    }

    /**
     * A local file URL whose text contains the SSO page marker, compared in lower case.
     */
    private static boolean isBelieveJcefSsoPage(String url) {
        String normalized = StringUtils.trimToEmpty(url).toLowerCase(Locale.ROOT);
        return normalized.startsWith("file://") && normalized.contains("believe-jcef-sso-");
    }

    /**
     * Every http or https popup is loaded in place, so only other schemes or blank URLs reach the
     * managed popup window.
     */
    private static boolean shouldRoutePopupInCurrentBrowser(String popupUrl) {
        String normalizedPopup = StringUtils.trimToEmpty(popupUrl);
        return isHttpUrl(normalizedPopup);
    }

    private static boolean shouldHandleUnsupportedExternalScheme(String url) {
        String normalized = StringUtils.trimToEmpty(url);
        if (StringUtils.isBlank(normalized) || StringUtils.equalsIgnoreCase("about:blank", normalized)) {
            return false;
        }
        try {
            URI uri = URI.create(normalized);
            String scheme = StringUtils.defaultString(uri.getScheme()).toLowerCase(Locale.ROOT);
            if (StringUtils.isBlank(scheme)) {
                return false;
            }
            return !("http".equals(scheme)
                    || "https".equals(scheme)
                    || "file".equals(scheme)
                    || "about".equals(scheme)
                    || "data".equals(scheme)
                    || "blob".equals(scheme)
                    || "javascript".equals(scheme)
                    || "chrome".equals(scheme)
                    || "devtools".equals(scheme));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A blank or unparseable URL gives false.
     */
    private static boolean isHttpUrl(String url) {
        try {
            URI uri = URI.create(StringUtils.trimToEmpty(url));
            String scheme = StringUtils.defaultString(uri.getScheme()).toLowerCase(Locale.ROOT);
            return "http".equals(scheme) || "https".equals(scheme);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * True when loadURL was invoked; a missing browser, blank URL or failed call gives false.
     */
    private static boolean loadUrl(Object[] args, int browserIdx, String url) {
        if (args == null || browserIdx < 0 || browserIdx >= args.length || args[browserIdx] == null) {
            return false;
        }
        if (StringUtils.isBlank(url)) {
            return false;
        }
        Object browser = args[browserIdx];
        try {
            Method loadURL = browser.getClass().getMethod("loadURL", String.class);
            loadURL.setAccessible(true);
            loadURL.invoke(browser, url);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Tries a forced close(true) first and falls back to the no-argument close; both failing is
     * ignored.
     */
    private static void closeBrowser(Object[] args, int browserIdx) {
        if (args == null || browserIdx < 0 || browserIdx >= args.length || args[browserIdx] == null) {
            return;
        }
        Object browser = args[browserIdx];
        try {
            Method closeMethod = browser.getClass().getMethod("close", boolean.class);
            closeMethod.setAccessible(true);
            closeMethod.invoke(browser, true);
        } catch (Throwable ignored) {
            try {
                Method closeMethod = browser.getClass().getMethod("close");
                closeMethod.setAccessible(true);
                closeMethod.invoke(browser);
            } catch (Throwable ignoredAgain) {
                // keep silent for best-effort close
            }
        }
    }

    /**
     * Calls stopLoad when the browser offers it; any failure is ignored.
     */
    private static void stopBrowserLoad(Object[] args, int browserIdx) {
        if (args == null || browserIdx < 0 || browserIdx >= args.length || args[browserIdx] == null) {
            return;
        }
        Object browser = args[browserIdx];
        try {
            Method stopLoad = browser.getClass().getMethod("stopLoad");
            stopLoad.setAccessible(true);
            stopLoad.invoke(browser);
        } catch (Throwable ignored) {
            // best-effort stop only
        }
    }
}
