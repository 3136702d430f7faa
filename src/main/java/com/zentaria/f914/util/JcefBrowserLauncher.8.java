package com.zentaria.f914.util;
import com.zentaria.f914.browser.jcef.logging.JcefBrowserDebugState;
import com.zentaria.f914.manager.BelieveManager;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Insets;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Platform;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JcefBrowserLauncher {

    private static final Logger logger = LoggerFactory.getLogger(JcefBrowserLauncher.class);

    private static final Object BASELINE_HOST_LOCK = new Object();
    private static final Object BASELINE_DOCK_LOCK = new Object();
    private static volatile JFrame baselineHostFrame;
    private static volatile TabContext baselineHostContext;
    private static volatile BaselineDockBinding baselineDockBinding;

    private static final Color CHROME_FRAME_BG = new Color(0xECECEF);
    private static final Color CHROME_BAR_BG = new Color(0xF3F4F6);
    private static final Color CHROME_TEXT = new Color(0x1F2328);
    private static final Color CHROME_NAV_ENABLED = new Color(0x2F3742);
    private static final Color CHROME_NAV_DISABLED = new Color(0xB5BBC4);
    private static final Font CHROME_FONT = new Font("SansSerif", Font.PLAIN, 13);
    private static final ConcurrentHashMap<String, Long> UNSUPPORTED_MEDIA_NOTICE_URLS = new ConcurrentHashMap<>();

    private record TabContext(Object browser,
                              Object client,
                              AtomicBoolean disposed,
                              ScheduledExecutorService statusWatcher,
                              ScheduledExecutorService oaWatcher,
                              AtomicReference<String> externalFallbackUrl) {
    }

    private record ChromeThemePalette(Color frameBackground,
                                      Color toolbarBackground,
                                      Color omniboxBackground,
                                      Color omniboxBorder,
                                      Color text,
                                      Color mutedText,
                                      Color navEnabled,
                                      Color navDisabled,
                                      Color control) {
    }

    private static boolean noticePageMatchesCurrentPage(String noticePage, String comparableCurrent) {
        // An exact match, ignoring case, wins before any query stripping is tried.
        if (StringUtils.equalsIgnoreCase(noticePage, comparableCurrent)) {
            return true;
        }
        String normalizedNotice = StringUtils.trimToEmpty(noticePage);
        if (!normalizedNotice.contains("?...")) {
            return false;
        }
        return StringUtils.equalsIgnoreCase(
                normalizedNotice.replace("?...", ""),
                stripQueryForNoticeCompare(comparableCurrent)
        );
    }

    /**
     * A blank URL, or one that is only a fragment, never counts as cached.
     */
    private static boolean hasCachedUnsupportedMediaNotice(String url) {
        String normalized = normalizeNoticeUrlForCompare(url);
        return StringUtils.isNotBlank(normalized)
                && UNSUPPORTED_MEDIA_NOTICE_URLS.containsKey(normalized);
    }

    private static void rememberUnsupportedMediaNoticeUrl(String url) {
        String normalized = normalizeNoticeUrlForCompare(url);
        if (StringUtils.isBlank(normalized)) {
            return;
        }
        // The value is the time the URL was stored, so trimming can find the oldest entries.
        UNSUPPORTED_MEDIA_NOTICE_URLS.put(normalized, System.currentTimeMillis());
        trimUnsupportedMediaNoticeCache();
    }

    // Evicts the oldest entries once the cache holds more than 128 URLs.
    private static void trimUnsupportedMediaNoticeCache() {
        int overflow = UNSUPPORTED_MEDIA_NOTICE_URLS.size() - 128;
        if (overflow <= 0) {
            return;
        }
        List<Map.Entry<String, Long>> entries = new ArrayList<>(UNSUPPORTED_MEDIA_NOTICE_URLS.entrySet());
        // Sorting by timestamp, ascending, puts the oldest entries first.
        entries.sort(Map.Entry.comparingByValue());
        // The size check covers a snapshot with fewer entries than the computed overflow, for
        // example after removals between size() and the copy. With 130 entries, overflow is 2 and
        // the two oldest are removed.
        for (int i = 0; i < overflow && i < entries.size(); i++) {
            // The two-argument remove only drops an entry whose timestamp is unchanged. A URL
            // stored again meanwhile with a newer time is kept.
            UNSUPPORTED_MEDIA_NOTICE_URLS.remove(entries.get(i).getKey(), entries.get(i).getValue());
        }
    }

    private static String extractMediaNoticePageUrl(String logLine) {
        String line = StringUtils.defaultString(logLine);
        int start = line.indexOf("page=");
        if (start < 0) {
            return "";
        }
        int valueStart = start + "page=".length();
        int valueEnd = line.length();
        for (int i = valueStart; i < line.length(); i++) {
            if (Character.isWhitespace(line.charAt(i))) {
                valueEnd = i;
                break;
            }
        }
        return line.substring(valueStart, valueEnd);
    }

    private static String normalizeNoticeUrlForCompare(String url) {
        String value = StringUtils.trimToEmpty(url);
        int hash = value.indexOf('#');
        if (hash >= 0) {
            value = value.substring(0, hash);
        }
        return value;
    }

    private static String stripQueryForNoticeCompare(String url) {
        String value = StringUtils.trimToEmpty(url);
        int query = value.indexOf('?');
        if (query >= 0) {
            value = value.substring(0, query);
        }
        return value;
    }

    private static ChromeThemePalette resolveChromeThemePalette() {
        return resolveChromeThemePalette(resolveCurrentStyleMode());
    }

    private static ChromeThemePalette resolveChromeThemePalette(String styleMode) {
        // Anything other than "dark", after trimming and ignoring case, gets the light palette.
        // That includes null and blank.
        boolean dark = "dark".equalsIgnoreCase(StringUtils.trimToEmpty(styleMode));
        if (!dark) {
            return new ChromeThemePalette(
                    CHROME_FRAME_BG,
                    CHROME_BAR_BG,
                    new Color(0xD9DBDF),
                    new Color(0xC4C7CC),
                    CHROME_TEXT,
                    new Color(0x5F6368),
                    CHROME_NAV_ENABLED,
                    CHROME_NAV_DISABLED,
                    new Color(0x5F6368)
            );
        }
        return new ChromeThemePalette(
                new Color(0x171A21),
                new Color(0x20242D),
                new Color(0x2C313B),
                new Color(0x3A4150),
                new Color(0xEEF2F8),
                new Color(0xAEB7C6),
                new Color(0xE7ECF5),
                new Color(0x697386),
                new Color(0xD7DEE9)
        );
    }

    private static String resolveCurrentStyleMode() {
        try {
            // A blank session style mode falls back to the theme bus. So does any exception from
            // the session lookup.
            return StringUtils.defaultIfBlank(
                    BelieveManager.getSessionManager().getStyleMode(),
                    ThemeEventBus.getCurrentTheme()
            );
        } catch (Exception ignored) {
            return ThemeEventBus.getCurrentTheme();
        }
    }

    private static void applyChromeNavButtonPalette(JButton button, ChromeThemePalette palette) {
        if (button == null || palette == null) {
            return;
        }
        // Nav colours are kept on the button so updateChromeNavButtonState can repaint with the
        // current theme. Buttons without them get the class defaults.
        button.putClientProperty("jcef.nav.enabledColor", palette.navEnabled());
        button.putClientProperty("jcef.nav.disabledColor", palette.navDisabled());
    }

    private static JButton createChromeNavButton(String text, float iconSize, Color iconColor) {
        JButton button = new JButton(text);
        button.setFont(CHROME_FONT.deriveFont(Font.PLAIN, iconSize));
        button.setForeground(iconColor == null ? CHROME_NAV_ENABLED : iconColor);
        // A fully transparent background, together with no opacity and no content fill, leaves
        // only the glyph painted over the toolbar.
        button.setBackground(new Color(0, 0, 0, 0));
        button.setOpaque(false);
        button.setBorder(new EmptyBorder(2, 8, 2, 8));
        button.setFocusable(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setPreferredSize(new Dimension(38, 30));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    static void updateChromeNavButtonState(JButton button, boolean enabled) {
        if (button == null) {
            return;
        }
        button.setEnabled(enabled);
        Color enabledColor = getClientColor(button, "jcef.nav.enabledColor", CHROME_NAV_ENABLED);
        Color disabledColor = getClientColor(button, "jcef.nav.disabledColor", CHROME_NAV_DISABLED);
        button.setForeground(enabled ? enabledColor : disabledColor);
        Object enabledTip = button.getClientProperty("jcef.tooltip.enabled");
        Object disabledTip = button.getClientProperty("jcef.tooltip.disabled");
        // A missing tooltip property becomes "", so the tooltip is cleared rather than kept from
        // the previous state.
        String tooltip = Objects.toString(enabled ? enabledTip : disabledTip, "");
        button.setToolTipText(StringUtils.defaultIfBlank(tooltip, ""));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    private static void setChromeButtonTooltips(JButton button, String enabledText, String disabledText) {
        if (button == null) {
            return;
        }
        String safeEnabled = StringUtils.defaultString(enabledText);
        // A blank disabled text reuses the enabled text.
        String safeDisabled = StringUtils.defaultIfBlank(disabledText, safeEnabled);
        button.putClientProperty("jcef.tooltip.enabled", safeEnabled);
        button.putClientProperty("jcef.tooltip.disabled", safeDisabled);
        button.setToolTipText(button.isEnabled() ? safeEnabled : safeDisabled);
    }

    private static void refreshChromeNavigationButtons(Object cefBrowser, JButton backBtn, JButton forwardBtn) {
        // Nothing happens when there is no browser or both buttons are null. The browser is
        // queried on the calling thread and the buttons are updated on the EDT.
        if (cefBrowser == null || (backBtn == null && forwardBtn == null)) {
            return;
        }
        boolean canGoBack = invokeBrowserBoolean(cefBrowser, "canGoBack");
        boolean canGoForward = invokeBrowserBoolean(cefBrowser, "canGoForward");
        SwingUtilities.invokeLater(() -> {
            updateChromeNavButtonState(backBtn, canGoBack);
            updateChromeNavButtonState(forwardBtn, canGoForward);
        });
    }

    private static JButton createChromeWindowControlButton(String text, float iconSize, Color iconColor) {
        JButton button = new JButton(text);
        button.setFont(CHROME_FONT.deriveFont(Font.PLAIN, iconSize));
        button.setForeground(iconColor == null ? new Color(0x4B5563) : iconColor);
        button.setBackground(new Color(0, 0, 0, 0));
        button.setOpaque(false);
        button.setBorder(new EmptyBorder(2, 6, 2, 6));
        button.setFocusable(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setContentAreaFilled(false);
        button.setBorderPainted(false);
        button.setPreferredSize(new Dimension(32, 28));
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        return button;
    }

    private static Color getClientColor(JButton button, String key, Color fallback) {
        if (button == null) {
            return fallback;
        }
        Object value = button.getClientProperty(key);
        return value instanceof Color color ? color : fallback;
    }

    private static void updateWindowControlButtonState(JButton maximizeBtn, boolean expanded) {
        if (maximizeBtn == null) {
            return;
        }
        // The glyph and tooltip name the action a click will take: restore when expanded, maximize
        // otherwise.
        maximizeBtn.setText(expanded ? "\u25A3" : "\u25A1");
        maximizeBtn.setToolTipText(expanded
                ? i18n("jcef.window.tooltip.restore", "Restore")
                : i18n("jcef.window.tooltip.maximize", "Maximize"));
    }

    private static void openCurrentUrlExternally(JTextField addressField,
                                                 AtomicReference<String> fallbackUrlRef,
                                                 String eventType,
                                                 List<String> recentLogs) {
        String target = addressField == null ? "" : StringUtils.trimToEmpty(addressField.getText());
        String fallbackUrl = fallbackUrlRef == null ? "" : StringUtils.trimToEmpty(fallbackUrlRef.get());
        boolean unsupportedMediaDetected = hasUnsupportedMediaNoticeForCurrentPage(target, recentLogs);
        // A blank target opens nothing. Signed SSO wrapping applies only when unsupported media
        // was detected and the host is in the corporate domain.
        target = resolveExternalOpenTarget(target, fallbackUrl, unsupportedMediaDetected);
        if (StringUtils.isNotBlank(target)) {
            if (shouldOpenExternalTargetWithSignedSso(target, unsupportedMediaDetected)) {
                target = prepareSignedExternalSsoEntryUrlForOa(target, eventType);
            }
            BrowserUtils.openExternalLink(target);
        }
    }

    /**
     * This overload treats unsupported media as not detected, so the current URL wins unless it is
     * blank.
     */
    static String resolveExternalOpenTargetForTest(String currentUrl, String fallbackUrl) {
        return resolveExternalOpenTarget(currentUrl, fallbackUrl, false);
    }

    static String resolveExternalOpenTargetForTest(String currentUrl,
                                                   String fallbackUrl,
                                                   List<String> recentLogs) {
        boolean unsupportedMediaDetected = hasUnsupportedMediaNoticeForCurrentPage(currentUrl, recentLogs);
        return resolveExternalOpenTarget(currentUrl, fallbackUrl, unsupportedMediaDetected);
    }

    static boolean shouldOpenExternalTargetWithSignedSsoForTest(String targetUrl,
                                                                boolean unsupportedMediaDetected) {
        return shouldOpenExternalTargetWithSignedSso(targetUrl, unsupportedMediaDetected);
    }

    static void updateExternalFallbackUrlForTest(AtomicReference<String> fallbackUrlRef, String fallbackUrl) {
        // Only the fallback reference matters here. The browser, client and watchers are null.
        TabContext context = new TabContext(null, null, new AtomicBoolean(false), null, null, fallbackUrlRef);
        updateExternalFallbackUrl(context, fallbackUrl, "test");
    }

    private static String resolveExternalOpenTarget(String currentUrl,
                                                    String fallbackUrl,
                                                    boolean unsupportedMediaDetected) {
        String current = StringUtils.trimToEmpty(currentUrl);
        String fallback = StringUtils.trimToEmpty(fallbackUrl);
        // The fallback is preferred only under four conditions: media was flagged, the fallback is
        // a reusable http URL, it is a signed SSO entry, and it differs from the current URL
        // ignoring the fragment. Otherwise the current URL is used, or the fallback when current
        // is blank.
        if (unsupportedMediaDetected
                && isReusableExternalEntryUrl(fallback)
                && isSignedSsoEntryUrl(fallback)
                && !StringUtils.equalsIgnoreCase(normalizeNoticeUrlForCompare(current), normalizeNoticeUrlForCompare(fallback))) {
            return fallback;
        }
        return StringUtils.defaultIfBlank(current, fallback);
    }

    private static boolean shouldOpenExternalTargetWithSignedSso(String targetUrl,
                                                                 boolean unsupportedMediaDetected) {
        String target = StringUtils.trimToEmpty(targetUrl);
        return unsupportedMediaDetected && isZentariaHttpUrl(target);
    }

    private static boolean isReusableExternalEntryUrl(String targetUrl) {
        String target = StringUtils.trimToEmpty(targetUrl);
        return isHttpUrl(target)
                && !isTransientLocalSsoEntryUrl(target)
                && !target.toLowerCase(Locale.ROOT).startsWith("data:");
    }

    private static boolean isSignedSsoEntryUrl(String targetUrl) {
        String target = StringUtils.trimToEmpty(targetUrl);
        if (!isHttpUrl(target)) {
            return false;
        }
        try {
            URI uri = URI.create(target);
            String host = StringUtils.defaultString(uri.getHost()).toLowerCase(Locale.ROOT);
            String path = StringUtils.defaultString(uri.getPath()).toLowerCase(Locale.ROOT);
            return "sso.corp.example".equals(host)
                    && (path.startsWith("/open/oauth") || path.startsWith("/open/scanpage"));
        } catch (Exception ignored) {
            String lower = target.toLowerCase(Locale.ROOT);
            return lower.contains("sso.corp.example")
                    && (lower.contains("/open/oauth") || lower.contains("/open/scanpage"));
        }
    }

    private static boolean isZentariaHttpUrl(String targetUrl) {
        String target = StringUtils.trimToEmpty(targetUrl);
        if (!isHttpUrl(target)) {
            return false;
        }
        try {
            URI uri = URI.create(target);
            String host = StringUtils.defaultString(uri.getHost()).toLowerCase(Locale.ROOT);
            return "corp.example".equals(host) || host.endsWith(".corp.example");
        } catch (Exception ignored) {
            return target.toLowerCase(Locale.ROOT).contains(".corp.example/");
        }
    }

    private static String prepareSignedExternalSsoEntryUrlForOa(String targetUrl, String eventType) {
        String normalizedTarget = BrowserUtils.normalizeWebViewTargetUrlForJcef(StringUtils.trimToEmpty(targetUrl));
        // A target that is not http after normalization is returned without SSO wrapping.
        if (!isHttpUrl(normalizedTarget)) {
            return normalizedTarget;
        }
        String safeEventType = normalizeOaEventTypeForJcef(eventType);
        try {
            String gatewayUrl = BrowserUtils.buildSsoGatewayUrlForJcef(normalizedTarget);
            String redirectUrl = BrowserUtils.buildSsoRedirectUrlForJcef(gatewayUrl, safeEventType);
            logger.info("[JCEF][OA_TRACE] externalSignedPost target={} gateway={} eventType={} entry={}",
                    safeUrlForJcefLog(normalizedTarget),
                    safeUrlForJcefLog(gatewayUrl),
                    safeEventType,
                    safeUrlForJcefLog(redirectUrl));
            return redirectUrl;
        } catch (Exception ex) {
            logger.warn("[JCEF][OA_TRACE] externalSignedPost failed target={} eventType={} fallback=direct reason={}",
                    safeUrlForJcefLog(normalizedTarget),
                    safeEventType,
                    ex.toString());
            return normalizedTarget;
        }
    }

    private static Frame resolveOwningFrame(Component component) {
        if (component == null) {
            return null;
        }
        java.awt.Window awtWindow = SwingUtilities.getWindowAncestor(component);
        if (awtWindow instanceof Frame frame) {
            return frame;
        }
        return null;
    }

    private static boolean closeBaselineHostOnMac(Frame frame) {
        // Only the baseline host frame on macOS is handled here. False tells the caller to close
        // the frame its usual way.
        if (!isMacOs() || frame == null || frame != baselineHostFrame) {
            return false;
        }
        TabContext context;
        // The context is read under the lock, but the close runs outside it so the callback never
        // runs while holding the lock.
        synchronized (BASELINE_HOST_LOCK) {
            context = baselineHostContext;
        }
        if (context != null && context.browser() != null) {
            logger.info("[JCEF][BASELINE_CLOSE] phase=request_native_close");
            requestBridgeBrowserClose(context, () -> {
                // The frame is disposed only if it is still the baseline host with the same
                // context. A host replaced during the async close is left alone.
                if (baselineHostContext == context && baselineHostFrame == frame) {
                    frame.dispose();
                }
            });
            return true;
        }
        // With no browser to close natively, the context and frame are disposed at once. The
        // return value is true in both branches.
        disposeTabContext(context);
        frame.dispose();
        return true;
    }

    private static boolean isBaselineFrameExpanded(JFrame frame) {
        if (frame == null) {
            return false;
        }
        // Frame identity is checked so an older frame never reports the current binding's mode.
        synchronized (BASELINE_DOCK_LOCK) {
            return baselineDockBinding != null
                    && baselineDockBinding.frame == frame
                    && baselineDockBinding.getMode() == BaselineDockBinding.DockMode.EXPANDED;
        }
    }

    private static BaselineDockBinding.DockMode getBaselineFrameMode(JFrame frame) {
        if (frame == null) {
            return BaselineDockBinding.DockMode.NORMAL;
        }
        synchronized (BASELINE_DOCK_LOCK) {
            // A frame that is not the bound baseline frame always reads as NORMAL.
            if (baselineDockBinding == null || baselineDockBinding.frame != frame) {
                return BaselineDockBinding.DockMode.NORMAL;
            }
            return baselineDockBinding.getMode();
        }
    }

    private static void setBaselineFrameMode(JFrame frame,
                                             BaselineDockBinding.DockMode mode,
                                             String source) {
        if (frame == null) {
            return;
        }
        // The mode change runs on the JavaFX thread. The binding is checked again at run time
        // because it may have been replaced since the call.
        Platform.runLater(() -> {
            synchronized (BASELINE_DOCK_LOCK) {
                if (baselineDockBinding == null || baselineDockBinding.frame != frame) {
                    return;
                }
                baselineDockBinding.setMode(mode, source);
            }
        });
    }

    private static ScheduledExecutorService startAddressFieldWatcher(Object cefBrowser,
                                                                     JTextField addressField,
                                                                     JButton backBtn,
                                                                     JButton forwardBtn,
                                                                     JButton openExternalBtn,
                                                                     JPanel mediaNoticeRow,
                                                                     AtomicReference<String> displayFallbackUrl,
                                                                     String title) {
        if (cefBrowser == null || addressField == null) {
            return null;
        }
        // Per-watcher state captured by the task. Starting at 0 makes the first tick run both the
        // probe and the install.
        AtomicLong lastFoxGptDomInstallAt = new AtomicLong(0L);
        AtomicLong lastMediaProbeAt = new AtomicLong(0L);
        AtomicReference<String> lastNoticeUrl = new AtomicReference<>("");
        AtomicBoolean noticeVisible = new AtomicBoolean(false);
        // A daemon thread does not keep the JVM alive. The caller owns the returned scheduler and
        // must shut it down.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "jcef-window-status-watcher");
            t.setDaemon(true);
            return t;
        });
        // Every exception is swallowed inside the task. An exception escaping
        // scheduleWithFixedDelay would cancel all later runs.
        scheduler.scheduleWithFixedDelay(() -> {
            try {
                boolean canGoBack = invokeBrowserBoolean(cefBrowser, "canGoBack");
                boolean canGoForward = invokeBrowserBoolean(cefBrowser, "canGoForward");
                // Nav state is read on the watcher thread. It is applied on the EDT together with
                // the current URL.
                getCurrentUrlAsync(cefBrowser, currentPageUrl -> SwingUtilities.invokeLater(() -> {
                    updateChromeNavButtonState(backBtn, canGoBack);
                    updateChromeNavButtonState(forwardBtn, canGoForward);
                    String currentFallbackUrl = displayFallbackUrl == null
                            ? ""
                            : StringUtils.trimToEmpty(displayFallbackUrl.get());
                    // A transient local SSO entry URL is never shown. The fallback URL is
                    // displayed in its place.
                    String displayCurrent = isTransientLocalSsoEntryUrl(currentPageUrl)
                            ? currentFallbackUrl
                            : StringUtils.trimToEmpty(currentPageUrl);
                    // The address field is not overwritten while it has focus, so typing is not
                    // clobbered.
                    if (StringUtils.isNotBlank(displayCurrent)
                            && !StringUtils.equals(addressField.getText(), displayCurrent)
                            && !addressField.hasFocus()) {
                        addressField.setText(displayCurrent);
                    }
                    String noticeUrl = StringUtils.defaultIfBlank(displayCurrent, currentPageUrl);
                    // A new page hides the notice first, so a notice from the previous page never
                    // carries over.
                    if (!StringUtils.equals(lastNoticeUrl.get(), noticeUrl)) {
                        lastNoticeUrl.set(noticeUrl);
                        noticeVisible.set(false);
                        setUnsupportedMediaNoticeVisible(mediaNoticeRow, openExternalBtn, false);
                    }
                    boolean shouldShowNotice = shouldKeepUnsupportedMediaNoticeVisible(
                            noticeUrl,
                            JcefBrowserDebugState.getInstance().snapshot().recentLogs(),
                            noticeVisible.get()
                    );
                    // Swing is touched only when visibility actually flips.
                    if (shouldShowNotice != noticeVisible.get()) {
                        noticeVisible.set(shouldShowNotice);
                        setUnsupportedMediaNoticeVisible(mediaNoticeRow, openExternalBtn, shouldShowNotice);
                    }
                }));
                long now = System.currentTimeMillis();
                long lastProbeAt = lastMediaProbeAt.get();
                // The probe runs at most once per 1200 ms on a 350 ms tick. With ticks at 300,
                // 650, 1000, 1350 and 1700 ms, probes run at 300 and 1700.
                if (now - lastProbeAt >= 1200 && lastMediaProbeAt.compareAndSet(lastProbeAt, now)) {
                    String current = getCurrentUrl(cefBrowser);
                    executeJavaScript(cefBrowser, buildUnsupportedMediaDetectionScript(), current);
                }
                long lastInstallAt = lastFoxGptDomInstallAt.get();
                // The overlay reinstall is throttled on its own timestamp with the same 1200 ms
                // interval.
                if (now - lastInstallAt >= 1200 && lastFoxGptDomInstallAt.compareAndSet(lastInstallAt, now)) {
                    String currentFallback = displayFallbackUrl == null
                            ? ""
                            : StringUtils.trimToEmpty(displayFallbackUrl.get());
                    installFoxGptDomOverlay(cefBrowser, currentFallback, title);
                }
            } catch (Exception ignored) {
            }
        }, 300, 350, TimeUnit.MILLISECONDS);
        return scheduler;
    }
}
