package com.zentaria.f914.util;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javafx.scene.Node;
import javafx.scene.web.WebEngine;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opening links: the system browser, or the embedded JCEF browser through JcefBrowserLauncher, and
 * the URL helpers of the signed SSO entry (gateway relay and localhost nonce bridge).
 */
public final class BrowserUtils {
    private static final Logger logger = LoggerFactory.getLogger(BrowserUtils.class);

    private static final String SSO_GATEWAY_RELAY = "https://gateway.corp.example/Open/oauth/Ad/Redirect?url=";
    private static final String GATEWAY_HOST = "gateway.corp.example";
    private static final String SSO_LOGIN_HOST = "login.corp.example";
    private static final String DEFAULT_EVENT_TYPE = "1";

    /**
     * Set only inside runWithOpenTriggerContext, so the label reaches only opens that run
     * synchronously on that thread.
     */
    private static final ThreadLocal<String> OPEN_TRIGGER = new ThreadLocal<>();

    private BrowserUtils() {
    }

    /** Opens the link in the system browser (mailto: in the mail client). */
    public static void openLink(String url) {
        openExternalLink(url);
    }

    public static void openExternalLink(String url) {
        String target = StringUtils.trimToEmpty(url);
        if (target.isEmpty()) {
            logger.warn("[BROWSER] open skipped reason=blank_url");
            return;
        }
        // Read here on the caller's thread, because the opener thread below has no label of its
        // own.
        String trigger = StringUtils.defaultIfBlank(OPEN_TRIGGER.get(), "direct");
        // Desktop calls can block on some platforms, so they never run on the FX thread.
        Thread opener = new Thread(() -> {
            try {
                if (!Desktop.isDesktopSupported()) {
                    logger.warn("[BROWSER] desktop not supported url={}", target);
                    return;
                }
                Desktop desktop = Desktop.getDesktop();
                URI uri = toUri(target);
                if ("mailto".equalsIgnoreCase(uri.getScheme()) && desktop.isSupported(Desktop.Action.MAIL)) {
                    desktop.mail(uri);
                } else if (desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(uri);
                } else {
                    logger.warn("[BROWSER] browse action not supported url={}", target);
                    return;
                }
                logger.info("[BROWSER] opened externally url={} trigger={}", target, trigger);
            } catch (Exception ex) {
                logger.warn("[BROWSER] external open failed url={} trigger={}", target, trigger, ex);
            }
        }, "BrowserUtils-open");
        // Daemon, so an open that hangs never keeps the JVM from exiting.
        opener.setDaemon(true);
        opener.start();
    }

    /** Local paths become file URIs; other text is taken as a URI. */
    private static URI toUri(String target) {
        // "C:\x", "C:/x" and absolute Unix paths become file URIs. Otherwise URI.create would read
        // "C" as a scheme or reject the backslashes.
        if (target.matches("^[A-Za-z]:[\\\\/].*") || target.startsWith("/")) {
            return new java.io.File(target).toURI();
        }
        // Malformed text throws IllegalArgumentException here, which the catch in the opener
        // thread logs.
        return URI.create(target);
    }

    public static boolean isJcefBackendReady() {
        try {
            return JcefBrowserLauncher.isRuntimeReady();
        } catch (Throwable t) {
            logger.debug("[BROWSER] JCEF readiness check failed", t);
            return false;
        }
    }

    /** Runs the open with a trigger label that the opens inside it report. */
    public static void runWithOpenTriggerContext(String trigger, Runnable action) {
        // Restores the outer label after nested calls. remove() leaves no value behind on a pooled
        // thread.
        String previous = OPEN_TRIGGER.get();
        OPEN_TRIGGER.set(trigger);
        try {
            action.run();
        } finally {
            if (previous == null) {
                OPEN_TRIGGER.remove();
            } else {
                OPEN_TRIGGER.set(previous);
            }
        }
    }

    private static String triggerSource(String fallback) {
        return StringUtils.defaultIfBlank(OPEN_TRIGGER.get(), fallback);
    }

    public static void openInAppWebViewDirect(String url, String title) {
        openInAppWebViewDirect(url, title, true);
    }

