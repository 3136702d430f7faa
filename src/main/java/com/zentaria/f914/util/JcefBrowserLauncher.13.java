package com.zentaria.f914.util;
import com.zentaria.f914.browser.jcef.logging.JcefWindowLifecycleTrace;
import com.zentaria.f914.browser.jcef.window.BrowserWindowManager;
import com.zentaria.f914.browser.jcef.window.ManagedBrowserWindow;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用 JCEF 在独立 Swing 窗口中承载远程页面。
 */
public final class JcefBrowserLauncher {
    private static final Logger logger = LoggerFactory.getLogger(JcefBrowserLauncher.class);
    /**
     * Together with oaSwingLastOpenTargetKey, this records the last baseline open for the
     * duplicate suppression window.
     */
    private static final AtomicLong oaSwingLastOpenAtMs = new AtomicLong(0L);
    private static volatile String oaSwingLastOpenTargetKey = "";
    /**
     * 保护 baselineHostFrame/baselineHostContext 的复用锁，避免并发打开时竞态。
     */
    private static final Object BASELINE_HOST_LOCK = new Object();
    private static final BrowserWindowManager WINDOW_MANAGER = BrowserWindowManager.getInstance();
    private static volatile JFrame tabbedHostFrame;
    private static volatile JFrame baselineHostFrame;
    private static volatile TabContext baselineHostContext;

    /**
     * Duplicate-open suppression applies only to BASELINE_SINGLE.
     */
    private enum SwingWindowStyle {
        CHROME_TABBED,
        BASELINE_SINGLE
    }

    private record TabContext(
            Object browser,
            Object client,
            AtomicBoolean disposed,
            ScheduledExecutorService statusWatcher,
            ScheduledExecutorService oaWatcher,
            AtomicReference<String> externalFallbackUrl
    ) {
    }

    /**
     * Blank, negative or non-numeric values give 1, and only a non-numeric value logs a warning.
     * Zero is passed through as 0. Example: "3" gives 3, "-2" gives 1, "abc" gives 1.
     */
    private static int resolveInitRetryMaxAttempts() {
        String raw = StringUtils.trimToEmpty(System.getProperty("believe.jcef.init.retry.max"));
        if (StringUtils.isBlank(raw)) {
            return 1;
        }
        try {
            int parsed = Integer.parseInt(raw);
            return parsed < 0 ? 1 : parsed;
        } catch (NumberFormatException ex) {
            logger.warn("[JCEF][INIT] invalid retry max {}={} fallback={}",
                    "believe.jcef.init.retry.max",
                    raw,
                    1);
            return 1;
        }
    }

    private static boolean isOauthRelatedLocation(String location) {
        String lower = StringUtils.defaultString(location).toLowerCase(Locale.ROOT);
        return lower.contains("gateway.corp.example")
                || lower.contains("login.corp.example")
                || lower.contains("oauth")
                || lower.contains("scanpage")
                || lower.contains("account/login");
    }

    private static boolean isNavigationTraceRelevant(String location) {
        String lower = StringUtils.defaultString(location).toLowerCase(Locale.ROOT);
        return lower.contains("corp.example")
                || lower.contains("localhost")
                || lower.contains("127.0.0.1")
                || lower.contains("oauth")
                || lower.contains("scanpage")
                || lower.contains("welfarebusclock")
                || lower.contains("benefitsbusclock");
    }

    /**
     * The first matching rule wins, so order matters: the gateway relay path must be tested before
     * the bare gateway host, and the catch-all "corp.example" test must stay last. Blank input
     * returns "blank" before the placeholder check runs.
     */
    private static String classifyOauthStage(String location) {
        String lower = StringUtils.defaultString(location).toLowerCase(Locale.ROOT);
        if (StringUtils.isBlank(lower)) {
            return "blank";
        }
        if (isBlankOrPlaceholderBrowserUrl(location)) {
            return "placeholder";
        }
        if (isOaAuthFailureUrl(location)) {
            return "oa_auth_failure";
        }
        if (isLocalhostNonceBridgeUrl(location)) {
            return "localhost_nonce_bridge";
        }
        if (BrowserUtils.isOauthCallbackLikeUrlForJcef(location)) {
            return "oauth_callback_like";
        }
        if (BrowserUtils.isLegacyCivetOauthIntermediaryForJcef(location)) {
            return "legacy_civet_oauth_intermediary";
        }
        if (lower.contains("gateway.corp.example/open/oauth/ad/")) {
            return "civet_oauth_gateway_relay";
        }
        if (lower.contains("gateway.corp.example")) {
            return "civetinterface";
        }
        if (lower.contains("login.corp.example")) {
            return "sso";
        }
        if (lower.contains("static.portal.corp.example") && (lower.contains("welfarebusclock") || lower.contains("singlepage/iportal"))) {
            return "welfare_target_cdn";
        }
        if (lower.contains("corp.example")) {
            return "zentaria_other";
        }
        return "other";
    }

