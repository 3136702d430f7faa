/*
 * Renders chat-message HTML either in a JavaFX WebView or through a loopback HTTP server whose
 * pages JCEF or the system browser can open. Each HTML string is registered under a random 32-hex
 * token in a bounded session map, and a lazily started server thread serves it by token. For
 * chatroom leave-form pages the server rewrites the page's API base URL to a local proxy path,
 * checks each proxied request against that session, and forwards it to a fixed remote base URL.
 * WebViews built here load through the same loopback route, with a temp file and then loadContent
 * as fallbacks, and retry failed loads a bounded number of times. After a successful load they
 * inject bridges and run theme and height scripts. WebViewSafeContext objects, kept in node
 * properties and a weak engine map, gate those loads, script calls and bridge injections through a
 * generation counter, a disposed flag and active/visible suppliers.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.manager.BelieveManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Window;
import javafx.util.Duration;

import netscape.javascript.JSObject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebViewUtils {
    private static final Logger logger = LoggerFactory.getLogger(WebViewUtils.class);
    /**
     * Key in WebView.getProperties() for the current dark-mode Boolean; the success handler reads
     * it again after each load, so a theme switched while loading is the one applied.
     */
    private static final String WEBVIEW_THEME_PROPERTY = "codex.webview.darkMode";
    /**
     * Set true when a load is dispatched or the worker reports RUNNING/SCHEDULED; startHtmlLoad
     * then skips new loads once the engine has a location, and each retry clears it first so a
     * reload can go through.
     */
    private static final String WEBVIEW_LOAD_ATTEMPTED_PROPERTY = "codex.webview.loadAttempted";
    /**
     * True once the load worker reaches SUCCEEDED and false after FAILED or CANCELLED; while it is
     * true, both startHtmlLoad and scheduleHtmlLoadRetry return without doing anything.
     */
    private static final String WEBVIEW_LOAD_SUCCEEDED_PROPERTY = "codex.webview.loadSucceeded";
    /**
     * Integer count of retries already scheduled for this WebView; success resets it to 0, and
     * scheduleHtmlLoadRetry stops once it reaches WEBVIEW_MAX_LOAD_RETRIES.
     */
    private static final String WEBVIEW_RETRY_COUNT_PROPERTY = "codex.webview.retryCount";
    /**
     * Property key under which ensureInitialized stores the WebView's WebViewSafeContext; a stored
     * context is reused until it is marked disposed.
     */
    private static final String WEBVIEW_SAFE_CONTEXT_PROPERTY = "believe.webview.safeContext";
    /**
     * Stores the PublicWebViewBridge in the node's property map, which keeps a strong reference to
     * it for as long as the WebView holds its properties; the same instance is injected after each
     * successful load.
     */
    private static final String WEBVIEW_BRIDGE_PROPERTY = "believe.webview.bridge";
    /**
     * Marks that the two leave-form diagnostics snapshots were already scheduled, because
     * SUCCEEDED can fire again on later loads of the same WebView and each would otherwise
     * schedule another pair.
     */
    private static final String WEBVIEW_LEAVE_FORM_DIAGNOSTICS_SCHEDULED_PROPERTY =
            "believe.webview.leaveFormDiagnosticsScheduled";
    /**
     * scheduleHtmlLoadRetry increments the count before each retry and refuses once it is 4, so
     * counts 0, 1, 2 and 3 schedule retries and the fifth call in a row does nothing until a
     * success resets the count.
     */
    private static final int WEBVIEW_MAX_LOAD_RETRIES = 4;
    /**
     * A second safeLoad of the same target, or safeLoadContent with the same hash token, within
     * 180 ms is dropped; createWebView fires startHtmlLoad from three triggers that can land close
     * together.
     */
    private static final long LOAD_DEDUP_WINDOW_MS = 180L;
    /**
     * Matches a literal backslash, a 'u' and four hex digits; group 1 holds the hex digits that
     * decodeUnicodeEscapes parses.
     */
    private static final Pattern UNICODE_PATTERN = Pattern.compile("\\\\u([0-9a-fA-F]{4})");
    /**
     * The three head/html patterns back insertIntoHtmlHead's fallback order: before </head>, else
     * after <head ...>, else after <html ...> inside a new head element.
     */
    private static final Pattern HTML_HEAD_OPEN_PATTERN = Pattern.compile("(?i)<head\\b[^>]*>");
    private static final Pattern HTML_HEAD_CLOSE_PATTERN = Pattern.compile("(?i)</head>");
    private static final Pattern HTML_HTML_OPEN_PATTERN = Pattern.compile("(?i)<html\\b[^>]*>");
    /**
     * Only a presence test: any "<html" token, in any case, makes the content count as a full
     * document rather than a fragment to wrap.
     */
    private static final Pattern HTML_TAG_PATTERN = Pattern.compile("(?i)<html\\b");
    /**
     * Detects an existing meta element with a charset attribute anywhere in the text, so
     * ensureHtmlCharsetAndFont does not add a second declaration.
     */
    private static final Pattern HTML_CHARSET_PATTERN = Pattern.compile("(?i)<meta\\b[^>]*charset\\s*=");
    /**
     * Matches an empty script element whose src is the leave-form axios library at the fixed
     * remote host, optionally minified and with a query, allowing other attributes before and
     * after; backreference \1 forces the closing quote to match the opening one. The diagnostics
     * script is inserted right after this element, and its presence is one of the three trust
     * checks.
     */
    private static final Pattern DELAYED_LEAVE_FORM_AXIOS_SCRIPT_PATTERN = Pattern.compile(
            "(?is)<script\\b"
                    + "(?:\\s+[A-Za-z_:][A-Za-z0-9_.:-]*(?:\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s\"'=<>`]+))?)*"
                    + "\\s+src\\s*=\\s*(['\"])https://app\\.corp\\.example/testMso/js/axios(?:\\.min)?\\.js(?:\\?[^\\\"'<>]*)?\\1"
                    + "(?:\\s+[A-Za-z_:][A-Za-z0-9_.:-]*(?:\\s*=\\s*(?:\"[^\"]*\"|'[^']*'|[^\\s\"'=<>`]+))?)*"
                    + "\\s*>\\s*</script>");
    /**
     * Finds a data-uuid attribute holding an 8-4-4-4-12 hex UUID in either letter case, in
     * matching quotes; group 2 is the UUID that becomes the session's expected value.
     */
    private static final Pattern DELAYED_LEAVE_FORM_UUID_PATTERN = Pattern.compile(
            "(?i)data-uuid\\s*=\\s*(['\"])([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})\\1");
    /**
     * The bare UUID shape, used with matches() so an empty or malformed extracted value fails
     * validation as a whole string.
     */
    private static final Pattern DELAYED_LEAVE_FORM_UUID_VALUE_PATTERN = Pattern.compile(
            "(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    /**
     * Finds a data-appid attribute of 1 to 128 letters, digits, dots, underscores or hyphens in
     * matching quotes; group 2 seeds the session's allowed application IDs.
     */
    private static final Pattern DELAYED_LEAVE_FORM_APPLICATION_ID_PATTERN = Pattern.compile(
            "(?i)data-appid\\s*=\\s*(['\"])([A-Za-z0-9._-]{1,128})\\1");
    /**
     * Validates application IDs with the same character set and length limit as the data-appid
     * pattern, so IDs learned from upstream JSON and IDs found in the page obey one rule.
     */
    private static final Pattern DELAYED_LEAVE_FORM_APPLICATION_ID_VALUE_PATTERN =
            Pattern.compile("[A-Za-z0-9._-]{1,128}");
    /**
     * Group 1 keeps the attribute name and its spacing around '=', group 2 the quote character,
     * and the trailing slash of the remote base is optional; the rewrite replaces only the URL
     * between the quotes.
     */
    private static final Pattern DELAYED_LEAVE_FORM_BASE_URL_PATTERN = Pattern.compile(
            "(?i)(data-baseurl\\s*=\\s*)(['\"])https://app\\.corp\\.example/mobile_approve_alpha/?\\2");
    /**
     * Only a loopback URL with a 1 to 5 digit port and a 32-hex token may replace the page's base
     * URL; that is exactly the shape handleLocalJcefHtmlRequest builds from a dashless random
     * UUID.
     */
    private static final Pattern DELAYED_LEAVE_FORM_LOCAL_PROXY_BASE_PATTERN = Pattern.compile(
            "http://localhost:[0-9]{1,5}/leave-form-api/[0-9a-f]{32}");
    /**
     * Whole-target pattern: group 1 is the 32-hex session token, group 2 one of six upstream
     * paths, group 3 the raw query. Because matches() must consume the whole string, a detail path
     * followed by another segment, such as ".../v1/process/leave/7", matches none of them and is
     * rejected.
     */
    private static final Pattern DELAYED_LEAVE_FORM_PROXY_TARGET_PATTERN = Pattern.compile(
            "(?i)^/leave-form-api/([0-9a-f]{32})"
                    + "(/v1/auth/token_without_pwd|/v1/process/ai|/v1/process/leave/"
                    + "|/v1/common/attachment/upload|/v1/process/leave|/v1/process/updateStatus)(?:\\?(.*))?$");
    private static final String DELAYED_LEAVE_FORM_AUTH_PATH = "/v1/auth/token_without_pwd";
    private static final String DELAYED_LEAVE_FORM_DATA_PATH = "/v1/process/ai";
    /**
     * The trailing slash is what tells the detail endpoint apart from the submit endpoint below;
     * stage resolution compares the two paths case-insensitively.
     */
    private static final String DELAYED_LEAVE_FORM_DETAIL_PATH = "/v1/process/leave/";
    private static final String DELAYED_LEAVE_FORM_UPLOAD_PATH = "/v1/common/attachment/upload";
    private static final String DELAYED_LEAVE_FORM_SUBMIT_PATH = "/v1/process/leave";
    private static final String DELAYED_LEAVE_FORM_UPDATE_PATH = "/v1/process/updateStatus";
    /**
     * Every proxied call goes to this base plus one of the fixed paths above, so the served page
     * can choose the stage but not the host or path.
     */
    private static final String DELAYED_LEAVE_FORM_REMOTE_BASE_URL =
            "https://app.corp.example/mobile_approve_alpha";
    /**
     * Used for both the connect and the read timeout of each proxied upstream call, so one call
     * can wait up to 8 s for each.
     */
    private static final int DELAYED_LEAVE_FORM_PROXY_TIMEOUT_MS = 8000;
    /**
     * Response caps counted in chars: 64 Ki for the unauthenticated auth stage and 512 Ki for
     * every other stage; an upstream body beyond the cap becomes a 502 "response_too_large".
     */
    private static final int DELAYED_LEAVE_FORM_AUTH_MAX_RESPONSE_CHARS = 64 * 1024;
    private static final int DELAYED_LEAVE_FORM_DATA_MAX_RESPONSE_CHARS = 512 * 1024;
    /**
     * An Authorization header longer than this after trimming gets no stage and therefore a 403,
     * before any bearer syntax check runs.
     */
    private static final int DELAYED_LEAVE_FORM_MAX_BEARER_LENGTH = 4096;
    /**
     * Upper bound on Content-Length for the upload stage; a larger declared body resolves to no
     * stage and is refused with 403 before any byte is read.
     */
    private static final long DELAYED_LEAVE_FORM_UPLOAD_MAX_REQUEST_BYTES = 42991616L;
    /**
     * 1 MiB cap on the declared Content-Length of the JSON submit stage.
     */
    private static final long DELAYED_LEAVE_FORM_SUBMIT_MAX_REQUEST_BYTES = 1024L * 1024L;
    /**
     * A request may carry at most 64 header lines, each at most 8192 chars;
     * readLocalRequestHeaders and readLocalRequestLine throw IOException past these limits, and
     * the handler then logs it and closes the socket without writing a response.
     */
    private static final int LOCAL_HTML_MAX_HEADER_LINES = 64;
    private static final int LOCAL_HTML_MAX_HEADER_LINE_LENGTH = 8192;
    /**
     * Weak keys let an engine that is no longer referenced elsewhere drop out of this map; the
     * synchronized wrapper serialises access to the underlying WeakHashMap.
     */
    private static final Map<WebEngine, WebViewSafeContext> ENGINE_SAFE_CONTEXTS =
            Collections.synchronizedMap(new WeakHashMap<>());
    private static final int JCEF_NOTICE_NODE_CACHE_LIMIT = 32;
    /**
     * Embedded JCEF nodes keyed by trimmed message ID, created with a limit of 32 entries;
     * createJcefHtmlOpenNode_v2 returns a cached node instead of building a new browser for the
     * same message.
     */
    private static final Map<String, Node> JCEF_NOTICE_NODE_CACHE = BoundedLruCache.create(JCEF_NOTICE_NODE_CACHE_LIMIT);
    /**
     * Cache key shared by every message whose ID is null or blank, so all of them resolve to one
     * cached node.
     */
    private static final String JCEF_NOTICE_NULL_MSG_KEY = "__NULL_MSG_ID__";
    /**
     * Token-to-session map. A plain LinkedHashMap keeps insertion order, which
     * trimLocalJcefHtmlCache relies on to drop the oldest registrations first; request threads
     * read it while registrations write it, all through the synchronized wrapper.
     */
    private static final Map<String, LocalHtmlSession> JCEF_LOCAL_HTML_CACHE =
            Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Serialises startLocalJcefHtmlServer, so concurrent first registrations bind at most one
     * server socket.
     */
    private static final Object JCEF_LOCAL_HTML_SERVER_LOCK = new Object();
    /**
     * Session count kept after each registration; the 65th registration evicts the oldest token,
     * whose page then gets the expired 404.
     */
    private static final int JCEF_LOCAL_HTML_MAX_ENTRIES = 64;
    /**
     * Used both as the bind address and as the host in every generated URL, so the URLs point at
     * the interface the server listens on.
     */
    private static final String JCEF_LOCAL_HTML_HOST = "localhost";
    /**
     * Assigned only inside startLocalJcefHtmlServer under its lock; the port stays 0 until the
     * first successful start, and callers treat a port of 0 or less as "no server".
     */
    private static ServerSocket jcefLocalHtmlServerSocket;
    private static int jcefLocalHtmlServerPort;

    /**
     * GENERAL pages are served as registered; only CHATROOM sessions get base-URL rewriting,
     * diagnostics insertion and access to the leave-form proxy.
     */
    enum LocalHtmlSource {
        GENERAL,
        CHATROOM
    }

    /**
     * Per-token state: the raw HTML, its source, the UUID read from data-uuid at registration, and
     * a set of application IDs the detail and update stages may use, which grows as upstream form
     * responses name new IDs.
     */
    static final class LocalHtmlSession {
        private final String html;
        private final LocalHtmlSource source;
        private final String expectedUuid;
        /**
         * Concurrent set because request threads add learned IDs while other request threads take
         * snapshots of it for stage checks.
         */
        private final Set<String> allowedApplicationIds = ConcurrentHashMap.newKeySet();

        private LocalHtmlSession(
                String html,
                LocalHtmlSource source,
                String expectedUuid,
                String initialApplicationId) {
            // Null HTML becomes "" and a null source becomes GENERAL, so later regex scans and
            // isChatroom never see null.
            this.html = StringUtils.defaultString(html);
            this.source = source == null ? LocalHtmlSource.GENERAL : source;
            this.expectedUuid = StringUtils.defaultString(expectedUuid);
            // The initial ID comes from data-appid; when the page has none the extractor returns
            // "", which fails validation and adds nothing.
            allowApplicationId(initialApplicationId);
        }

        boolean isChatroom() {
            return source == LocalHtmlSource.CHATROOM;
        }

        /**
         * All three conditions must hold: a GENERAL session never allows an ID, and neither does a
         * malformed ID even if it somehow reached the set.
         */
        boolean allowsApplicationId(String value) {
            return isChatroom()
                    && isValidDelayedLeaveFormApplicationId(value)
                    && allowedApplicationIds.contains(value);
        }

        private void allowApplicationId(String value) {
            if (isValidDelayedLeaveFormApplicationId(value)) {
                allowedApplicationIds.add(value);
            }
        }

        /**
         * Immutable copy, so a stage check sees a fixed set even while a concurrent form response
         * adds an ID.
         */
        private Set<String> allowedApplicationIdsSnapshot() {
            return Set.copyOf(allowedApplicationIds);
        }
    }

    /**
     * Auto-resizing variant: height starts at maxHeight with no minimum, and after load the
     * HeightBridge can grow it to the reported content height.
     */
    public static WebView createWebView(String msgId, String html, double maxWidth, double maxHeight, boolean darkMode) {
        return createWebView(msgId, html, maxWidth, maxHeight, darkMode, true, LocalHtmlSource.GENERAL);
    }

    /**
     * Fixed variant: min, pref and max height all equal the given height and no height bridge is
     * injected.
     */
    public static WebView createFixedHeightWebView(String msgId, String html, double maxWidth, double height, boolean darkMode) {
        return createWebView(msgId, html, maxWidth, height, darkMode, false, LocalHtmlSource.GENERAL);
    }

    /**
     * Builds the same fixed-height WebView as createFixedHeightWebView with GENERAL source,
     * returned as a Node.
     */
    public static Node createFixedHeightContentNode_v1(String msgId, String html, double maxWidth, double height, boolean darkMode, String title) {
        return createWebView(msgId, html, maxWidth, height, darkMode, false, LocalHtmlSource.GENERAL);
    }

    /**
     * Returns a card with a title, a hint and an open button rather than an embedded view;
     * pressing the button serves the HTML from the loopback server and opens it in JCEF or the
     * system browser.
     */
    public static Node createFixedHeightContentNode(String msgId, String html, double maxWidth, double height, boolean darkMode, String title) {
        return createHtmlOpenCard(msgId, html, maxWidth, darkMode, title);
    }

    /**
     * CHATROOM source makes the WebView's loopback session eligible for leave-form base-URL
     * rewriting and proxied API calls.
     */
    public static Node createFixedHeightContentNode_v3(String msgId, String html, double maxWidth, double height, boolean darkMode, String title) {
        return createWebView(msgId, html, maxWidth, height, darkMode, false, LocalHtmlSource.CHATROOM);
    }

    /**
     * The title is trimmed and a blank title falls back to a fixed default label; colours switch
     * on darkMode only when the card is built, so a later theme switch does not restyle it.
     */
    private static Node createHtmlOpenCard(String msgId, String html, double width, boolean darkMode, String title) {
        String safeTitle = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(title), "表單");
        Label titleLabel = new Label(safeTitle);
        titleLabel.setWrapText(true);
        titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: 700;"
                + "-fx-text-fill:" + (darkMode ? "#f8fafc" : "#111827") + ";");

        Label hint = new Label(BelieveManager.getI18nUtil().get("ui.webForm.fullBrowser"));
        hint.setWrapText(true);
        hint.setStyle("-fx-font-size: 12px; -fx-text-fill:" + (darkMode ? "#cbd5e1" : "#64748b") + ";");

        Button openLink = new Button(BelieveManager.getI18nUtil().get("ui.webForm.open"));
        openLink.setFocusTraversable(false);
        openLink.setStyle("-fx-font-size: 13px; -fx-font-weight: 700;");
        // Opens on the primary-button press through an event filter and consumes the event there;
        // presses with other buttons return early and leave the event untouched.
        openLink.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
            if (event.getButton() != MouseButton.PRIMARY) {
                return;
            }
            event.consume();
            openHtmlInJcefOrExternal(msgId, html, safeTitle);
        });

        VBox container = new VBox(6, titleLabel, hint, openLink);
        container.setAlignment(Pos.CENTER_LEFT);
        container.setPadding(new Insets(10, 12, 10, 12));
        container.setMaxWidth(width);
        container.setPrefWidth(width);
        container.setStyle("-fx-background-color:" + (darkMode ? "#1f2937" : "#ffffff") + ";"
                + "-fx-background-radius: 10;"
                + "-fx-border-color:" + (darkMode ? "#374151" : "#d0d7e2") + ";"
                + "-fx-border-radius: 10;"
                + "-fx-border-width: 1;");
        return container;
    }

    /**
     * Normalises the HTML, registers it as a GENERAL session and opens the resulting loopback URL
     * in JCEF when that backend is ready. If JCEF is not ready or reports a failure, the same URL
     * goes to the system browser. A blank URL means the server could not start, and then nothing
     * opens; every exception is logged and swallowed.
     */
    private static void openHtmlInJcefOrExternal(String msgId, String html, String title) {
        try {
            String normalizedHtml = normalizeHtmlForJcefInline(html);
            String targetUrl = createLocalJcefHtmlUrl(msgId, normalizedHtml);
            if (StringUtils.isBlank(targetUrl)) {
                logger.warn("[HTML_FORM_OPEN] localhost html url blank msgId={}", msgId);
                return;
            }
            boolean opened = false;
            if (BrowserUtils.isJcefBackendReady()) {
                opened = JcefBrowserLauncher.openUrl(targetUrl, title);
                logger.info("[HTML_FORM_OPEN] open via JCEF msgId={} opened={} reason={}",
                        msgId, opened, JcefBrowserLauncher.getLastOpenFailureReason());
            }
            if (!opened) {
                logger.info("[HTML_FORM_OPEN] fallback external browser msgId={} localPage=true", msgId);
                BrowserUtils.openExternalLink(targetUrl);
            }
        } catch (Exception ex) {
            logger.warn("[HTML_FORM_OPEN] open failed msgId={}", msgId, ex);
        }
    }

    /**
     * Writes the raw HTML to a temp file and opens its file URL in the in-app browser when the
     * link is clicked.
     */
    private static Node createJcefHtmlOpenNode(String msgId, String html, double width, String title) {
        Label hint = new Label(BelieveManager.getI18nUtil().get("ui.jcef.openContent"));
        hint.setWrapText(true);
        hint.setStyle("-fx-font-size: 12px; -fx-text-fill: #64748b;");
        Hyperlink openLink = new Hyperlink("Open in embedded browser");
        openLink.setOnAction(event -> {
            try {
                // Write HTML to a temp file and open it in the in-app web view
                String safeName = (msgId == null) ? "notice_jcef" : "notice_jcef_" + msgId.replaceAll("[^a-zA-Z0-9_-]", "_");
                java.io.File tmpFile = new java.io.File(System.getProperty("java.io.tmpdir"), safeName + ".html");
                try (java.io.PrintWriter pw = new java.io.PrintWriter(tmpFile, StandardCharsets.UTF_8)) {
                    pw.print(html == null ? "" : html);
                }
                String url = tmpFile.toURI().toURL().toExternalForm();
                logger.info("[JCEF_DEBUG] tmpFile={} exists={} length={} url={}", tmpFile.getAbsolutePath(), tmpFile.exists(), tmpFile.length(), url);
                logger.info("[JCEF_DEBUG] jcefReady={}", BrowserUtils.isJcefBackendReady());
                BrowserUtils.openInAppWebViewDirect(url, title, false);
                logger.info("[JCEF_DEBUG] openInAppWebViewDirect invoked");
            } catch (Exception ex) {
                logger.warn("[JCEF_MIGRATION] open html in embedded browser failed msgId={}", msgId, ex);
            }
        });

        VBox container = new VBox(6, hint, openLink);
        container.setAlignment(Pos.CENTER_LEFT);
        container.setPadding(new Insets(6, 6, 6, 6));
        container.setMaxWidth(width);
        container.setPrefWidth(width);
        return container;
    }

    /**
     * Embeds a JCEF browser for the message, or returns a fixed-height WebView when JCEF is not
     * ready, node creation returns null or anything throws. The temp file is always written, but
     * its URL is used only when loopback registration returns a blank URL.
     */
    private static Node createJcefHtmlOpenNode_v2(String msgId, String html, double width, double height,
                                                 boolean darkMode, String title) {
        if (!BrowserUtils.isJcefBackendReady()) {
            return createFixedHeightWebView(msgId, html, width, height, darkMode);
        }
        // A blank ID maps to the shared null-ID key, and other IDs are trimmed, so " 42 " and "42"
        // share one cached node.
        String cacheKey = StringUtils.isBlank(msgId) ? JCEF_NOTICE_NULL_MSG_KEY : msgId.trim();
        Node cached = JCEF_NOTICE_NODE_CACHE.get(cacheKey);
        if (cached != null) {
            return cached;
        }
        try {
            String normalizedHtml = normalizeHtmlForJcefInline(html);
            String safeName = (msgId == null) ? "notice_jcef_v2" : "notice_jcef_v2_" + msgId.replaceAll("[^a-zA-Z0-9_-]", "_");
            java.io.File tmpFile = new java.io.File(System.getProperty("java.io.tmpdir"), safeName + ".html");
            try (java.io.PrintWriter pw = new java.io.PrintWriter(tmpFile, StandardCharsets.UTF_8)) {
                pw.print(normalizedHtml);
            }
            String url = tmpFile.toURI().toURL().toExternalForm();
            logger.info("[JCEF_V2] html temp file msgId={} exists={} length={} url={}", msgId, tmpFile.exists(), tmpFile.length(), url);
            String jcefUrl = createLocalJcefHtmlUrl(msgId, normalizedHtml);
            if (StringUtils.isBlank(jcefUrl)) {
                jcefUrl = url;
            }
            // Logs only whether the chosen target is a loopback URL, not the URL itself, which
            // would contain the session token.
            logger.info("[JCEF_V2] html load target msgId={} localhost={}", msgId, jcefUrl.startsWith("http://localhost:"));

            Node jcefNode = BrowserUtils.createEmbeddedJcefNode_v2(jcefUrl, width, height, title);
            if (jcefNode == null) {
                return createFixedHeightWebView(msgId, html, width, height, darkMode);
            }
            VBox container = new VBox(jcefNode);
            container.setAlignment(Pos.CENTER_LEFT);
            container.setPadding(new Insets(0));
            container.setMaxWidth(width);
            container.setPrefWidth(width);
            // putIfAbsent keeps whichever node reached the cache first; when another call won the
            // race, that node is returned and this container is discarded without a listener.
            Node existing = JCEF_NOTICE_NODE_CACHE.putIfAbsent(cacheKey, container);
            Node result = existing != null ? existing : container;
            if (existing == null) {
                // Evicts the node once it leaves its scene; remove(key, value) deletes the entry
                // only while it still maps to this container, so a newer node cached under the
                // same key survives.
                container.sceneProperty().addListener((obs, oldScene, newScene) -> {
                    if (newScene == null) {
                        JCEF_NOTICE_NODE_CACHE.remove(cacheKey, container);
                    }
                });
            }
            return result;
        } catch (Exception ex) {
            logger.warn("[JCEF_V2] create embedded jcef failed msgId={}", msgId, ex);
            return createFixedHeightWebView(msgId, html, width, height, darkMode);
        }
    }

    private static String createLocalJcefHtmlUrl(String msgId, String html) {
        return createLocalJcefHtmlUrl(msgId, html, LocalHtmlSource.GENERAL);
    }

    /**
     * Starts the server if needed, stores a session under a dashless random UUID (32 hex chars,
     * the shape the proxy pattern expects) and trims the map. The request handler finds the
     * session by the token query parameter alone. Any failure yields "", which callers treat as
     * "use the fallback".
     */
    private static String createLocalJcefHtmlUrl(String msgId, String html, LocalHtmlSource source) {
        try {
            startLocalJcefHtmlServer();
            // The port stays 0 when the server never started, so "" is returned instead of a URL
            // that would point at port 0.
            if (jcefLocalHtmlServerPort <= 0) {
                return "";
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            JCEF_LOCAL_HTML_CACHE.put(token, createLocalHtmlSession(html, source));
            trimLocalJcefHtmlCache();
            logger.info("[JCEF_V2] registered localhost html msgId={} port={} length={} sessionCreated=true",
                    msgId, jcefLocalHtmlServerPort, StringUtils.defaultString(html).length());
            return "http://" + JCEF_LOCAL_HTML_HOST + ":" + jcefLocalHtmlServerPort + "/notice-html?token=" + token;
        } catch (Exception ex) {
            logger.warn("[JCEF_V2] register localhost html failed msgId={}", msgId, ex);
            return "";
        }
    }

    /**
     * Drops entries in registration order, oldest first, until 64 remain; an older page still in
     * use can lose its session and then get the "expired" 404.
     */
    private static void trimLocalJcefHtmlCache() {
        // Iterating a key set taken from a synchronizedMap has to happen while holding the map's
        // own lock; the wrapper does not lock iterators by itself.
        synchronized (JCEF_LOCAL_HTML_CACHE) {
            Iterator<String> keys = JCEF_LOCAL_HTML_CACHE.keySet().iterator();
            while (JCEF_LOCAL_HTML_CACHE.size() > JCEF_LOCAL_HTML_MAX_ENTRIES && keys.hasNext()) {
                keys.next();
                keys.remove();
            }
        }
    }

    /**
     * Idempotent while the socket is open: the first call binds an ephemeral port (0) on the
     * loopback address with a backlog of 50 and starts a daemon accept thread, which does not keep
     * the JVM alive. After the socket closes, the next call binds a new port, and earlier URLs
     * that used the old port no longer reach it.
     */
    private static void startLocalJcefHtmlServer() throws IOException {
        synchronized (JCEF_LOCAL_HTML_SERVER_LOCK) {
            if (jcefLocalHtmlServerSocket != null && !jcefLocalHtmlServerSocket.isClosed()) {
                return;
            }
            // Runs before binding, so Java HTTP clients that honour these system properties reach
            // the loopback server directly rather than through a configured proxy.
            ensureLocalhostProxyBypass();
            jcefLocalHtmlServerSocket = new ServerSocket(0, 50, InetAddress.getByName(JCEF_LOCAL_HTML_HOST));
            jcefLocalHtmlServerPort = jcefLocalHtmlServerSocket.getLocalPort();
            Thread thread = new Thread(WebViewUtils::localJcefHtmlAcceptLoop, "jcef-local-html-server");
            thread.setDaemon(true);
            thread.start();
            logger.info("[JCEF_V2] localhost html server started port={}", jcefLocalHtmlServerPort);
        }
    }

    private static void ensureLocalhostProxyBypass() {
        appendNonProxyHosts("http.nonProxyHosts");
        appendNonProxyHosts("https.nonProxyHosts");
    }

    /**
     * Appends each loopback pattern that is not already listed, joined with '|'. An empty property
     * becomes "localhost|127.*|[::1]|0:0:0:0:0:0:0:1", and "intranet" becomes
     * "intranet|localhost|127.*|...". The property is written and logged only when the value
     * changed.
     */
    private static void appendNonProxyHosts(String propertyName) {
        String existing = StringUtils.defaultString(System.getProperty(propertyName));
        String merged = existing;
        for (String hostPattern : new String[]{"localhost", "127.*", "[::1]", "0:0:0:0:0:0:0:1"}) {
            if (!containsNonProxyHost(merged, hostPattern)) {
                merged = StringUtils.isBlank(merged) ? hostPattern : merged + "|" + hostPattern;
            }
        }
        if (!existing.equals(merged)) {
            System.setProperty(propertyName, merged);
            logger.info("[LOCAL_HTML_PROXY] set {}={}", propertyName, merged);
        }
    }

    private static boolean containsNonProxyHost(String value, String hostPattern) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        for (String token : value.split("\\|")) {
            if (hostPattern.equalsIgnoreCase(token.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each accepted connection is handed to its own daemon thread, so one slow client does not
     * block others; accept errors are ignored and the loop ends once the socket is closed or
     * cleared.
     */
    private static void localJcefHtmlAcceptLoop() {
        while (jcefLocalHtmlServerSocket != null && !jcefLocalHtmlServerSocket.isClosed()) {
            try {
                Socket client = jcefLocalHtmlServerSocket.accept();
                Thread handler = new Thread(() -> handleLocalJcefHtmlRequest(client), "jcef-local-html-request");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException ignored) {
                // Server was stopped or a transient socket error occurred.
            }
        }
    }

    /**
     * Handles one request per connection: read the request line and headers, route proxy paths,
     * otherwise look up the token's session and serve its HTML. Chatroom HTML is prepared again on
     * every request. The try-with-resources closes the socket after the single response, matching
     * the "Connection: close" header.
     */
    private static void handleLocalJcefHtmlRequest(Socket client) {
        try {
            try (Socket ignored = client;
                 InputStream in = client.getInputStream();
                 OutputStream out = client.getOutputStream()) {
                String requestLine = readLocalRequestLine(in);
                // Null means the client closed the connection before sending any byte, and it gets
                // a 400 with an empty body.
                if (requestLine == null || requestLine.length() > LOCAL_HTML_MAX_HEADER_LINE_LENGTH) {
                    writeLocalHtmlResponse(out, 400, "", "text/plain; charset=utf-8");
                    return;
                }
                Map<String, String> headers = readLocalRequestHeaders(in);
                String requestMethod = extractLocalRequestMethod(requestLine);
                String requestTarget = extractLocalRequestTarget(requestLine);
                // Proxy paths are routed before any token lookup. An unsupported method, or a POST
                // to a non-proxy path, yields an empty target, which falls through to a blank
                // token and a 204.
                if (requestTarget.startsWith("/leave-form-api/")) {
                    handleDelayedLeaveFormProxyRequest(out, in, requestMethod, requestTarget, headers);
                    return;
                }
                String token = extractLocalHtmlToken(requestLine);
                // A request without a token, such as a GET of /favicon.ico, gets an empty 204
                // instead of an error page.
                if (StringUtils.isBlank(token)) {
                    writeLocalHtmlResponse(out, 204, "", "text/plain; charset=utf-8");
                    return;
                }
                LocalHtmlSession session = JCEF_LOCAL_HTML_CACHE.get(token);
                // The token is unknown: either it was never issued or it was evicted by the
                // 64-entry trim.
                if (session == null) {
                    logger.warn("[JCEF_V2] localhost html session expired");
                    writeLocalHtmlResponse(out, 404,
                            "<!doctype html><html><body>HTML content expired. Please reload message.</body></html>",
                            "text/html; charset=utf-8");
                    return;
                }
                String html = session.html;
                // The proxy base is built from this same token, so the page's API calls come back
                // to this server and resolve to the same session.
                if (session.isChatroom()) {
                    String uuid = session.expectedUuid;
                    boolean knownTemplate = hasTrustedDelayedLeaveFormConfiguration(html);
                    String proxyBaseUrl = "http://" + JCEF_LOCAL_HTML_HOST + ":"
                            + jcefLocalHtmlServerPort + "/leave-form-api/" + token;
                    // Preparation works on a copy each time; the session keeps the raw HTML, so
                    // repeated requests give the same result rather than stacking insertions.
                    String preparedHtml = prepareLocalHtmlForServing(session, proxyBaseUrl);
                    // Logs only booleans about the prepared page and never the UUID, token or
                    // HTML.
                    logger.info("[LEAVE_FORM_H5_FLOW] knownTemplate={} htmlUuidValid={} "
                            + "diagnosticsInstalled={} proxyConfigured={}",
                            knownTemplate,
                            StringUtils.isNotBlank(uuid),
                            preparedHtml.contains(DELAYED_LEAVE_FORM_DIAGNOSTICS_ID),
                            preparedHtml.contains("data-baseurl='" + proxyBaseUrl + "'")
                                    || preparedHtml.contains("data-baseurl=\"" + proxyBaseUrl + "\""));
                    html = preparedHtml;
                }
                logger.info("[JCEF_V2] serving localhost html length={}", html.length());
                writeLocalHtmlResponse(out, 200, html, "text/html; charset=utf-8");
            }
        } catch (Exception ex) {
            logger.warn("[JCEF_V2] localhost html request failed", ex);
        }
    }

    /**
     * Header names are trimmed and lower-cased with Locale.ROOT, and values trimmed. The first
     * occurrence of a repeated name wins through putIfAbsent, and lines with no colon or a leading
     * colon are skipped. An empty line or end of stream ends the headers; 64 lines without one
     * raise IOException.
     */
    private static Map<String, String> readLocalRequestHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (int index = 0; index < LOCAL_HTML_MAX_HEADER_LINES; index++) {
            String line = readLocalRequestLine(in);
            if (line == null || line.isEmpty()) {
                return headers;
            }
            if (line.length() > LOCAL_HTML_MAX_HEADER_LINE_LENGTH) {
                throw new IOException("local request header too long");
            }
            int separator = line.indexOf(':');
            if (separator > 0) {
                String name = line.substring(0, separator).trim().toLowerCase(java.util.Locale.ROOT);
                String value = line.substring(separator + 1).trim();
                headers.putIfAbsent(name, value);
            }
        }
        throw new IOException("too many local request headers");
    }

    /**
     * Reads one byte at a time straight from the socket stream without buffering, so body bytes
     * after the headers remain unread for copyLocalRequestBody. CR is dropped wherever it appears
     * and bytes map to chars as ISO-8859-1. A bare CRLF returns "", and null is returned only when
     * the stream ends before any byte.
     */
    private static String readLocalRequestLine(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        StringBuilder line = new StringBuilder(128);
        boolean sawByte = false;
        int next;
        while ((next = in.read()) >= 0) {
            sawByte = true;
            if (next == '\n') {
                break;
            }
            if (next == '\r') {
                continue;
            }
            if (line.length() >= LOCAL_HTML_MAX_HEADER_LINE_LENGTH) {
                throw new IOException("local request header too long");
            }
            line.append((char) (next & 0xFF));
        }
        return sawByte ? line.toString() : null;
    }

    /**
     * Exactly three space-separated parts and a case-sensitive GET or POST: "GET /x HTTP/1.1"
     * gives "GET". Both "get /x HTTP/1.1" and "GET  /x HTTP/1.1", whose double space produces an
     * empty fourth part, give "".
     */
    private static String extractLocalRequestMethod(String requestLine) {
        if (StringUtils.isBlank(requestLine)) {
            return "";
        }
        String[] parts = requestLine.split(" ");
        if (parts.length != 3 || (!"GET".equals(parts[0]) && !"POST".equals(parts[0]))) {
            return "";
        }
        return parts[0];
    }

    /**
     * Returns the raw target only for an accepted method, and accepts POST only for leave-form
     * proxy paths, so every other POST ends as the handler's 204.
     */
    private static String extractLocalRequestTarget(String requestLine) {
        if (StringUtils.isBlank(requestLine)) {
            return "";
        }
        String[] parts = requestLine.split(" ");
        String method = extractLocalRequestMethod(requestLine);
        if (parts.length != 3 || StringUtils.isBlank(method)) {
            return "";
        }
        if ("POST".equals(method) && !parts[1].startsWith("/leave-form-api/")) {
            return "";
        }
        return StringUtils.defaultString(parts[1]);
    }

    /**
     * A target that is not exactly one of the six proxy paths gets a JSON 404. Otherwise the token
     * from the path selects the session, and a missing session, a GENERAL session, a page without
     * all three trust markers or an unresolvable stage gets a JSON 403 before any upstream
     * connection.
     */
    private static void handleDelayedLeaveFormProxyRequest(
            OutputStream out,
            InputStream in,
            String requestMethod,
            String requestTarget,
            Map<String, String> headers) throws IOException {
        Matcher targetMatcher = DELAYED_LEAVE_FORM_PROXY_TARGET_PATTERN
                .matcher(StringUtils.defaultString(requestTarget));
        if (!targetMatcher.matches()) {
            writeLocalHtmlResponse(out, 404, "{\"error\":\"not_found\"}", "application/json; charset=utf-8");
            return;
        }
        String sessionToken = targetMatcher.group(1);
        LocalHtmlSession session = JCEF_LOCAL_HTML_CACHE.get(sessionToken);
        // A missing session leaves the expected UUID empty, which alone makes stage resolution
        // return "".
        String sourceHtml = session == null ? "" : session.html;
        String expectedUuid = session == null ? "" : session.expectedUuid;
        String authorization = headers == null
                ? ""
                : StringUtils.defaultString(headers.get("authorization"));
        String contentType = headers == null ? "" : StringUtils.defaultString(headers.get("content-type"));
        // 0 when the header is absent and -1 when it is malformed; either fails the POST stages,
        // which need a positive length.
        long contentLength = parseLocalRequestContentLength(headers);
        String stage = resolveDelayedLeaveFormProxyStage(
                requestMethod, requestTarget, sessionToken, expectedUuid,
                session == null ? Set.of() : session.allowedApplicationIdsSnapshot(),
                authorization, contentType, contentLength);
        if (session == null
                || !session.isChatroom()
                || !hasTrustedDelayedLeaveFormConfiguration(sourceHtml)
                || StringUtils.isBlank(stage)) {
            writeLocalHtmlResponse(out, 403, "{\"error\":\"forbidden\"}", "application/json; charset=utf-8");
            return;
        }
        proxyDelayedLeaveFormRequest(
                out, in, requestMethod, stage, session, expectedUuid,
                requestTarget, authorization, contentType, contentLength);
    }

    /**
     * Rebuilds the upstream URL on this side instead of forwarding the page's query. The auth and
     * form stages take the session UUID as "code" or "uid". The detail and update stages re-encode
     * only applicationId and formID, plus the UUID as "uid" for update. Upload and submit get no
     * query. Any exception becomes a JSON 502 "upstream_unavailable".
     */
    private static void proxyDelayedLeaveFormRequest(
            OutputStream out,
            InputStream in,
            String requestMethod,
            String stage,
            LocalHtmlSession session,
            String uuid,
            String requestTarget,
            String authorization,
            String contentType,
            long contentLength) throws IOException {
        // Auth is the only stage sent without the page's Authorization header and with the smaller
        // response cap; every other stage is protected.
        boolean protectedStage = !"auth".equals(stage);
        String path;
        String query;
        if ("detail".equals(stage)) {
            path = DELAYED_LEAVE_FORM_DETAIL_PATH;
            query = buildDelayedLeaveFormProxyQuery(stage, uuid, requestTarget);
        } else if ("auth".equals(stage) || "form".equals(stage)) {
            // Inside this branch protectedStage can only mean "form", so it picks the data path
            // and "uid"; for "auth" it picks the token path and "code".
            path = protectedStage ? DELAYED_LEAVE_FORM_DATA_PATH : DELAYED_LEAVE_FORM_AUTH_PATH;
            String parameter = protectedStage ? "uid" : "code";
            query = parameter + "=" + URLEncoder.encode(uuid, StandardCharsets.UTF_8);
        } else if ("update".equals(stage)) {
            path = DELAYED_LEAVE_FORM_UPDATE_PATH;
            query = buildDelayedLeaveFormProxyQuery(stage, uuid, requestTarget);
        } else {
            path = "upload".equals(stage)
                    ? DELAYED_LEAVE_FORM_UPLOAD_PATH
                    : DELAYED_LEAVE_FORM_SUBMIT_PATH;
            query = "";
        }
        // The "&_t=<current millis>" suffix sits inside the conditional, so it is added only when
        // a query exists and upload or submit URLs carry no query string at all.
        String targetUrl = DELAYED_LEAVE_FORM_REMOTE_BASE_URL + path
                + (StringUtils.isBlank(query) ? "" : "?" + query
                + "&_t=" + System.currentTimeMillis());
        int maxResponseChars = protectedStage
                ? DELAYED_LEAVE_FORM_DATA_MAX_RESPONSE_CHARS
                : DELAYED_LEAVE_FORM_AUTH_MAX_RESPONSE_CHARS;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(targetUrl).openConnection();
            connection.setRequestMethod(requestMethod);
            connection.setConnectTimeout(DELAYED_LEAVE_FORM_PROXY_TIMEOUT_MS);
            connection.setReadTimeout(DELAYED_LEAVE_FORM_PROXY_TIMEOUT_MS);
            connection.setUseCaches(false);
            // Redirects are not followed, so a 3xx from upstream is relayed with its status and
            // body instead of being fetched from another location.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            if (protectedStage) {
                connection.setRequestProperty("Authorization", authorization);
            }
            // POST bodies are streamed with the Content-Length the client declared, which stage
            // resolution already required to be positive and within the stage's cap; if the client
            // sends fewer bytes, copyLocalRequestBody throws and the catch answers 502.
            if ("POST".equals(requestMethod)) {
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(contentLength);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream requestBody = connection.getOutputStream()) {
                    copyLocalRequestBody(in, requestBody, contentLength);
                }
            }
            int status = connection.getResponseCode();
            String body = readDelayedLeaveFormProxyResponse(connection, status, maxResponseChars);
            // Null signals that the body passed the stage's char cap; an empty string only means
            // upstream sent no readable stream.
            if (body == null) {
                logger.warn("[LEAVE_FORM_H5_PROXY] stage={} unavailable reason=response_too_large", stage);
                writeLocalHtmlResponse(out, 502,
                        "{\"error\":\"response_too_large\"}", "application/json; charset=utf-8");
                return;
            }
            logger.info("[LEAVE_FORM_H5_PROXY] stage={} httpStatus={} bearerPresent={}",
                    stage, status, protectedStage);
            // Runs before the reply is written, so an application ID named in a successful form
            // response is already allowed when the page makes its next detail or update call.
            learnDelayedLeaveFormApplicationId(session, stage, status, body);
            // The upstream status code is relayed as is, but upstream headers are not; the reply
            // is always JSON-typed, and codes missing from the reason table are labelled
            // "Response".
            writeLocalHtmlResponse(out, status, body, "application/json; charset=utf-8");
        } catch (Exception ex) {
            logger.warn("[LEAVE_FORM_H5_PROXY] stage={} unavailable reason={}",
                    stage, ex.getClass().getSimpleName());
            writeLocalHtmlResponse(out, 502,
                    "{\"error\":\"upstream_unavailable\"}", "application/json; charset=utf-8");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Keeps only the named parameters, decoded and then re-encoded. A detail target whose query is
     * "applicationId=A1&formID=F9&x=1" becomes "applicationId=A1&formID=F9"; update adds
     * "uid=<session UUID>" in front. Other stages get "".
     */
    static String buildDelayedLeaveFormProxyQuery(
            String stage,
            String uuid,
            String requestTarget) {
        String applicationId = extractQueryParameterFromTarget(requestTarget, "applicationId");
        String formId = extractQueryParameterFromTarget(requestTarget, "formID");
        if ("detail".equals(stage)) {
            return "applicationId=" + URLEncoder.encode(applicationId, StandardCharsets.UTF_8)
                    + "&formID=" + URLEncoder.encode(formId, StandardCharsets.UTF_8);
        }
        if ("update".equals(stage)) {
            return "uid=" + URLEncoder.encode(StringUtils.defaultString(uuid), StandardCharsets.UTF_8)
                    + "&applicationId=" + URLEncoder.encode(applicationId, StandardCharsets.UTF_8)
                    + "&formID=" + URLEncoder.encode(formId, StandardCharsets.UTF_8);
        }
        return "";
    }

    /**
     * Copies exactly contentLength bytes in chunks of at most 16 KiB and never reads past that
     * length; 40000 bytes arrive as reads of up to 16384, 16384 and 7232. A non-positive length or
     * an early end of stream throws.
     */
    private static void copyLocalRequestBody(
            InputStream in,
            OutputStream out,
            long contentLength) throws IOException {
        if (in == null || out == null || contentLength <= 0L) {
            throw new IOException("invalid local proxy request body");
        }
        byte[] buffer = new byte[16 * 1024];
        long remaining = contentLength;
        while (remaining > 0L) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read < 0) {
                throw new IOException("incomplete local proxy request body");
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
    }

    /**
     * Blank or absent gives 0; a negative, non-numeric or long-overflowing value gives -1. Either
     * result fails the POST checks, which need a value above 0.
     */
    private static long parseLocalRequestContentLength(Map<String, String> headers) {
        if (headers == null) {
            return 0L;
        }
        String raw = StringUtils.trimToEmpty(headers.get("content-length"));
        if (raw.isEmpty()) {
            return 0L;
        }
        try {
            long value = Long.parseLong(raw);
            return value < 0L ? -1L : value;
        } catch (NumberFormatException invalidLength) {
            return -1L;
        }
    }

    /**
     * Reads the input stream for 2xx and 3xx and the error stream otherwise, which may be null and
     * then gives "". Counting is in chars: with a cap of 65536, sixteen full 4096-char reads reach
     * exactly 65536 and still succeed if the stream ends, but one more char returns null.
     */
    private static String readDelayedLeaveFormProxyResponse(
            HttpURLConnection connection,
            int status,
            int maxResponseChars) throws IOException {
        InputStream stream = status >= 200 && status < 400
                ? connection.getInputStream()
                : connection.getErrorStream();
        if (stream == null) {
            return "";
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            StringBuilder body = new StringBuilder(Math.min(4096, maxResponseChars));
            char[] buffer = new char[4096];
            int read;
            while ((read = reader.read(buffer)) >= 0) {
                if (body.length() + read > maxResponseChars) {
                    return null;
                }
                body.append(buffer, 0, read);
            }
            return body.toString();
        }
    }

    /**
     * Returns the first parameter whose raw, undecoded key is "token", with its value URL-decoded;
     * "GET /notice-html?a=1&token=abc HTTP/1.1" gives "abc". Malformed percent escapes make the
     * whole lookup return "".
     */
    private static String extractLocalHtmlToken(String requestLine) {
        try {
            String path = extractLocalRequestTarget(requestLine);
            int queryIndex = path.indexOf('?');
            // A target with no '?' or ending in '?' has no query to scan.
            if (queryIndex < 0 || queryIndex + 1 >= path.length()) {
                return "";
            }
            String query = path.substring(queryIndex + 1);
            for (String pair : query.split("&")) {
                int equalsIndex = pair.indexOf('=');
                String key = equalsIndex >= 0 ? pair.substring(0, equalsIndex) : pair;
                if ("token".equals(key)) {
                    String value = equalsIndex >= 0 ? pair.substring(equalsIndex + 1) : "";
                    return URLDecoder.decode(value, StandardCharsets.UTF_8);
                }
            }
            return "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Element id of the injected diagnostics script; its double-quoted presence in the HTML marks
     * the script as installed and tells prepareLocalHtmlForServing that preparation succeeded.
     */
    private static final String DELAYED_LEAVE_FORM_DIAGNOSTICS_ID =
            "__believe_leave_form_h5_diagnostics";

    /**
     * Inserts the diagnostics script right after the first axios script element, so it runs after
     * axios is defined and before later scripts can call axios.create. HTML that already has the
     * marker, or lacks that script element, is returned unchanged, so repeated calls insert at
     * most one copy.
     */
    static String prepareDelayedLeaveFormDiagnosticsHtml(String html) {
        String safeHtml = StringUtils.defaultString(html);
        if (safeHtml.contains("id=\"" + DELAYED_LEAVE_FORM_DIAGNOSTICS_ID + "\"")) {
            return safeHtml;
        }
        Matcher matcher = DELAYED_LEAVE_FORM_AXIOS_SCRIPT_PATTERN.matcher(safeHtml);
        if (!matcher.find()) {
            return safeHtml;
        }
        return safeHtml.substring(0, matcher.end())
                + buildDelayedLeaveFormDiagnosticsScript()
                + safeHtml.substring(matcher.end());
    }

    /**
     * UUID and application ID are read once when the session is registered; later requests compare
     * against these stored values rather than scanning the page again.
     */
    static LocalHtmlSession createLocalHtmlSession(String html, LocalHtmlSource source) {
        String safeHtml = StringUtils.defaultString(html);
        return new LocalHtmlSession(
                safeHtml,
                source,
                extractDelayedLeaveFormUuid(safeHtml),
                extractDelayedLeaveFormApplicationId(safeHtml));
    }

    /**
     * GENERAL sessions and pages missing a trust marker are served unmodified. A prepared page
     * without the diagnostics marker is discarded in favour of the raw HTML, so the base-URL
     * rewrite is never served without the diagnostics script.
     */
    static String prepareLocalHtmlForServing(LocalHtmlSession session, String proxyBaseUrl) {
        if (session == null || !session.isChatroom()
                || !hasTrustedDelayedLeaveFormConfiguration(session.html)) {
            return session == null ? "" : session.html;
        }
        String prepared = prepareDelayedLeaveFormDesktopHtml(session.html, proxyBaseUrl);
        return prepared.contains("id=\"" + DELAYED_LEAVE_FORM_DIAGNOSTICS_ID + "\"")
                ? prepared
                : session.html;
    }

    static String prepareDelayedLeaveFormDesktopHtml(String html, String proxyBaseUrl) {
        String prepared = prepareDelayedLeaveFormDiagnosticsHtml(html);
        String safeProxyBaseUrl = StringUtils.defaultString(proxyBaseUrl).trim();
        if (!DELAYED_LEAVE_FORM_LOCAL_PROXY_BASE_PATTERN.matcher(safeProxyBaseUrl).matches()) {
            return prepared;
        }
        Matcher matcher = DELAYED_LEAVE_FORM_BASE_URL_PATTERN.matcher(prepared);
        if (!matcher.find()) {
            return prepared;
        }
        String replacement = matcher.group(1) + matcher.group(2)
                + safeProxyBaseUrl + matcher.group(2);
        // quoteReplacement stops replaceFirst from treating '$' or '\' in the replacement as group
        // references.
        return matcher.replaceFirst(Matcher.quoteReplacement(replacement));
    }

    /**
     * First data-uuid match only; "" when the page has none, which every later UUID check rejects.
     */
    static String extractDelayedLeaveFormUuid(String html) {
        Matcher matcher = DELAYED_LEAVE_FORM_UUID_PATTERN.matcher(StringUtils.defaultString(html));
        return matcher.find() ? matcher.group(2) : "";
    }

    /**
     * First data-appid match only; "" when absent, which LocalHtmlSession ignores.
     */
    static String extractDelayedLeaveFormApplicationId(String html) {
        Matcher matcher = DELAYED_LEAVE_FORM_APPLICATION_ID_PATTERN
                .matcher(StringUtils.defaultString(html));
        return matcher.find() ? matcher.group(2) : "";
    }

    private static boolean isValidDelayedLeaveFormApplicationId(String applicationId) {
        return DELAYED_LEAVE_FORM_APPLICATION_ID_VALUE_PATTERN
                .matcher(StringUtils.defaultString(applicationId)).matches();
    }

    /**
     * Only a 2xx form-stage response of a chatroom session can add an ID, read from
     * data.applicationid. A body {"data":{"applicationid":"A-17"}} allows "A-17", and a numeric
     * value is added in its string form. Null, object or array values, and IDs failing the 1 to
     * 128 char rule, add nothing.
     */
    static void learnDelayedLeaveFormApplicationId(
            LocalHtmlSession session,
            String stage,
            int httpStatus,
            String responseBody) {
        if (session == null || !session.isChatroom() || !"form".equals(stage)
                || httpStatus < 200 || httpStatus >= 300) {
            return;
        }
        try {
            JsonElement root = JsonParser.parseString(StringUtils.defaultString(responseBody));
            JsonElement data = root.isJsonObject() ? root.getAsJsonObject().get("data") : null;
            JsonElement value = data != null && data.isJsonObject()
                    ? data.getAsJsonObject().get("applicationid")
                    : null;
            if (value != null && value.isJsonPrimitive()) {
                session.allowApplicationId(value.getAsString());
            }
        } catch (RuntimeException ignored) {
            // Keep the protected endpoints closed when the upstream response is not parseable.
        }
    }

    /**
     * All three markers must be present: a well-formed data-uuid, a data-baseurl pointing at the
     * fixed remote base, and the axios script element. Each is searched across the whole page, not
     * tied to one element.
     */
    static boolean hasTrustedDelayedLeaveFormConfiguration(String html) {
        String safeHtml = StringUtils.defaultString(html);
        return DELAYED_LEAVE_FORM_UUID_VALUE_PATTERN
                .matcher(extractDelayedLeaveFormUuid(safeHtml)).matches()
                && DELAYED_LEAVE_FORM_BASE_URL_PATTERN.matcher(safeHtml).find()
                && DELAYED_LEAVE_FORM_AXIOS_SCRIPT_PATTERN.matcher(safeHtml).find();
    }

    /**
     * Convenience overload for a GET with no body; it delegates to the overload below.
     */
    static String resolveDelayedLeaveFormProxyStage(
            String requestTarget,
            String expectedSessionToken,
            String expectedUuid,
            String authorization) {
        return resolveDelayedLeaveFormProxyStage(
                "GET",
                requestTarget,
                expectedSessionToken,
                expectedUuid,
                authorization,
                "",
                0L);
    }

    /**
     * Overload that checks detail and update application IDs against a fixed single-entry set
     * instead of a session's learned IDs.
     */
    static String resolveDelayedLeaveFormProxyStage(
            String requestMethod,
            String requestTarget,
            String expectedSessionToken,
            String expectedUuid,
            String authorization,
            String contentType,
            long contentLength) {
        return resolveDelayedLeaveFormProxyStage(
                requestMethod,
                requestTarget,
                expectedSessionToken,
                expectedUuid,
                Set.of("TPWF"),
                authorization,
                contentType,
                contentLength);
    }

    /**
     * Returns one of "auth", "form", "detail", "update", "upload" or "submit", or "" to refuse.
     * The expected UUID must be well formed and the path token must equal the session token,
     * ignoring case. Auth needs only GET and code equal to the UUID. Every other stage first needs
     * a single-token Bearer header of at most 4096 chars, then its own method, parameter and body
     * checks.
     */
    static String resolveDelayedLeaveFormProxyStage(
            String requestMethod,
            String requestTarget,
            String expectedSessionToken,
            String expectedUuid,
            Set<String> expectedApplicationIds,
            String authorization,
            String contentType,
            long contentLength) {
        if (!DELAYED_LEAVE_FORM_UUID_VALUE_PATTERN
                .matcher(StringUtils.defaultString(expectedUuid)).matches()) {
            return "";
        }
        Matcher matcher = DELAYED_LEAVE_FORM_PROXY_TARGET_PATTERN
                .matcher(StringUtils.defaultString(requestTarget));
        if (!matcher.matches()
                || !StringUtils.equalsIgnoreCase(matcher.group(1), expectedSessionToken)) {
            return "";
        }
        String method = StringUtils.upperCase(
                StringUtils.trimToEmpty(requestMethod), java.util.Locale.ROOT);
        String path = matcher.group(2);
        String query = StringUtils.defaultString(matcher.group(3));
        if (DELAYED_LEAVE_FORM_AUTH_PATH.equalsIgnoreCase(path)) {
            // The decoded "code" must equal the session UUID ignoring case; a missing code gives
            // "", which never equals a valid UUID.
            return "GET".equals(method) && expectedUuid.equalsIgnoreCase(
                    extractQueryParameter(query, "code")) ? "auth" : "";
        }
        String safeAuthorization = StringUtils.defaultString(authorization).trim();
        // "Bearer" in any case, then whitespace, then one run of non-whitespace: "Bearer abc"
        // passes, while "Bearer a b" and "Basic abc" get no stage.
        if (safeAuthorization.length() > DELAYED_LEAVE_FORM_MAX_BEARER_LENGTH
                || !safeAuthorization.matches("(?i)^Bearer\\s+\\S+$")) {
            return "";
        }
        if (DELAYED_LEAVE_FORM_DATA_PATH.equalsIgnoreCase(path)) {
            return "GET".equals(method) && expectedUuid.equalsIgnoreCase(
                    extractQueryParameter(query, "uid")) ? "form" : "";
        }
        if (DELAYED_LEAVE_FORM_DETAIL_PATH.equalsIgnoreCase(path)) {
            String formId = extractQueryParameter(query, "formID");
            String applicationId = extractQueryParameter(query, "applicationId");
            // Detail does not check uid; it relies on the application ID being one the session
            // allows and on formID being 1 to 128 safe characters.
            return "GET".equals(method)
                    && expectedApplicationIds != null
                    && expectedApplicationIds.contains(applicationId)
                    && formId.matches("[A-Za-z0-9._-]{1,128}")
                    ? "detail" : "";
        }
        if (DELAYED_LEAVE_FORM_UPDATE_PATH.equalsIgnoreCase(path)) {
            String formId = extractQueryParameter(query, "formID");
            String applicationId = extractQueryParameter(query, "applicationId");
            return "GET".equals(method)
                    && expectedUuid.equalsIgnoreCase(extractQueryParameter(query, "uid"))
                    && expectedApplicationIds != null
                    && expectedApplicationIds.contains(applicationId)
                    && formId.matches("[A-Za-z0-9._-]{1,128}")
                    ? "update" : "";
        }
        // Upload and submit accept only POST with a positive declared length; a GET to either path
        // falls through to the final "".
        if ("POST".equals(method) && contentLength > 0L) {
            String safeContentType = StringUtils.trimToEmpty(contentType);
            if (DELAYED_LEAVE_FORM_UPLOAD_PATH.equalsIgnoreCase(path)) {
                // Accepts exactly one boundary parameter of 1 to 70 allowed characters, quoted or
                // bare, and nothing after it: "multipart/form-data; boundary=----abc123" passes,
                // while "multipart/form-data; charset=utf-8; boundary=x" fails.
                boolean validBoundary = safeContentType.matches(
                        "(?i)^multipart/form-data\\s*;\\s*boundary=(?:"
                                + "\"[A-Za-z0-9\'()+_,./:=?\\-]{1,70}\""
                                + "|[A-Za-z0-9\'()+_,./:=?\\-]{1,70})\\s*$");
                return contentLength <= DELAYED_LEAVE_FORM_UPLOAD_MAX_REQUEST_BYTES
                        && validBoundary ? "upload" : "";
            }
            if (DELAYED_LEAVE_FORM_SUBMIT_PATH.equalsIgnoreCase(path)) {
                return contentLength <= DELAYED_LEAVE_FORM_SUBMIT_MAX_REQUEST_BYTES
                        && safeContentType.matches("(?i)^application/json(?:\\s*;.*)?$")
                        ? "submit" : "";
            }
            return "";
        }
        return "";
    }

    /**
     * Splits at the first '?' and delegates, so a target without a query yields "".
     */
    private static String extractQueryParameterFromTarget(String requestTarget, String expectedName) {
        int queryIndex = StringUtils.defaultString(requestTarget).indexOf('?');
        return queryIndex < 0
                ? ""
                : extractQueryParameter(requestTarget.substring(queryIndex + 1), expectedName);
    }

    /**
     * Decodes both names and values, so "+" becomes a space and "uid=a%2Db&uid=c" gives "a-b" for
     * "uid" because the first match wins. A malformed escape anywhere before the match makes the
     * lookup return "".
     */
    private static String extractQueryParameter(String query, String expectedName) {
        try {
            for (String pair : StringUtils.defaultString(query).split("&")) {
                int equalsIndex = pair.indexOf('=');
                String rawName = equalsIndex >= 0 ? pair.substring(0, equalsIndex) : pair;
                if (expectedName.equals(URLDecoder.decode(rawName, StandardCharsets.UTF_8))) {
                    String rawValue = equalsIndex >= 0 ? pair.substring(equalsIndex + 1) : "";
                    return URLDecoder.decode(rawValue, StandardCharsets.UTF_8);
                }
            }
        } catch (IllegalArgumentException ignored) {
            return "";
        }
        return "";
    }

    /**
     * Creates a page-global state object of presence flags and status numbers, never the values
     * themselves. It wraps axios.create for one call only, restoring the original immediately. On
     * the first created instance it adds request and response interceptors that record the auth
     * code, returned token, bearer header, HTTP statuses and network errors for the auth and form
     * endpoints. Without axios.create it just removes its own script element.
     */
    private static String buildDelayedLeaveFormDiagnosticsScript() {
        return "<script id=\"" + DELAYED_LEAVE_FORM_DIAGNOSTICS_ID + "\">"
                + "(function(){"
                + "var script=document.currentScript;"
                + "var config=document.getElementById('app-config');"
                + "var state=window.__believeLeaveFormDiagnostics={"
                + "domUuidPresent:!!(config&&String(config.getAttribute('data-uuid')||'').trim()),"
                + "authUuidPresent:false,authHttpStatus:0,authErrorStatus:0,authNetworkError:false,"
                + "tokenResponsePresent:false,bearerHeaderPresent:false,formRequested:false,"
                + "formHttpStatus:0,formAppCodeOk:false,formErrorStatus:0,formNetworkError:false};"
                + "if(!window.axios||typeof window.axios.create!=='function'){"
                + "if(script){script.remove();}return;}"
                + "var originalCreate=window.axios.create;"
                + "window.axios.create=function(config){"
                + "window.axios.create=originalCreate;"
                + "var service=originalCreate.call(window.axios,config);"
                + "if(!service||!service.interceptors){return service;}"
                + "function targetOf(value){return String(value&&value.url||'');}"
                + "function isFormTarget(target){"
                + "return target.indexOf('v1/process/ai')>=0||target.indexOf('v1/process/leave/')>=0;}"
                + "function authorizationOf(value){"
                + "var headers=value&&value.headers||{};"
                + "if(typeof headers.get==='function'){"
                + "return headers.get('Authorization')||headers.get('authorization')||'';}"
                + "return headers.Authorization||headers.authorization||'';}"
                + "service.interceptors.request.use(function(request){"
                + "var target=targetOf(request);"
                + "if(target.indexOf('v1/auth/token_without_pwd')>=0){"
                + "state.authUuidPresent=!!String(request&&request.params&&request.params.code||'').trim();}"
                + "if(isFormTarget(target)){"
                + "state.formRequested=true;"
                + "state.bearerHeaderPresent=/^Bearer\\s+\\S+/.test(String(authorizationOf(request)));}"
                + "return request;});"
                + "service.interceptors.response.use(function(response){"
                + "var target=targetOf(response&&response.config);"
                + "if(target.indexOf('v1/auth/token_without_pwd')>=0){"
                + "var data=response&&response.data&&response.data.data;"
                + "state.authHttpStatus=Number(response&&response.status)||0;"
                + "state.tokenResponsePresent=!!(data&&String(data.token||'').trim());}"
                + "if(isFormTarget(target)){"
                + "state.formHttpStatus=Number(response&&response.status)||0;"
                + "state.formAppCodeOk=String(response&&response.data&&response.data.code||'')==='0';}"
                + "return response;},function(error){"
                + "var request=error&&error.config;"
                + "var target=targetOf(request);"
                + "if(target.indexOf('v1/auth/token_without_pwd')>=0){"
                + "state.authUuidPresent=!!String(request&&request.params&&request.params.code||'').trim();"
                + "state.authErrorStatus=Number(error&&error.response&&error.response.status)||0;"
                + "state.authNetworkError=!error||!error.response;}"
                + "if(isFormTarget(target)){"
                + "state.formRequested=true;"
                + "state.bearerHeaderPresent=/^Bearer\\s+\\S+/.test(String(authorizationOf(request)));"
                + "state.formErrorStatus=Number(error&&error.response&&error.response.status)||0;"
                + "state.formNetworkError=!error||!error.response;}"
                + "return Promise.reject(error);});"
                + "return service;};"
                + "if(script){script.remove();}"
                + "})();</script>";
    }

    /**
     * Reads the state object and returns a flat string such as
     * "available=1,domUuidPresent=1,authHttpStatus=200,...", with flags as 1 or 0 and statuses as
     * numbers, or "available=0" when the diagnostics never ran.
     */
    private static String buildDelayedLeaveFormDiagnosticsSnapshotScript() {
        return "(function(){"
                + "var s=window.__believeLeaveFormDiagnostics;"
                + "if(!s){return 'available=0';}"
                + "return 'available=1,'"
                + "+'domUuidPresent='+(s.domUuidPresent?1:0)+','"
                + "+'authUuidPresent='+(s.authUuidPresent?1:0)+','"
                + "+'authHttpStatus='+(Number(s.authHttpStatus)||0)+','"
                + "+'authErrorStatus='+(Number(s.authErrorStatus)||0)+','"
                + "+'authNetworkError='+(s.authNetworkError?1:0)+','"
                + "+'tokenResponsePresent='+(s.tokenResponsePresent?1:0)+','"
                + "+'bearerHeaderPresent='+(s.bearerHeaderPresent?1:0)+','"
                + "+'formRequested='+(s.formRequested?1:0)+','"
                + "+'formHttpStatus='+(Number(s.formHttpStatus)||0)+','"
                + "+'formAppCodeOk='+(s.formAppCodeOk?1:0)+','"
                + "+'formErrorStatus='+(Number(s.formErrorStatus)||0)+','"
                + "+'formNetworkError='+(s.formNetworkError?1:0);"
                + "})()";
    }

    /**
     * Content-Length counts UTF-8 bytes, not chars, so a two-character CJK body is sent as 6
     * bytes. Every response forbids caching, allows any origin and announces "Connection: close",
     * which the handler honours by closing the socket. Status codes missing from the table get the
     * reason "Response".
     */
    private static void writeLocalHtmlResponse(
            OutputStream out,
            int status,
            String body,
            String contentType) throws IOException {
        byte[] bytes = StringUtils.defaultString(body).getBytes(StandardCharsets.UTF_8);
        String reason = switch (status) {
            case 200 -> "OK";
            case 204 -> "No Content";
            case 400 -> "Bad Request";
            case 401 -> "Unauthorized";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 502 -> "Bad Gateway";
            default -> "Response";
        };
        String headers = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + contentType + "\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Cache-Control: no-store\r\n"
                + "Access-Control-Allow-Origin: *\r\n"
                + "Connection: close\r\n\r\n";
        out.write(headers.getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    /**
     * Runs the charset, bridge-stub and font injection of ensureHtmlCharsetAndFont with the
     * current language before the pages are opened outside a WebView.
     */
    private static String normalizeHtmlForJcefInline(String html) {
        String normalized = ensureHtmlCharsetAndFont(StringUtils.defaultString(html), resolveCurrentLanguageCode());
        // Quote the unquoted class attribute of the button group.
        normalized = normalized.replace("class=i-i button-group", "class=\"i-i button-group\"");
        return normalized;
    }

    private static WebView createWebView(String msgId, String html, double maxWidth, double maxHeight, boolean darkMode,
                                         boolean autoResizeHeight, LocalHtmlSource source) {
        WebView webView = new WebView();
        webView.setContextMenuEnabled(false);  // 禁用右鍵
        webView.setPrefWidth(maxWidth);
        webView.setMaxWidth(maxWidth);
        // Auto-resize leaves no minimum height, so HeightBridge alone sets the size; fixed mode
        // pins the minimum to the given height as well.
        webView.setMinHeight(autoResizeHeight ? Double.NEGATIVE_INFINITY : maxHeight);
        webView.setPrefHeight(maxHeight);
        webView.setMaxHeight(maxHeight);
        // Consuming MOUSE_DRAGGED in a filter stops the event during capture, so neither the page
        // nor any ancestor receives drag events.
        webView.addEventFilter(MouseEvent.MOUSE_DRAGGED, event -> event.consume());
        webView.getProperties().put(WEBVIEW_THEME_PROPERTY, darkMode);
        WebEngine engine = webView.getEngine();
        PublicWebViewBridge bridge = new PublicWebViewBridge(engine);
        webView.getProperties().put(WEBVIEW_BRIDGE_PROPERTY, bridge);
        // Reuses the WebView's existing context if one is stored and not disposed; the usage key
        // includes the message ID only when a new context is created.
        WebViewSafeContext safeContext = ensureInitialized(webView, "message.webview:" + msgId);
        // The visibility supplier counts a WebView with no scene as visible, so scripts gated with
        // requireVisible still run before it is attached.
        configureContext(safeContext, () -> true, () -> webView.getScene() == null || webView.isVisible());

        // 解碼 Unicode 轉義序列（如 \u6B64 -> 正常中文字符）
        html = UnicodeUtils.decodeIfUnicode(html, 0);

        // Only the literal text "solid #f5f5f5;" is swapped for a darker border; other light
        // colours in the message HTML are left to the injected theme script.
        if (darkMode) {
            html = html.replaceAll("solid #f5f5f5;", "solid #424242;");
        }
        // Define colors for dark/light mode (using var for easy switch later)
        String bgColor = darkMode ? "#2a2f3a" : "#ffffff";
        String textColor = darkMode ? "#eeeeee" : "#1f2937";
        String linkColor = darkMode ? "#7cb8ff" : "#2563eb";
        String borderColor = darkMode ? "#424242" : "#d0d7e2";
        String controlBg = darkMode ? "#374151" : "#ffffff";
        String controlText = darkMode ? "#f9fafb" : "#1f2937";
        // The font stack follows the session's current API language, which is "" if it cannot be
        // read.
        String webFontStack = FontManager.getWebFontStackForLanguage(resolveCurrentLanguageCode());
        String themedControlsCss = "button,input,select,textarea { background:var(--believe-control-bg) !important; color:var(--believe-control-text) !important; border:1px solid var(--believe-border) !important; border-radius:6px; }";
        String queryControlsScript = "  var controls = document.querySelectorAll('button, input, select, textarea');";
        // Used only for fragments. It supplies the CSS variables and the applyTheme, reportHeight,
        // bindLinksAndImages and switchMode functions that the success handler calls. reportHeight
        // sends the page's largest scroll or offset height, rounded up, plus 8 px: 312.4 becomes
        // 321. Full documents lack these functions, so those later calls fail inside
        // safeExecuteScript, which logs and returns null.
        String helperWrappedHtml = "<html><head>"
                + "<meta charset=\"UTF-8\">"
                + "<meta name=\"color-scheme\" content=\"light dark\">"
                + "<style>"
                + ":root { --believe-bg:" + bgColor
                + "; --believe-text:" + textColor
                + "; --believe-link:" + linkColor
                + "; --believe-border:" + borderColor
                + "; --believe-control-bg:" + controlBg
                + "; --believe-control-text:" + controlText + ";"
                + "}"
                + "html,body { margin:0; padding:0; line-height: 1.4; "
                + "max-width:" + (int)maxWidth + "px; "
                + "overflow:hidden; "
                + " font-family:" + webFontStack + " !important; "
                + "font-size:16px; word-wrap:break-word; background-color:var(--believe-bg) !important; color:var(--believe-text) !important; color-scheme:" + (darkMode ? "dark" : "light") + "; }"
                + "img { max-width:100%; height:auto; cursor:pointer; }"
                + "a { color:var(--believe-link) !important; text-decoration:none; cursor:pointer; }"
                + "a:hover { text-decoration:underline; }"
                + themedControlsCss
                + "button { padding:4px 10px; }"
                + "table, th, td { border-color:var(--believe-border) !important; }"
                + "@font-face { font-family:'EmojiFallback'; src: local('Segoe UI Emoji'), local('Noto Color Emoji'), local('Apple Color Emoji'), local('Segoe UI Symbol'); }"
                + "* { font-family:" + webFontStack + " !important; }"
                + "</style>"
                + "<script type='text/javascript'>"
                + "function forceSetStyle(el, name, value) {"
                + "  if (el && el.style) el.style.setProperty(name, value, 'important');"
                + "}"
                + "function applyTheme(darkMode) {"
                + "  var root = document.documentElement;"
                + "  var bg = darkMode ? '#2a2f3a' : '#ffffff';"
                + "  var text = darkMode ? '#eeeeee' : '#1f2937';"
                + "  var link = darkMode ? '#7cb8ff' : '#2563eb';"
                + "  var border = darkMode ? '#424242' : '#d0d7e2';"
                + "  var controlBg = darkMode ? '#374151' : '#ffffff';"
                + "  var controlText = darkMode ? '#f9fafb' : '#1f2937';"
                + "  root.style.setProperty('--believe-bg', bg);"
                + "  root.style.setProperty('--believe-text', text);"
                + "  root.style.setProperty('--believe-link', link);"
                + "  root.style.setProperty('--believe-border', border);"
                + "  root.style.setProperty('--believe-control-bg', controlBg);"
                + "  root.style.setProperty('--believe-control-text', controlText);"
                + "  root.style.colorScheme = darkMode ? 'dark' : 'light';"
                + "  forceSetStyle(root, 'background-color', bg);"
                + "  forceSetStyle(root, 'color', text);"
                + "  forceSetStyle(document.body, 'background-color', bg);"
                + "  forceSetStyle(document.body, 'color', text);"
                + "  var textNodes = document.querySelectorAll('body, div, p, span, li, td, th, label, strong, em, b, i, h1, h2, h3, h4, h5, h6');"
                + "  for (var i = 0; i < textNodes.length; i++) {"
                + "    var el = textNodes[i];"
                + "    var inlineColor = el.style ? el.style.color : '';"
                + "    if (!inlineColor || inlineColor === 'black' || inlineColor === 'rgb(0, 0, 0)' || inlineColor === 'white' || inlineColor === 'rgb(255, 255, 255)') {"
                + "      forceSetStyle(el, 'color', text);"
                + "    }"
                + "    if (el === document.body || el === document.documentElement) {"
                + "      forceSetStyle(el, 'background-color', bg);"
                + "    }"
                + "  }"
                + "  var links = document.getElementsByTagName('a');"
                + "  for (var j = 0; j < links.length; j++) forceSetStyle(links[j], 'color', link);"
                + queryControlsScript
                + "  for (var k = 0; k < controls.length; k++) {"
                + "    forceSetStyle(controls[k], 'background-color', controlBg);"
                + "    forceSetStyle(controls[k], 'color', controlText);"
                + "    forceSetStyle(controls[k], 'border-color', border);"
                + "  }"
                + "}"
                + "function reportHeight() {"
                + "  if (!window.javaHeight || !window.javaHeight.updateHeight) return;"
                + "  var body = document.body || document.documentElement;"
                + "  var doc = document.documentElement || body;"
                + "  var height = Math.max("
                + "    body ? body.scrollHeight : 0,"
                + "    body ? body.offsetHeight : 0,"
                + "    doc ? doc.scrollHeight : 0,"
                + "    doc ? doc.offsetHeight : 0"
                + "  );"
                + "  window.javaHeight.updateHeight(Math.ceil(height) + 8);"
                + "}"
                + "function bindLinksAndImages() {"
                + "  function openUrl(url){if(window.civetmobile)window.civetmobile.openExternal(url);else if(window.java)window.java.openExternal(url);}"
                + "  var as=document.getElementsByTagName('a');"
                + "  for(var i=0;i<as.length;i++){ as[i].onclick=function(e){ e.preventDefault(); openUrl(this.href); return false; };}"
                + "  var imgs=document.getElementsByTagName('img');"
                + "  for(var i=0;i<imgs.length;i++){"
                + "    imgs[i].onclick=function(e){ openUrl(this.src); };"
                + "    imgs[i].addEventListener('load', reportHeight);"
                + "    imgs[i].addEventListener('error', reportHeight);"
                + "  }"
                + "  window.addEventListener('load', reportHeight);"
                + "  window.addEventListener('resize', reportHeight);"
                + "  setTimeout(reportHeight, 0);"
                + "  setTimeout(reportHeight, 120);"
                + "  setTimeout(reportHeight, 400);"
                + "}"
                + "function switchMode(darkMode) {  applyTheme(darkMode);  reportHeight();}"
                + "</script>"
                + "</head><body id='content-body'>"
                + html
                + "</body></html>";
        // A full document only gets the charset, bridge stub and font style inserted; its own
        // markup and scripts are otherwise loaded as sent.
        String fullDocumentHtml = ensureHtmlCharsetAndFont(html, resolveCurrentLanguageCode());
        String htmlToLoad = HTML_TAG_PATTERN.matcher(html).find() ? fullDocumentHtml : helperWrappedHtml;
        // Decided on the exact HTML being loaded, so the diagnostics snapshots are scheduled only
        // when that page carries all three leave-form trust markers.
        final boolean delayedLeaveForm = source == LocalHtmlSource.CHATROOM
                && hasTrustedDelayedLeaveFormConfiguration(htmlToLoad);

        // Three triggers can start the load: right away, on attachment to a scene, and on first
        // non-zero layout bounds. startHtmlLoad's property checks and safeLoad's 180 ms window
        // keep them from piling up duplicate loads.
        Platform.runLater(() -> startHtmlLoad(webView, engine, safeContext, htmlToLoad, msgId, source));

        webView.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene != null) {
                Platform.runLater(() -> startHtmlLoad(webView, engine, safeContext, htmlToLoad, msgId, source));
            }
        });

        webView.layoutBoundsProperty().addListener((obs, oldBounds, newBounds) -> {
            if (newBounds != null && newBounds.getWidth() > 0 && newBounds.getHeight() > 0) {
                Platform.runLater(() -> startHtmlLoad(webView, engine, safeContext, htmlToLoad, msgId, source));
            }
        });

        // On success: mark success, reset retries, then on the FX thread inject the bridge JS,
        // bind form fallbacks, add the height bridge, hook links and images, apply the current
        // theme, refresh layout and report height. The height bridge goes in before
        // bindLinksAndImages because reportHeight returns early while window.javaHeight is
        // missing.
        engine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                webView.getProperties().put(WEBVIEW_LOAD_SUCCEEDED_PROPERTY, true);
                webView.getProperties().put(WEBVIEW_RETRY_COUNT_PROPERTY, 0);
                Platform.runLater(() -> {
                    try {
                        WebViewBridgeInjector.injectBridgeJs(engine, bridge);
                        safeExecuteScript(safeContext, engine, buildFormButtonFallbackScript(), "message.formButtonFallback");
                        if (autoResizeHeight) {
                            HeightBridge heightBridge = new HeightBridge(webView, maxHeight);
                            safeBridgeInjection(safeContext, engine, "javaHeight", heightBridge, "message.bridge.height");
                        }
                        safeExecuteScript(safeContext, engine, "bindLinksAndImages();", "message.bindLinksAndImages");
                        boolean currentDarkMode = Boolean.TRUE.equals(webView.getProperties().get(WEBVIEW_THEME_PROPERTY));
                        safeExecuteScript(safeContext, engine, "switchMode(" + currentDarkMode + ");", "message.switchMode");
                        refreshWebViewLayout(webView);
                        if (autoResizeHeight) {
                            safeExecuteScript(safeContext, engine, "reportHeight();", "message.reportHeight");
                        }
                        if (delayedLeaveForm
                                && !Boolean.TRUE.equals(webView.getProperties()
                                .get(WEBVIEW_LEAVE_FORM_DIAGNOSTICS_SCHEDULED_PROPERTY))) {
                            webView.getProperties().put(
                                    WEBVIEW_LEAVE_FORM_DIAGNOSTICS_SCHEDULED_PROPERTY, true);
                            scheduleDelayedLeaveFormDiagnostics(safeContext, engine, msgId, "early", 1500);
                            scheduleDelayedLeaveFormDiagnostics(safeContext, engine, msgId, "final", 9000);
                        }
                    } catch (Exception e) {
                        LogSanitizer.logException(e);
                    }
                });
            } else if (newState == Worker.State.FAILED || newState == Worker.State.CANCELLED) {
                webView.getProperties().put(WEBVIEW_LOAD_SUCCEEDED_PROPERTY, false);
                Platform.runLater(() -> scheduleHtmlLoadRetry(webView, engine, safeContext, htmlToLoad, msgId, source, 120));
            } else if (newState == Worker.State.RUNNING || newState == Worker.State.SCHEDULED) {
                webView.getProperties().put(WEBVIEW_LOAD_ATTEMPTED_PROPERTY, true);
            }
        });

        return webView;
    }

    /**
     * Runs the snapshot script once after delayMs on the FX timeline. The result is null when the
     * context is invalid, the page is not in SUCCEEDED state or the script throws, and it is then
     * logged as "unavailable".
     */
    private static void scheduleDelayedLeaveFormDiagnostics(
            WebViewSafeContext safeContext, WebEngine engine, String msgId, String phase, int delayMs) {
        javafx.animation.PauseTransition pause = new javafx.animation.PauseTransition(Duration.millis(delayMs));
        pause.setOnFinished(event -> {
            Object snapshot = safeExecuteScript(
                    safeContext, engine, buildDelayedLeaveFormDiagnosticsSnapshotScript(),
                    "message.leaveFormDiagnostics." + phase);
            logger.info("[LEAVE_FORM_H5_FLOW] msgId={} phase={} state={}",
                    msgId, phase, snapshot == null ? "unavailable" : String.valueOf(snapshot));
        });
        pause.play();
    }

    /**
     * Adds click handlers to #sendButton and #detailLink that call the page's own functions if
     * they exist, and flags each element so it is bound only once. Binding is retried at 0, 300,
     * 1000 and 2500 ms to reach elements added later. The detail handler cancels the default
     * action only when the page function exists; the send handler never does.
     */
    private static String buildFormButtonFallbackScript() {
        return "(function(){"
                + "function bind(){"
                + "  var send=document.getElementById('sendButton');"
                + "  if(send&&!send.__believeFallbackBound){"
                + "    send.__believeFallbackBound=true;"
                + "    send.addEventListener('click',function(e){"
                + "      try{if(typeof window.postToSendLeaveApply==='function'){window.postToSendLeaveApply(e);}}"
                + "      catch(err){if(window.console&&console.warn)console.warn('believe send fallback failed',err);}"
                + "    },false);"
                + "  }"
                + "  var detail=document.getElementById('detailLink');"
                + "  if(detail&&!detail.__believeFallbackBound){"
                + "    detail.__believeFallbackBound=true;"
                + "    detail.addEventListener('click',function(e){"
                + "      try{if(typeof window.detail_link==='function'){e.preventDefault();window.detail_link();}}"
                + "      catch(err){if(window.console&&console.warn)console.warn('believe detail fallback failed',err);}"
                + "    },false);"
                + "  }"
                + "}"
                + "bind();setTimeout(bind,300);setTimeout(bind,1000);setTimeout(bind,2500);"
                + "})();";
    }

    /**
     * Walks every open window on the FX thread and re-themes each node with the "web-view" style
     * class. This includes WebViews built elsewhere, where a missing switchMode function makes the
     * script call return null.
     */
    public static void switchDarkMode(boolean darkMode) {
        Platform.runLater(() -> {
            for (var window : Window.getWindows()) {
                if (window != null && window.getScene() != null && window.getScene().getRoot() != null) {
                    for (var webNode : window.getScene().getRoot().lookupAll(".web-view")) {
                        if (webNode instanceof WebView webView) {
                            applyThemeToWebView(webView, darkMode);
                        }
                    }
                }
            }
        });
    }

    /**
     * The theme is stored before the script runs, so a WebView still loading picks it up in its
     * success handler even though switchMode cannot run yet.
     */
    private static void applyThemeToWebView(WebView webView, boolean darkMode) {
        if (webView == null) {
            return;
        }
        webView.getProperties().put(WEBVIEW_THEME_PROPERTY, darkMode);
        try {
            WebViewSafeContext safeContext = ensureInitialized(webView, "message.webview.theme");
            configureContext(safeContext, () -> true, () -> webView.getScene() == null || webView.isVisible());
            safeExecuteScript(safeContext, webView.getEngine(), "switchMode(" + darkMode + ");", "message.theme.switch");
        } catch (Exception ignored) {
            // Theme switching is best effort.
        }
    }

    /**
     * Does nothing after a success. A WebView with no scene and zero layout size schedules an 80
     * ms retry, which uses up one of the four retries. A WebView already attempted with a
     * non-blank engine location is left alone; otherwise it is marked attempted and loaded.
     */
    private static void startHtmlLoad(WebView webView, WebEngine engine, WebViewSafeContext safeContext,
                                      String htmlToLoad, String msgId, LocalHtmlSource source) {
        if (webView == null || engine == null) {
            return;
        }
        if (Boolean.TRUE.equals(webView.getProperties().get(WEBVIEW_LOAD_SUCCEEDED_PROPERTY))) {
            return;
        }
        if (webView.getScene() == null && (webView.getLayoutBounds().getWidth() <= 0 || webView.getLayoutBounds().getHeight() <= 0)) {
            scheduleHtmlLoadRetry(webView, engine, safeContext, htmlToLoad, msgId, source, 80);
            return;
        }

        String currentLocation = engine.getLocation();
        boolean attempted = Boolean.TRUE.equals(webView.getProperties().get(WEBVIEW_LOAD_ATTEMPTED_PROPERTY));
        if (attempted && currentLocation != null && !currentLocation.isBlank()) {
            return;
        }

        webView.getProperties().put(WEBVIEW_LOAD_ATTEMPTED_PROPERTY, true);
        loadHtmlViaFile(safeContext, engine, htmlToLoad, msgId, source);
    }

    /**
     * The count is incremented before the pause starts, so concurrent failures cannot overrun the
     * cap. When the pause ends, the attempted flag is cleared so startHtmlLoad will not skip the
     * reload just because the engine has a location.
     */
    private static void scheduleHtmlLoadRetry(WebView webView, WebEngine engine, WebViewSafeContext safeContext,
                                              String htmlToLoad, String msgId, LocalHtmlSource source, int delayMs) {
        int retryCount = 0;
        Object retryValue = webView.getProperties().get(WEBVIEW_RETRY_COUNT_PROPERTY);
        if (retryValue instanceof Integer) {
            retryCount = (Integer) retryValue;
        }
        if (retryCount >= WEBVIEW_MAX_LOAD_RETRIES
                || Boolean.TRUE.equals(webView.getProperties().get(WEBVIEW_LOAD_SUCCEEDED_PROPERTY))) {
            return;
        }

        webView.getProperties().put(WEBVIEW_RETRY_COUNT_PROPERTY, retryCount + 1);
        Platform.runLater(() -> {
            javafx.animation.PauseTransition retry = new javafx.animation.PauseTransition(Duration.millis(delayMs));
            retry.setOnFinished(event -> {
                webView.getProperties().put(WEBVIEW_LOAD_ATTEMPTED_PROPERTY, false);
                startHtmlLoad(webView, engine, safeContext, htmlToLoad, msgId, source);
            });
            retry.play();
        });
    }

    private static void refreshWebViewLayout(WebView webView) {
        if (webView == null) {
            return;
        }

        requestLayoutCascade(webView);
    }

    /**
     * Runs requestLayoutCascade once after delayMs on the FX animation timer.
     */
    private static void scheduleLayoutCascade(WebView webView, int delayMs) {
        javafx.animation.PauseTransition retry = new javafx.animation.PauseTransition(Duration.millis(delayMs));
        retry.setOnFinished(event -> requestLayoutCascade(webView));
        retry.play();
    }

    /**
     * Requests layout on the WebView and every ancestor up to the scene root, so containers
     * recompute their sizes after its preferred height changes.
     */
    private static void requestLayoutCascade(WebView webView) {
        if (webView == null) {
            return;
        }

        webView.requestLayout();
        Parent parent = webView.getParent();
        while (parent != null) {
            parent.requestLayout();
            parent = parent.getParent();
        }
    }

    /**
     * Uses the reason as the context key, or the message ID when the reason is blank (the text
     * "null" for a null ID), and always loads as GENERAL. It returns true once loading has been
     * handed off, even if safeLoad then skipped it.
     */
    public static boolean safeLoadHtmlViaFile(WebView webView, String html, String msgId, String reason) {
        if (webView == null || webView.getEngine() == null) {
            return false;
        }
        String contextKey = (reason == null || reason.isBlank()) ? String.valueOf(msgId) : reason;
        WebViewSafeContext safeContext = ensureInitialized(webView, "html.file:" + contextKey);
        configureContext(safeContext, () -> true, () -> webView.getScene() == null || webView.isVisible());
        loadHtmlViaFile(safeContext, webView.getEngine(), html, msgId, LocalHtmlSource.GENERAL);
        return true;
    }

    /**
     * Tries the loopback server first. If it yields no URL, the HTML goes to a temp file named
     * from the sanitised message ID, which the next load of the same ID overwrites. Any exception
     * falls back to loadContent with the HTML as given.
     */
    private static void loadHtmlViaFile(
            WebViewSafeContext safeContext,
            WebEngine engine,
            String html,
            String msgId,
            LocalHtmlSource source) {
        try {
            String localUrl = createLocalJcefHtmlUrl(msgId, html, source);
            if (StringUtils.isNotBlank(localUrl)) {
                logger.info("[WEBVIEW_HTML] load localhost html msgId={} port={}",
                        msgId, jcefLocalHtmlServerPort);
                safeLoad(safeContext, engine, localUrl, "message.loadHtmlViaLocalhost");
                return;
            }
            String safeName = (msgId == null) ? "webview_tmp" : "webview_" + msgId.replaceAll("[^a-zA-Z0-9_-]", "_");
            File tmpFile = new File(System.getProperty("java.io.tmpdir"), safeName + ".html");
            try (PrintWriter pw = new PrintWriter(tmpFile, StandardCharsets.UTF_8)) {
                pw.print(html);
            }
            safeLoad(safeContext, engine, tmpFile.toURI().toURL().toExternalForm(), "message.loadHtmlViaFile");
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
            safeLoadContent(safeContext, engine, html, "text/html", "message.loadHtmlFallback");
        }
    }

    /**
     * A fragment is wrapped in a complete document. A full document gets only the missing pieces,
     * each checked by its marker, so a second call adds nothing. Each insertion goes before
     * </head>, so the pieces appear in order: charset, bridge stub, font style.
     */
    public static String ensureHtmlCharsetAndFont(String html, String languageCode) {
        String safeHtml = html == null ? "" : html;
        String earlyBridgeStub = buildEarlyCivetBridgeStub();
        String fontStyle = buildWebFontStyleElement(languageCode);
        if (!HTML_TAG_PATTERN.matcher(safeHtml).find()) {
            return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\">" + earlyBridgeStub + fontStyle + "</head><body>" + safeHtml + "</body></html>";
        }

        String result = safeHtml;
        if (!HTML_CHARSET_PATTERN.matcher(result).find()) {
            result = insertIntoHtmlHead(result, "<meta charset=\"UTF-8\">");
        }
        if (!result.contains("__believe_early_civet_bridge")) {
            result = insertIntoHtmlHead(result, earlyBridgeStub);
        }
        if (!result.contains("__believe_font_fallback")) {
            result = insertIntoHtmlHead(result, fontStyle);
        }
        return result;
    }

    /**
     * Defines a page-side bridge object and its aliases before page scripts run, assigning each
     * function only when it is missing, so a bridge that already exists keeps its own members. Its
     * open functions navigate the current page, and the dialog functions map to window.alert,
     * confirm and prompt.
     */
    private static String buildEarlyCivetBridgeStub() {
        return "<script id=\"__believe_early_civet_bridge\">"
                + "(function(){"
                + "var cm=window.civetmobile=window.civetmobile||{};"
                + "window.cm=window.cm||cm;"
                + "window.cmJs=window.cmJs||cm;"
                + "cm.is_civet_environment=true;"
                + "cm.isCivetEnvironment=cm.isCivetEnvironment||function(){return true;};"
                + "cm.isBelieveEnvironment=cm.isBelieveEnvironment||cm.isCivetEnvironment;"
                + "cm.is_environment=cm.is_environment||cm.isCivetEnvironment;"
                + "cm.getJsSdkVersion=cm.getJsSdkVersion||function(){return '2.0.2603301230';};"
                + "cm.getSdkVersion=cm.getSdkVersion||cm.getJsSdkVersion;"
                + "cm.getCivetJsSDKVersion=cm.getCivetJsSDKVersion||cm.getJsSdkVersion;"
                + "cm.getBelieveVersionInfo=cm.getBelieveVersionInfo||function(){return {device:'Desktop',sdkVersion:cm.getJsSdkVersion()};};"
                + "cm.open_web=cm.open_web||function(url){if(url)window.location.href=url;};"
                + "cm.open_webview=cm.open_webview||cm.open_web;"
                + "cm.open_webview2=cm.open_webview2||cm.open_web;"
                + "cm.open_webview_and_CloseCurrentWindow=cm.open_webview_and_CloseCurrentWindow||cm.open_web;"
                + "cm.civet_js_alert=cm.civet_js_alert||function(msg){window.alert(msg);};"
                + "cm.civet_js_confirm=cm.civet_js_confirm||function(msg){return window.confirm(msg);};"
                + "cm.civet_js_prompt=cm.civet_js_prompt||function(msg,def){return window.prompt(msg,def||'');};"
                + "window.cm=window.cm||cm;window.cmJs=window.cmJs||cm;"
                + "})();"
                + "</script>";
    }

    /**
     * Applies the language's font stack to html, body and form controls, then to every body
     * descendant except i, svg, path and elements whose class contains "icon", "Icon" or
     * "iconfont", so icon fonts keep their glyphs.
     */
    private static String buildWebFontStyleElement(String languageCode) {
        String webFontStack = FontManager.getWebFontStackForLanguage(languageCode);
        String controlsStyle = String.join("",
                "html,body,button,input,select,textarea{font-family:",
                webFontStack,
                " !important;-webkit-font-smoothing:antialiased;}");
        return "<style id=\"__believe_font_fallback\">" + controlsStyle
                + "body :not(i):not(svg):not(path):not([class*=\"icon\"]):not([class*=\"Icon\"]):not([class*=\"iconfont\"]){font-family:" + webFontStack + " !important;}"
                + "</style>";
    }

    /**
     * Tries four places in order: before the first </head>, after the first <head ...>, inside a
     * new head after <html ...>, or a new head prepended to the whole text. For
     * "<html><body>x</body></html>" the result is "<html><head>INS</head><body>x</body></html>".
     */
    private static String insertIntoHtmlHead(String html, String insertion) {
        Matcher headCloseMatcher = HTML_HEAD_CLOSE_PATTERN.matcher(html);
        if (headCloseMatcher.find()) {
            return html.substring(0, headCloseMatcher.start()) + insertion + html.substring(headCloseMatcher.start());
        }
        Matcher headMatcher = HTML_HEAD_OPEN_PATTERN.matcher(html);
        if (headMatcher.find()) {
            return html.substring(0, headMatcher.end()) + insertion + html.substring(headMatcher.end());
        }
        Matcher htmlMatcher = HTML_HTML_OPEN_PATTERN.matcher(html);
        if (htmlMatcher.find()) {
            return html.substring(0, htmlMatcher.end()) + "<head>" + insertion + "</head>" + html.substring(htmlMatcher.end());
        }
        return "<head>" + insertion + "</head>" + html;
    }

    private static String decodeUnicodeEscapes(String text) {
        if (text == null || !text.contains("\\u")) {
            return text;
        }
        Matcher matcher = UNICODE_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            char ch = (char) Integer.parseInt(matcher.group(1), 16);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(ch)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Re-registers a live stored context under the WebView's current engine; a disposed or missing
     * one is replaced by a new context stored both in the node's properties and in the engine map.
     * A reused context keeps the usage key it was created with.
     */
    public static WebViewSafeContext ensureInitialized(WebView webView, String usageKey) {
        if (webView == null) {
            return null;
        }
        Object existing = webView.getProperties().get(WEBVIEW_SAFE_CONTEXT_PROPERTY);
        if (existing instanceof WebViewSafeContext) {
            WebViewSafeContext context = (WebViewSafeContext) existing;
            if (!context.disposed) {
                ENGINE_SAFE_CONTEXTS.put(webView.getEngine(), context);
                return context;
            }
        }

        WebViewSafeContext newContext = new WebViewSafeContext(usageKey);
        webView.getProperties().put(WEBVIEW_SAFE_CONTEXT_PROPERTY, newContext);
        ENGINE_SAFE_CONTEXTS.put(webView.getEngine(), newContext);
        return newContext;
    }

    /**
     * Null for a null engine and for any engine whose WebView never went through ensureInitialized
     * or whose weak entry has been collected.
     */
    public static WebViewSafeContext findContext(WebEngine engine) {
        if (engine == null) {
            return null;
        }
        return ENGINE_SAFE_CONTEXTS.get(engine);
    }

    /**
     * A null supplier is replaced by one that always returns true, so later checks never see a
     * null supplier.
     */
    public static void configureContext(WebViewSafeContext context,
                                        BooleanSupplier activeSupplier,
                                        BooleanSupplier visibleSupplier) {
        if (context == null) {
            return;
        }
        context.activeSupplier = activeSupplier == null ? () -> true : activeSupplier;
        context.visibleSupplier = visibleSupplier == null ? () -> true : visibleSupplier;
    }

    public static boolean safeReuse(WebViewSafeContext context) {
        return context != null && !context.disposed;
    }

    public static boolean isContextValid(WebViewSafeContext context) {
        return isContextValid(context, false);
    }

    /**
     * A supplier that throws counts as true through safeGet, so only a disposed context or a
     * supplier returning false makes the context invalid.
     */
    public static boolean isContextValid(WebViewSafeContext context, boolean requireVisible) {
        if (context == null || context.disposed) {
            return false;
        }
        if (!safeGet(context.activeSupplier, true)) {
            return false;
        }
        if (requireVisible && !safeGet(context.visibleSupplier, true)) {
            return false;
        }
        return true;
    }

    /**
     * Skips a null engine, an invalid context, a blank target, and the same trimmed target within
     * 180 ms: X loaded at t=1000 is skipped at t=1100 and reloaded at t=1200. Bumping the
     * generation first invalidates guarded tasks and clears bridge keys before the engine
     * navigates.
     */
    public static boolean safeLoad(WebViewSafeContext context, WebEngine engine, String targetUrl, String reason) {
        if (engine == null || !isContextValid(context)) {
            return false;
        }
        String target = targetUrl == null ? "" : targetUrl.trim();
        if (target.isEmpty()) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (target.equals(context.lastLoadTarget) && (now - context.lastLoadAt.get()) < LOAD_DEDUP_WINDOW_MS) {
            return false;
        }
        bumpGeneration(context, reason + ".load");
        context.lastLoadTarget = target;
        context.lastLoadAt.set(now);
        try {
            engine.load(target);
            return true;
        } catch (Exception ex) {
            logger.debug("[WEBVIEW_SAFE] load skipped reason={} target={}", reason, target, ex);
            return false;
        }
    }

    /**
     * The dedup token is the HTML's hex hashCode plus the normalised type; lastLoadAt is shared
     * with safeLoad, so the window runs from whichever load came last.
     */
    public static boolean safeLoadContent(WebViewSafeContext context, WebEngine engine, String html, String contentType, String reason) {
        if (engine == null || !isContextValid(context)) {
            return false;
        }
        String safeHtml = html == null ? "" : html;
        String safeContentType = normalizeHtmlContentType(contentType);
        String token = Integer.toHexString(safeHtml.hashCode()) + "|" + safeContentType;
        long now = System.currentTimeMillis();
        if (token.equals(context.lastContentToken) && (now - context.lastLoadAt.get()) < LOAD_DEDUP_WINDOW_MS) {
            return false;
        }
        bumpGeneration(context, reason + ".loadContent");
        context.lastContentToken = token;
        context.lastLoadAt.set(now);
        try {
            engine.loadContent(safeHtml, safeContentType);
            return true;
        } catch (Exception ex) {
            logger.debug("[WEBVIEW_SAFE] loadContent skipped reason={}", reason, ex);
            return false;
        }
    }

    /**
     * Reads the load worker's state here and delegates, so scripts run only against a page in
     * SUCCEEDED state.
     */
    public static Object safeExecuteScript(WebViewSafeContext context, WebEngine engine, String script, String reason) {
        if (engine == null) {
            return null;
        }
        Worker<Void> worker = engine.getLoadWorker();
        Worker.State state = worker == null ? null : worker.getState();
        return safeExecuteScript(context, state, engine::executeScript, script, reason);
    }

    /**
     * Needs only a load state and an executor, not a live engine. The context must be valid and
     * visible, and the state must be SUCCEEDED. Any exception, including a script error, is logged
     * at debug and turned into null.
     */
    static Object safeExecuteScript(
            WebViewSafeContext context,
            Worker.State loadState,
            ScriptExecutor scriptExecutor,
            String script,
            String reason) {
        if (context == null || scriptExecutor == null || script == null) {
            return null;
        }
        if (!isContextValid(context, true)) {
            return null;
        }
        if (loadState != Worker.State.SUCCEEDED) {
            return null;
        }
        try {
            return scriptExecutor.execute(script);
        } catch (Exception ex) {
            logger.debug("[WEBVIEW_SAFE] executeScript blocked reason={}", reason, ex);
            return null;
        }
    }

    /**
     * Injects once per bridge name, page location and generation: the key is "name@location", and
     * bumpGeneration clears the keys, so the next load can inject again. The window object comes
     * from running the script "window", and only a JSObject result receives the member.
     */
    public static boolean safeBridgeInjection(WebViewSafeContext context, WebEngine engine, String bridgeName, Object bridgeValue, String reason) {
        if (engine == null || bridgeName == null || bridgeName.isBlank() || bridgeValue == null) {
            return false;
        }
        String location = String.valueOf(engine.getLocation());
        String key = bridgeName + "@" + location;
        if (!isContextValid(context, true) || context.bridgeInjectionKeys.contains(key)) {
            return false;
        }
        Object windowObj = safeExecuteScript(context, engine, "window", reason + ".window");
        if (windowObj instanceof JSObject) {
            try {
                ((JSObject) windowObj).setMember(bridgeName, bridgeValue);
                context.bridgeInjectionKeys.add(key);
                return true;
            } catch (Exception ex) {
                logger.debug("[WEBVIEW_SAFE] bridge injection skipped reason={} name={}", reason, bridgeName, ex);
                return false;
            }
        }
        return false;
    }

    /**
     * Blanks the page, unregisters the engine, bumps the generation and marks the context
     * disposed. From then on the gated loads and scripts refuse this context, and
     * ensureInitialized replaces it with a new one.
     */
    public static void safeDispose(WebViewSafeContext context, WebEngine engine, String reason) {
        if (context == null) {
            return;
        }
        if (engine != null) {
            try {
                engine.load("about:blank");
            } catch (Exception ignored) {
                // Ignore failures while blanking the page.
            }
            ENGINE_SAFE_CONTEXTS.remove(engine);
        }
        bumpGeneration(context, reason + ".dispose");
        context.disposed = true;
    }

    /**
     * Captures the generation at scheduling time. A task scheduled at generation 3 is skipped if a
     * load bumps it to 4 before the delay ends, and a negative delay schedules nothing.
     */
    public static void scheduleGuarded(WebViewSafeContext context, int delayMs, Runnable task) {
        if (context == null || task == null || delayMs < 0) {
            return;
        }
        long generation = context.generation();
        javafx.animation.PauseTransition pause = new javafx.animation.PauseTransition(Duration.millis(delayMs));
        pause.setOnFinished(event -> runIfCurrent(context, generation, task));
        pause.play();
    }

    /**
     * Clears the bridge-injection keys before incrementing, so bridges are injected again after
     * any load or dispose.
     */
    public static long bumpGeneration(WebViewSafeContext context, String reason) {
        if (context == null) {
            return -1L;
        }
        context.bridgeInjectionKeys.clear();
        return context.generation.incrementAndGet();
    }

    /**
     * Runs the task synchronously only if the generation has not moved and the context is still
     * valid; visibility is not required.
     */
    public static boolean runIfCurrent(WebViewSafeContext context, long generation, Runnable task) {
        if (task == null) {
            return false;
        }
        if (!isGenerationCurrent(context, generation) || !isContextValid(context)) {
            return false;
        }
        task.run();
        return true;
    }

    public static boolean isGenerationCurrent(WebViewSafeContext context, long generation) {
        return context != null && context.generation() == generation && !context.disposed;
    }

    /**
     * An exception from the supplier yields the default instead of propagating into the gate
     * checks.
     */
    private static boolean safeGet(BooleanSupplier supplier, boolean defaultValue) {
        if (supplier == null) {
            return defaultValue;
        }
        try {
            return supplier.getAsBoolean();
        } catch (Exception ignored) {
            return defaultValue;
        }
    }

    /**
     * Any type starting with "text/html", whatever its case and parameters, becomes plain
     * "text/html": "TEXT/HTML; charset=utf-8" gives "text/html". Other types are only trimmed, and
     * null or blank gives "text/html".
     */
    private static String normalizeHtmlContentType(String contentType) {
        if (contentType == null || contentType.isBlank()) {
            return "text/html";
        }
        String trimmed = contentType.trim();
        String normalized = trimmed.toLowerCase(java.util.Locale.ROOT);
        if (normalized.startsWith("text/html")) {
            return "text/html";
        }
        return trimmed;
    }

    /**
     * Any failure reading the session language yields "", which is passed on to the font-stack
     * lookup.
     */
    private static String resolveCurrentLanguageCode() {
        try {
            return BelieveManager.getSessionManager().getCurApiLanguage();
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Gating state for one WebView. The generation counter is bumped by every load and dispose and
     * is compared by guarded tasks. lastLoadAt is shared by both load methods' 180 ms dedup
     * window, and the bridge-key set records which bridges the current page already has.
     */
    public static final class WebViewSafeContext {
        private final String usageKey;
        private final AtomicLong generation = new AtomicLong(0L);
        private final AtomicLong lastLoadAt = new AtomicLong(0L);
        private volatile String lastLoadTarget = "";
        private volatile String lastContentToken = "";
        private volatile boolean disposed = false;
        private volatile BooleanSupplier activeSupplier = () -> true;
        private volatile BooleanSupplier visibleSupplier = () -> true;
        private final Set<String> bridgeInjectionKeys = ConcurrentHashMap.newKeySet();

        private WebViewSafeContext(String usageKey) {
            this.usageKey = usageKey;
        }

        public long generation() {
            return generation.get();
        }

        public String usageKey() {
            return usageKey;
        }
    }

    /**
     * Lets the gating overload of safeExecuteScript run a script through any function that takes
     * the script text, instead of needing a WebEngine.
     */
    @FunctionalInterface
    interface ScriptExecutor {
        Object execute(String script) throws Exception;
    }

    /**
     * Public class with a public method, so page script can call openExternal on an instance set
     * as a window member; it delegates to BrowserUtils.openLink.
     */
    public static class JSBridge {
        public void openExternal(String url) {
            BrowserUtils.openLink(url);
        }
    }

    /**
     * Injected as window.javaHeight for auto-resizing WebViews; the page's reportHeight calls
     * updateHeight, which applies the size change later on the FX thread through
     * Platform.runLater.
     */
    public static class HeightBridge {
        private final WebView webView;
        private final double initialHeight;

        public HeightBridge(WebView webView, double initialHeight) {
            this.webView = webView;
            this.initialHeight = initialHeight;
        }

        /**
         * With an initial height of 300, a reported 520 sets pref and max to 520, and a reported
         * 180 sets both to 300.
         */
        public void updateHeight(double contentHeight) {
            Platform.runLater(() -> {
                // Grow to the content height, never below the initial height
                double nextHeight = Math.max(initialHeight, contentHeight);
                // Clearing the minimum leaves pref and max, both set to nextHeight, in control of
                // the node's height.
                webView.setMinHeight(Double.NEGATIVE_INFINITY);
                webView.setPrefHeight(nextHeight);
                webView.setMaxHeight(nextHeight);
            });
        }
    }
}