    /** Opens the page in the embedded browser without SSO wrapping; optionally falls back to the system browser. */
    public static void openInAppWebViewDirect(String url, String title, boolean externalFallback) {
        // openUrl is not attempted when the runtime is not ready. In that case the logged reason
        // is whatever the launcher recorded last.
        boolean opened = isJcefBackendReady() && JcefBrowserLauncher.openUrl(url, title);
        if (!opened) {
            logger.info("[BROWSER] in-app open not done url={} reason={} fallback={}",
                    url, JcefBrowserLauncher.getLastOpenFailureReason(), externalFallback);
            if (externalFallback) {
                openExternalLink(url);
            }
        }
    }

    /** Opens a link from a message or page in the embedded browser, else in the system browser. */
    public static void openMessageLinkInJcef(String url, String title) {
        // Normalized first, so scheme-less or "&amp;"-escaped links from message text still open.
        // The fallback uses the same normalized value.
        String target = normalizeWebViewTargetUrlForJcef(url);
        boolean opened = JcefBrowserLauncher.openOaUrl(target, title, DEFAULT_EVENT_TYPE, target,
                triggerSource("messageLink"));
        if (!opened) {
            logger.info("[BROWSER] message link fallback external url={} reason={}",
                    target, JcefBrowserLauncher.getLastOpenFailureReason());
            openExternalLink(target);
        }
    }

    public static void openWithDesktopBridge(String url, String title) {
        openInAppWebViewDirect(url, title, true);
    }

    /** OA page with the signed SSO entry, routed by the JCEF integration mode. */
    public static void openBelieveOaUrl(String url, String title, String eventType) {
        openOa(url, title, eventType, "openBelieveOaUrl");
    }

    public static void openBelieveOaUrlDetached(String url, String title, String eventType) {
        openOa(url, title, eventType, "openBelieveOaUrlDetached");
    }

    public static void openBelieveOaUrlEmbeddedInMainPane(String url, String title, String eventType) {
        // Unlike the message-link open, the URL is passed through without normalization, both here
        // and to the fallback.
        boolean opened = JcefBrowserLauncher.openOaUrlEmbeddedInMainWindow(url, title, eventType, url,
                triggerSource("openBelieveOaUrlEmbeddedInMainPane"));
        if (!opened) {
            logger.info("[BROWSER] embedded OA open fallback external url={} reason={}",
                    url, JcefBrowserLauncher.getLastOpenFailureReason());
            openExternalLink(url);
        }
    }