    private static boolean isOauthGatewayRelayUrl(String location) {
        String lower = StringUtils.defaultString(location).toLowerCase(Locale.ROOT);
        return lower.contains("gateway.corp.example/open/oauth/ad/");
    }

    private static boolean isSsoLoginLikeUrl(String location) {
        String lower = StringUtils.defaultString(location).toLowerCase(Locale.ROOT);
        return lower.contains("login.corp.example/account/login");
    }

    /**
     * Only "true" in any letter case enables the click; absent or other values disable it.
     */
    private static boolean isSsoAutoContinueClickEnabled() {
        return Boolean.parseBoolean(System.getProperty("believe.sso.autoContinue.click", "false"));
    }

    /**
     * Clicks the SSO "continue with this account" button at most once per retryIntervalMs across
     * threads. A lastAttemptAtMs value of 0 means no attempt has been made yet.
     */
    private static void maybeTriggerSsoAutoContinueClick(
            Object cefBrowser,
            String location,
            String eventType,
            long now,
            long retryIntervalMs,
            AtomicLong lastAttemptAtMs,
            AtomicBoolean disposed
    ) {
        if (cefBrowser == null || StringUtils.isBlank(location) || lastAttemptAtMs == null) {
            return;
        }
        if (disposed != null && disposed.get()) {
            return;
        }
        long last = lastAttemptAtMs.get();
        // Example: last=1000, now=1500, retryIntervalMs=2000 skips the attempt; now=3000 goes
        // ahead.
        if (last > 0L && now - last < retryIntervalMs) {
            return;
        }
        // Only the caller whose compareAndSet succeeds proceeds. The slot is claimed before the
        // script runs, so a failed click still uses up the interval.
        if (!lastAttemptAtMs.compareAndSet(last, now)) {
            return;
        }
        logger.info("[JCEF][OA_TRACE] ssoAutoContinueAttempt eventType={} location={}",
                eventType, safeUrlForJcefLog(location));
        // Disposal is checked again because the browser may have been disposed between the first
        // check and here.
        if (disposed != null && disposed.get()) {
            return;
        }
        // Prefers a button, submit input or link whose text matches a "continue" phrase. Otherwise
        // it uses the primary button, unless that button reads as "another account". Any page
        // error is swallowed inside the script.
        String script =
                "(function () {\n"
                        + "  try {\n"
                        + "    var normalize = function (s) {\n"
                        + "      return (s || '').replace(/\\s+/g, ' ').trim().toLowerCase();\n"
                        + "    };\n"
                        + "    var txt = function (el) {\n"
                        + "      return normalize((el && (el.innerText || el.textContent || el.value)) || '');\n"
                        + "    };\n"
                        + "    var isContinue = function (t) {\n"
                        + "      return t.indexOf('continue logging in with this account') >= 0\n"
                        + "          || t.indexOf('continue login with this account') >= 0\n"
                        + "          || t.indexOf('繼續使用此帳號登入') >= 0\n"
                        + "          || t.indexOf('继续使用此账号登录') >= 0;\n"
                        + "    };\n"
                        + "    var isAnother = function (t) {\n"
                        + "      return t.indexOf('another account') >= 0\n"
                        + "          || t.indexOf('其他帳號') >= 0\n"
                        + "          || t.indexOf('其他账号') >= 0;\n"
                        + "    };\n"
                        + "    var nodes = Array.prototype.slice.call(document.querySelectorAll('button,input[type=submit],a'));\n"
                        + "    var target = null;\n"
                        + "    for (var i = 0; i < nodes.length; i++) {\n"
                        + "      var t = txt(nodes[i]);\n"
                        + "      if (!t) continue;\n"
                        + "      if (isContinue(t)) { target = nodes[i]; break; }\n"
                        + "    }\n"
                        + "    if (!target) {\n"
                        + "      var primary = document.querySelector('button.btn-primary,input.btn-primary[type=submit],.btn.btn-primary');\n"
                        + "      if (primary && !isAnother(txt(primary))) {\n"
                        + "        target = primary;\n"
                        + "      }\n"
                        + "    }\n"
                        + "    if (!target) {\n"
                        + "      return;\n"
                        + "    }\n"
                        + "    if (typeof target.click === 'function') {\n"
                        + "      target.click();\n"
                        + "    } else {\n"
                        + "      var ev = document.createEvent('MouseEvents');\n"
                        + "      ev.initEvent('click', true, true);\n"
                        + "      target.dispatchEvent(ev);\n"
                        + "    }\n"
                        + "  } catch (e) {\n"
                        + "  }\n"
                        + "})();\n";
        executeJavaScript(cefBrowser, script, location);
    }

    /**
     * Runs through reflection with start line 0; a null url is passed as an empty string.
     */
    private static void executeJavaScript(Object cefBrowser, String script, String url) {
        if (cefBrowser == null || StringUtils.isBlank(script)) {
            return;
        }
        invokeBrowserVoid(cefBrowser, "executeJavaScript", new Class[]{String.class, String.class, int.class}, new Object[]{script, StringUtils.defaultString(url), 0});
    }

    private static boolean isLocalhostNonceBridgeUrl(String location) {
        if (StringUtils.isBlank(location)) {
            return false;
        }
        try {
            URI uri = URI.create(location);
            String host = StringUtils.defaultString(uri.getHost()).toLowerCase(Locale.ROOT);
            if (!("localhost".equals(host) || "127.0.0.1".equals(host))) {
                return false;
            }
            String query = StringUtils.defaultString(uri.getRawQuery()).toLowerCase(Locale.ROOT);
            return query.contains("nonce=");
        } catch (Exception ignored) {
            // Falls back to substring checks for strings that URI.create rejects.
            String lower = location.toLowerCase(Locale.ROOT);
            return (lower.contains("://localhost") || lower.contains("://127.0.0.1")) && lower.contains("nonce=");
        }
    }

    private static String buildOauthRepostStateKey(String targetUrl) {
        return normalizeOauthUrlForKey(targetUrl, true);
    }