    /** HTTP(S) targets go through the OA/SSO open; anything else goes to the system. */
    public static void openOaOrSso(String url, String title, String eventType) {
        // Case-insensitive and trimmed only for the check; the original url is passed on.
        // "mailto:" links and file paths go to openLink.
        String lower = StringUtils.trimToEmpty(url).toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            openBelieveOaUrl(url, title, eventType);
        } else {
            openLink(url);
        }
    }

    private static void openOa(String url, String title, String eventType, String source) {
        boolean opened = JcefBrowserLauncher.openOaUrl(url, title, eventType, url, triggerSource(source));
        if (!opened) {
            logger.info("[BROWSER] OA open fallback external url={} reason={} source={}",
                    url, JcefBrowserLauncher.getLastOpenFailureReason(), source);
            openExternalLink(url);
        }
    }

    public static Node createEmbeddedJcefNode_v2(String url, double width, double height, String title) {
        return JcefBrowserLauncher.createEmbeddedBrowserNode_v2(url, width, height, title);
    }

    /** Trims, decodes "&amp;" and completes scheme-less targets to https. */
    public static String normalizeWebViewTargetUrlForJcef(String url) {
        String target = StringUtils.trimToEmpty(url).replace("&amp;", "&");
        if (target.isEmpty()) {
            return target;
        }
        if (target.startsWith("//")) {
            return "https:" + target;
        }
        if (!target.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) {
            return "https://" + target;
        }
        return target;
    }

    /** The gateway relay that takes the signed form and forwards to the target. */
    public static String buildSsoGatewayUrlForJcef(String targetUrl) {
        String target = normalizeWebViewTargetUrlForJcef(targetUrl);
        // Blank after normalization means there is nothing for the relay to forward to.
        if (target.isEmpty()) {
            throw new IllegalArgumentException("SSO target URL is blank");
        }
        // The whole target is encoded as a single parameter value, so its own query string
        // survives the relay.
        return SSO_GATEWAY_RELAY + URLEncoder.encode(target, StandardCharsets.UTF_8);
    }

    /** The localhost nonce bridge that posts the signed form to the target. */
    public static String buildSsoRedirectUrlForJcef(String targetUrl, String eventType) {
        // A blank event type becomes "1".
        return SsoRedirectServer.registerUrl(targetUrl, StringUtils.defaultIfBlank(eventType, DEFAULT_EVENT_TYPE));
    }

    public static boolean isOauthCallbackLikeUrlForJcef(String location) {
        URI uri = parse(location);
        if (uri == null) {
            return false;
        }
        String path = StringUtils.defaultString(uri.getPath()).toLowerCase(Locale.ROOT);
        String query = StringUtils.defaultString(uri.getRawQuery()).toLowerCase(Locale.ROOT);
        // The path checks are lowercase substring tests. For the query, both "code" and "state"
        // must be present as parameter names.
        return path.contains("/callback")
                || path.contains("signin-oidc")
                || (hasQueryParam(query, "code") && hasQueryParam(query, "state"));
    }

    /** Legacy gateway OAuth pages (/Open/oauth/...) other than the Ad relay. */
    public static boolean isLegacyCivetOauthIntermediaryForJcef(String location) {
        URI uri = parse(location);
        if (uri == null || !GATEWAY_HOST.equalsIgnoreCase(uri.getHost())) {
            return false;
        }
        String path = StringUtils.defaultString(uri.getPath()).toLowerCase(Locale.ROOT);
        // "/open/oauth/ad/" is the relay path itself, and it is excluded so the relay is not
        // reposted to.
        return path.startsWith("/open/oauth/") && !path.startsWith("/open/oauth/ad/");
    }

    /**
     * The target to post the signed form to again: the gateway relay around an SSO login page, or
     * a legacy gateway OAuth page itself; "" when no repost is needed.
     */
    public static String deriveOauthRepostTargetForJcef(String location) {
        // Callbacks are checked first, so a callback-like URL on the gateway host is never
        // reposted.
        if (StringUtils.isBlank(location) || isOauthCallbackLikeUrlForJcef(location)) {
            return "";
        }
        if (isLegacyCivetOauthIntermediaryForJcef(location)) {
            return location.trim();
        }
        URI uri = parse(location);
        if (uri != null && SSO_LOGIN_HOST.equalsIgnoreCase(uri.getHost())) {
            String path = StringUtils.defaultString(uri.getPath()).toLowerCase(Locale.ROOT);
            // Matches "/account/login" and its subpaths only; "/account/loginx" does not match.
            if ("/account/login".equals(path) || path.startsWith("/account/login/")) {
                return buildSsoGatewayUrlForJcef(location.trim());
            }
        }
        return "";
    }

    private static boolean hasQueryParam(String lowerQuery, String name) {
        // The leading "&" makes only whole names match, including the first parameter: "xcode=1"
        // does not count as "code".
        return ("&" + lowerQuery).contains("&" + name + "=");
    }

    private static URI parse(String location) {
        String value = StringUtils.trimToEmpty(location);
        // null means blank or unparseable, and callers treat that as no match.
        if (value.isEmpty()) {
            return null;
        }
        try {
            // URI.create throws IllegalArgumentException on malformed text such as spaces or bad
            // escapes.
            return URI.create(value);
        } catch (Exception ex) {
            return null;
        }
    }

    public static void traceWebViewBridge(String tag, String event, String detail) {
        logger.info("[{}] event={} {}", tag, event, StringUtils.defaultString(detail));
    }

    public static void traceWebViewBridge(WebEngine engine, String tag, String event, String detail) {
        String location = "";
        try {
            location = engine == null ? "" : StringUtils.defaultString(engine.getLocation());
        } catch (Exception ignored) {
            // engine state may only be read on the FX thread
        }
        logger.info("[{}] event={} page={} {}", tag, event, location, StringUtils.defaultString(detail));
    }
}