    private static String normalizeOauthUrlForKey(String rawUrl, boolean includeNestedUrl) {
        String candidate = StringUtils.trimToEmpty(rawUrl);
        if (StringUtils.isBlank(candidate)) {
            return "";
        }
        try {
            URI uri = URI.create(candidate);
            String scheme = StringUtils.defaultIfBlank(uri.getScheme(), "").toLowerCase(Locale.ROOT);
            String host = StringUtils.defaultIfBlank(uri.getHost(), "").toLowerCase(Locale.ROOT);
            String path = StringUtils.defaultString(uri.getPath());
            Map<String, String> query = parseRawQuery(uri.getRawQuery());
            Map<String, String> normalized = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, String> entry : query.entrySet()) {
                String key = StringUtils.defaultString(entry.getKey());
                if (StringUtils.isBlank(key)) {
                    continue;
                }
                String lowerKey = key.toLowerCase(Locale.ROOT);
                // These parameters are left out of the key, so two otherwise identical URLs that
                // differ only in them produce the same key.
                if ("civetsigdata".equals(lowerKey) || "civetsigndata".equals(lowerKey) || "nonce".equals(lowerKey)) {
                    continue;
                }
                String value = safeUrlDecode(entry.getValue());
                if (includeNestedUrl && "url".equals(lowerKey) && StringUtils.isNotBlank(value)) {
                    // includeNestedUrl is false on the recursive call, so only one level of nested
                    // url= is normalized.
                    value = normalizeOauthUrlForKey(value, false);
                }
                // The first occurrence of a key wins; the TreeMap then emits keys in sorted order,
                // so parameter order never affects the key.
                normalized.putIfAbsent(lowerKey, value);
            }
            StringBuilder sb = new StringBuilder();
            sb.append(scheme).append("://").append(host).append(path);
            if (!normalized.isEmpty()) {
                sb.append('?');
                boolean first = true;
                for (Map.Entry<String, String> entry : normalized.entrySet()) {
                    if (!first) {
                        sb.append('&');
                    }
                    first = false;
                    sb.append(entry.getKey()).append('=').append(StringUtils.defaultString(entry.getValue()));
                }
            }
            return sb.toString();
        } catch (Exception ignored) {
            return candidate;
        }
    }

    /**
     * Splits on '&' and keeps values still encoded. Pairs with no '=' or an empty key ("flag",
     * "=v") are dropped, duplicates keep the first value, and "a=b=c" gives key "a" with value
     * "b=c".
     */
    private static Map<String, String> parseRawQuery(String rawQuery) {
        Map<String, String> map = new LinkedHashMap<>();
        if (StringUtils.isBlank(rawQuery)) {
            return map;
        }
        String[] pairs = rawQuery.split("&");
        for (String pair : pairs) {
            if (StringUtils.isBlank(pair)) {
                continue;
            }
            int idx = pair.indexOf('=');
            if (idx <= 0) {
                continue;
            }
            String key = pair.substring(0, idx);
            String value = pair.substring(idx + 1);
            map.putIfAbsent(key, value);
        }
        return map;
    }

    /**
     * Null becomes an empty string, '+' becomes a space, and a malformed percent escape returns
     * the raw value instead of throwing.
     */
    private static String safeUrlDecode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return value;
        }
    }

    private static boolean isEquivalentNavigationTarget(String a, String b) {
        return StringUtils.equals(normalizeNavigationTarget(a), normalizeNavigationTarget(b));
    }

    /**
     * Suppresses a repeat open only in BASELINE_SINGLE style, only for a non-blank key equal to
     * the last one, and only within 3000 ms inclusive while the baseline host is ready. Example:
     * last open at 10000 suppresses a repeat at 13000 but not at 13001.
     */
    private static boolean shouldSuppressDuplicateSwingOaOpen(String displayUrl) {
        if (resolveSwingWindowStyle() != SwingWindowStyle.BASELINE_SINGLE) {
            return false;
        }
        String incomingKey = normalizeNavigationTarget(displayUrl);
        if (StringUtils.isBlank(incomingKey)) {
            return false;
        }
        long now = System.currentTimeMillis();
        long lastAt = oaSwingLastOpenAtMs.get();
        String lastKey = oaSwingLastOpenTargetKey;
        return StringUtils.equals(incomingKey, lastKey)
                && lastAt > 0L
                && now - lastAt <= 3000L
                && isBaselineHostReady();
    }

    /**
     * The key and the timestamp are written separately, not as one atomic pair.
     */
    private static void rememberSwingOaOpen(String displayUrl) {
        oaSwingLastOpenTargetKey = normalizeNavigationTarget(displayUrl);
        oaSwingLastOpenAtMs.set(System.currentTimeMillis());
    }

    /**
     * The volatile is copied to a local so the null check and the use see the same context.
     */
    private static String getBaselineHostCurrentUrl() {
        TabContext context = baselineHostContext;
        Object browser = context == null ? null : context.browser();
        return getCurrentUrl(browser);
    }

    private static void loadUrlOnExistingBaselineHost(String url) {
        TabContext context = baselineHostContext;
        Object browser = context == null ? null : context.browser();
        loadUrl(browser, url);
    }

    /**
     * Only the context read is guarded by the lock; the fallback update runs on the
     * AtomicReference outside it.
     */
    private static void updateBaselineExternalFallbackUrl(String fallbackUrl, String source) {
        TabContext context;
        synchronized (BASELINE_HOST_LOCK) {
            context = baselineHostContext;
        }
        updateExternalFallbackUrl(context, fallbackUrl, source);
    }

    /**
     * A blank fallback is ignored, so an existing fallback is never cleared by this method.
     */
    private static void updateExternalFallbackUrl(TabContext context, String fallbackUrl, String source) {
        if (context == null || context.externalFallbackUrl() == null) {
            return;
        }
        String normalized = StringUtils.trimToEmpty(fallbackUrl);
        if (StringUtils.isBlank(normalized)) {
            return;
        }
        context.externalFallbackUrl().set(normalized);
        logger.info("[JCEF][OA_TRACE] externalFallbackUpdated source={} fallback={}",
                StringUtils.defaultIfBlank(source, "unknown"), safeUrlForJcefLog(normalized));
    }

    private static boolean isOaNavigationStillInSsoBridge(String currentUrl) {
        String lower = StringUtils.defaultString(currentUrl).toLowerCase(Locale.ROOT);
        return isTransientLocalSsoEntryUrl(currentUrl)
                || isLocalhostNonceBridgeUrl(currentUrl)
                || lower.contains("gateway.corp.example/open/")
                || lower.contains("oauth")
                || lower.contains("scanpage");
    }

    /**
     * Reusable means a real, settled page: not blank or placeholder, not mid-SSO, not an
     * auth-failure page and not a Chromium error page.
     */
    private static boolean isBaselineCurrentOaUrlReusableForDuplicate(String currentUrl) {
        if (isBlankOrPlaceholderBrowserUrl(currentUrl)) {
            return false;
        }
        if (isOaNavigationStillInSsoBridge(currentUrl)) {
            return false;
        }
        if (isOaAuthFailureUrl(currentUrl)) {
            return false;
        }
        String lower = StringUtils.defaultString(currentUrl).toLowerCase(Locale.ROOT);
        return !lower.startsWith("chrome-error://");
    }

    /**
     * Returns false only for auth-failure or chrome-error URLs that are not still in the SSO
     * bridge. Blank, placeholder and bridge URLs all lead to focusing.
     */
    private static boolean shouldFocusDuplicateSwingOaOpen(String currentUrl) {
        return isBaselineCurrentOaUrlReusableForDuplicate(currentUrl)
                || isBlankOrPlaceholderBrowserUrl(currentUrl)
                || isOaNavigationStillInSsoBridge(currentUrl);
    }

    /**
     * Trimmed and case-insensitive, so " ABOUT:BLANK " counts as a placeholder.
     */
    private static boolean isBlankOrPlaceholderBrowserUrl(String currentUrl) {
        String lower = StringUtils.trimToEmpty(currentUrl).toLowerCase(Locale.ROOT);
        return StringUtils.isBlank(lower) || "about:blank".equals(lower);
    }

    private static boolean isFoxGptSsoTarget(String url) {
        String lower = StringUtils.defaultString(url).toLowerCase(Locale.ROOT);
        return lower.contains("assistant.corp.example");
    }

    private static boolean shouldRepostOauthTargetForFlow(String originalTargetUrl, String repostTarget) {
        if (!isFoxGptSsoTarget(originalTargetUrl)) {
            return true;
        }
        // FoxGPT 场景只继续网关 relay -> SSO 登录页，禁止绕过 SSO。
        return isFoxGptNestedSsoLoginRedirect(repostTarget);
    }

    /**
     * Strict match: https, exact gateway host, path "/Open/oauth/Ad/Redirect" compared
     * case-insensitively, and a nested url= that is https on the SSO host with path /account/login
     * or below it. Example: a nested path of "/account/loginx" is rejected. Any parse failure
     * returns false.
     */
    private static boolean isFoxGptNestedSsoLoginRedirect(String repostTarget) {
        try {
            URI relayUri = URI.create(StringUtils.trimToEmpty(repostTarget));
            if (!isHttpsScheme(relayUri.getScheme())
                    || !"gateway.corp.example".equalsIgnoreCase(relayUri.getHost())
                    || !"/Open/oauth/Ad/Redirect".equalsIgnoreCase(relayUri.getPath())) {
                return false;
            }
            String nestedUrl = "";
            for (Map.Entry<String, String> entry : parseRawQuery(relayUri.getRawQuery()).entrySet()) {
                // The first url parameter wins. Its key is decoded before comparison, so an
                // encoded key still matches.
                if ("url".equalsIgnoreCase(safeUrlDecode(entry.getKey()))) {
                    nestedUrl = safeUrlDecode(entry.getValue());
                    break;
                }
            }
            if (StringUtils.isBlank(nestedUrl)) {
                return false;
            }
            URI nestedUri = URI.create(nestedUrl);
            if (!isHttpsScheme(nestedUri.getScheme()) || !"login.corp.example".equalsIgnoreCase(nestedUri.getHost())) {
                return false;
            }
            String path = StringUtils.defaultString(nestedUri.getPath()).toLowerCase(Locale.ROOT);
            return "/account/login".equals(path) || path.startsWith("/account/login/");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isHttpsScheme(String scheme) {
        return "https".equalsIgnoreCase(scheme);
    }

    /**
     * Matches anywhere in the string, including inside a nested url parameter.
     */
    private static boolean isOaAuthFailureUrl(String currentUrl) {
        String lower = StringUtils.defaultString(currentUrl).toLowerCase(Locale.ROOT);
        return lower.contains("/next-auth/error")
                || lower.contains("error=configuration")
                || lower.contains("error=accessdenied")
                || lower.contains("error=callback");
    }

    /**
     * Package-private hooks for tests; each one delegates directly to its private method.
     */
    static boolean isBaselineCurrentOaUrlReusableForDuplicateForTest(String currentUrl) {
        return isBaselineCurrentOaUrlReusableForDuplicate(currentUrl);
    }

    static boolean shouldFocusDuplicateSwingOaOpenForTest(String currentUrl) {
        return shouldFocusDuplicateSwingOaOpen(currentUrl);
    }

    static boolean isFoxGptSsoTargetForTest(String url) {
        return isFoxGptSsoTarget(url);
    }

    static boolean shouldRepostOauthTargetForFlowForTest(String originalTargetUrl, String repostTarget) {
        return shouldRepostOauthTargetForFlow(originalTargetUrl, repostTarget);
    }

    /**
     * Each volatile is read once and the lock is not held, so frame and context may come from
     * different moments.
     */
    private static boolean isBaselineHostReady() {
        JFrame frame = baselineHostFrame;
        TabContext context = baselineHostContext;
        return frame != null
                && frame.isDisplayable()
                && context != null
                && context.browser() != null;
    }

    /**
     * Must run on the event dispatch thread. Calls from other threads are re-posted and return at
     * once. The baseline host takes precedence, so at most one window is brought forward.
     */
    private static void focusExistingSwingHostWindow(String source) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> focusExistingSwingHostWindow(source));
            return;
        }
        JFrame baseline = baselineHostFrame;
        if (baseline != null && baseline.isDisplayable()) {
            // Restored before the foreground check, so a window moved offscreen is brought back
            // even when it already counts as foreground.
            ManagedBrowserWindow.restoreMacOffscreenWindow(baseline);
            // Returning here also skips the window manager notifications below.
            if (isFrameAlreadyForeground(baseline)) {
                logger.debug("[JCEF_WINDOW][FOREGROUND] skip baseline already foreground source={}", source);
                return;
            }
            if (!baseline.isVisible()) {
                JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.before", "jcef-window-baseline-host", source, baseline);
                baseline.setVisible(true);
                JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.after", "jcef-window-baseline-host", source, baseline);
            }
            JcefWindowLifecycleTrace.trace(logger, "window.toFront.before", "jcef-window-baseline-host", source, baseline);
            baseline.toFront();
            baseline.requestFocus();
            JcefWindowLifecycleTrace.trace(logger, "window.toFront.after", "jcef-window-baseline-host", source, baseline);
            // Dock alignment, the nudge and foreground recovery apply only to the baseline host.
            ensureBaselineDockAligned(baseline, source);
            nudgeMacBaselineHostFrame(baseline, source);
            scheduleBaselineOpenForegroundRecovery(source);
            WINDOW_MANAGER.onWindowShown("jcef-window-baseline-host", source);
            WINDOW_MANAGER.focusWindow("jcef-window-baseline-host", source);
            return;
        }
        JFrame tabbed = tabbedHostFrame;
        if (tabbed != null && tabbed.isDisplayable()) {
            ManagedBrowserWindow.restoreMacOffscreenWindow(tabbed);
            if (isFrameAlreadyForeground(tabbed)) {
                logger.debug("[JCEF_WINDOW][FOREGROUND] skip tabbed already foreground source={}", source);
                return;
            }
            if (!tabbed.isVisible()) {
                JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.before", "jcef-window-tabbed-host", source, tabbed);
                tabbed.setVisible(true);
                JcefWindowLifecycleTrace.trace(logger, "window.setVisibleTrue.after", "jcef-window-tabbed-host", source, tabbed);
            }
            JcefWindowLifecycleTrace.trace(logger, "window.toFront.before", "jcef-window-tabbed-host", source, tabbed);
            tabbed.toFront();
            tabbed.requestFocus();
            JcefWindowLifecycleTrace.trace(logger, "window.toFront.after", "jcef-window-tabbed-host", source, tabbed);
            WINDOW_MANAGER.onWindowShown("jcef-window-tabbed-host", source);
            WINDOW_MANAGER.focusWindow("jcef-window-tabbed-host", source);
        }
    }

    /**
     * Uses the same baseline-first precedence as focusing, but does not switch to the event
     * dispatch thread itself.
     */
    private static void relayerExistingSwingHostWindow(String source) {
        JFrame baseline = baselineHostFrame;
        if (baseline != null && baseline.isDisplayable()) {
            WINDOW_MANAGER.relayerWindowWithoutFocus("jcef-window-baseline-host", source);
            return;
        }
        JFrame tabbed = tabbedHostFrame;
        if (tabbed != null && tabbed.isDisplayable()) {
            WINDOW_MANAGER.relayerWindowWithoutFocus("jcef-window-tabbed-host", source);
        }
    }

}
