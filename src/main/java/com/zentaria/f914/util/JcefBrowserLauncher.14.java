package com.zentaria.f914.util;
import com.zentaria.f914.browser.jcef.logging.JcefComponentRegistry;
import com.zentaria.f914.browser.jcef.logging.JcefLoadTraceLogger;
import com.zentaria.f914.browser.jcef.logging.JcefWindowLifecycleTrace;
import com.zentaria.f914.browser.jcef.window.BrowserWindowManager;
import com.zentaria.f914.browser.jcef.window.ManagedBrowserWindow;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;
import java.awt.Component;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JcefBrowserLauncher {
  private static final Logger logger = LoggerFactory.getLogger(JcefBrowserLauncher.class);
  private static final Object CEF_INIT_LOCK = new Object();
  /**
   * Volatile so that reads outside CEF_INIT_LOCK see the latest state; the resets shown here write
   * it only while holding the lock.
   */
  private static volatile CefInitState cefInitState = CefInitState.NOT_INITIALIZED;
  private static volatile Object cefAppSingleton;
  private static volatile Throwable cefInitFailure;
  private static volatile long cefInitLastFailureAtMs;
  private static volatile int cefInitRetryCount;
  private static volatile String cefInitStrategy = "unset";
  private static volatile boolean createClientCalledOnce = false;
  private static volatile CefAppBootstrapper testBootstrapper;
  private static volatile Boolean testJcefMavenPresent;
  private static final AtomicReference<Object> PROCESS_CLIENT = new AtomicReference<>();
  private static final BrowserWindowManager WINDOW_MANAGER = BrowserWindowManager.getInstance();
  private static final ConcurrentHashMap<String, Long> UNSUPPORTED_MEDIA_NOTICE_URLS =
      new ConcurrentHashMap<>();
  private static void nudgeMacBaselineHostFrame(JFrame frame, String source) {
    // Runs only on macOS and only for a frame that is displayable; null or undisplayable frames
    // are skipped without logging.
    if (!isMacOs() || frame == null || !frame.isDisplayable()) {
      return;
    }
    int x = frame.getX();
    int y = frame.getY();
    JcefWindowLifecycleTrace.trace(
        logger, "window.macNudge.before", "jcef-window-baseline-host", source, frame);
    // Moving one pixel right and straight back leaves the frame where it started; keep the two
    // calls paired or the frame ends up shifted by a pixel.
    frame.setLocation(x + 1, y);
    frame.setLocation(x, y);
    JcefWindowLifecycleTrace.trace(
        logger, "window.macNudge.after", "jcef-window-baseline-host", source, frame);
    logger.info(
        "[JCEF_WINDOW][FOREGROUND] mac baseline geometry nudge source={} x={} y={}",
        StringUtils.defaultIfBlank(source, "unknown"),
        x,
        y);
  }

  /**
   * Every check must hold, so a frame that is visible and focused but parked offscreen on macOS
   * does not count as being in the foreground.
   */
  private static boolean isFrameAlreadyForeground(JFrame frame) {
    return frame != null
        && frame.isDisplayable()
        && frame.isVisible()
        && !ManagedBrowserWindow.isMacOffscreenHidden(frame)
        && frame.isActive()
        && frame.isFocused();
  }

  @FunctionalInterface
  interface CefAppBootstrapper {
    Object build() throws Throwable;
  }

  private static String normalizeNavigationTarget(String raw) {
    String value = StringUtils.trimToEmpty(raw);
    if (StringUtils.isBlank(value)) {
      return "";
    }
    try {
      java.net.URI uri = java.net.URI.create(value);
      String scheme = StringUtils.defaultIfBlank(uri.getScheme(), "").toLowerCase(Locale.ROOT);
      String host = StringUtils.defaultIfBlank(uri.getHost(), "").toLowerCase(Locale.ROOT);
      int port = uri.getPort();
      String path = StringUtils.defaultIfBlank(uri.getPath(), "/");
      if (path.length() > 1 && path.endsWith("/")) {
        path = path.substring(0, path.length() - 1);
      }
      String query = StringUtils.defaultString(uri.getRawQuery());
      return scheme + "://" + host + ":" + port + path + "?" + query;
    } catch (Exception ignored) {
      // Input that URI.create rejects is returned trimmed, not normalized.
      return value;
    }
  }

  /**
   * Returns "" for a null browser. It also returns "" when neither getter can be read.
   */
  private static String getCurrentUrl(Object cefBrowser) {
    if (cefBrowser == null) {
      return "";
    }
    AtomicReference<String> ref = new AtomicReference<>("");
    Runnable action =
        () -> {
          try {
            Method m = cefBrowser.getClass().getMethod("getURL");
            m.setAccessible(true);
            Object value = m.invoke(cefBrowser);
            ref.set(StringUtils.defaultString(value == null ? null : String.valueOf(value)));
          } catch (NoSuchMethodException ignored) {
            try {
              Method m2 = cefBrowser.getClass().getMethod("getUrl");
              m2.setAccessible(true);
              Object value2 = m2.invoke(cefBrowser);
              ref.set(StringUtils.defaultString(value2 == null ? null : String.valueOf(value2)));
            } catch (Exception ignored2) {
              // Ignore when no supported getter exists
            }
          } catch (Exception ignored) {
            // Ignore when the getter cannot be invoked
          }
        };
    runOnEdtSync(action);
    return ref.get();
  }

  /**
   * The consumer is called exactly once, with "" if no getter works. It is called on the calling
   * thread when that is the event dispatch thread, otherwise later on the EDT. With a null browser
   * or consumer, nothing is called.
   */
  private static void getCurrentUrlAsync(Object cefBrowser, Consumer<String> consumer) {
    if (cefBrowser == null || consumer == null) {
      return;
    }
    Runnable action =
        () -> {
          String current = "";
          try {
            Method m = cefBrowser.getClass().getMethod("getURL");
            m.setAccessible(true);
            Object value = m.invoke(cefBrowser);
            current = StringUtils.defaultString(value == null ? null : String.valueOf(value));
          } catch (NoSuchMethodException ignored) {
            try {
              Method m2 = cefBrowser.getClass().getMethod("getUrl");
              m2.setAccessible(true);
              Object value2 = m2.invoke(cefBrowser);
              current = StringUtils.defaultString(value2 == null ? null : String.valueOf(value2));
            } catch (Exception ignored2) {
              // Ignore when no supported getter exists
            }
          } catch (Exception ignored) {
            // Ignore when the getter cannot be invoked
          }
          consumer.accept(current);
        };
    if (SwingUtilities.isEventDispatchThread()) {
      action.run();
    } else {
      SwingUtilities.invokeLater(action);
    }
  }

  /**
   * Throws if the browser has no public getUIComponent. Registration happens only when the result
   * is an AWT Component; any other result is returned unregistered.
   */
  private static Object getBrowserUiComponent(Object cefBrowser) throws Exception {
    if (cefBrowser == null) {
      return null;
    }
    Method method = cefBrowser.getClass().getMethod("getUIComponent");
    method.setAccessible(true);
    Object uiObject = method.invoke(cefBrowser);
    if (uiObject instanceof java.awt.Component uiComponent) {
      // Register the browser UI component under the browser's trace id.
      JcefComponentRegistry.getInstance()
          .register(JcefLoadTraceLogger.id(cefBrowser), "unknown", uiComponent, "");
    }
    return uiObject;
  }

  private static String resolveNavigableInput(String rawInput) {
    String value = StringUtils.trimToEmpty(rawInput);
    if (StringUtils.isBlank(value)) {
      return "https://www.google.com";
    }
    String lower = value.toLowerCase(Locale.ROOT);
    if (lower.startsWith("http://")
        || lower.startsWith("https://")
        || lower.startsWith("file:/")
        || lower.startsWith("data:")) {
      return value;
    }
    return "https://" + value;
  }

  /**
   * Off macOS this always passes. On macOS all three packages must be exported to this class's
   * module, and any error during the check counts as failure.
   */
  private static boolean hasRequiredSwingNodeExports() {
    String os = StringUtils.defaultString(System.getProperty("os.name")).toLowerCase(Locale.ROOT);
    if (!os.contains("mac")) {
      return true;
    }
    try {
      Module desktop = Component.class.getModule();
      Module current = JcefBrowserLauncher.class.getModule();
      boolean awtOk = desktop.isExported("sun.awt", current);
      boolean lwawtOk = desktop.isExported("sun.lwawt", current);
      boolean macOk = desktop.isExported("sun.lwawt.macosx", current);
      if (!awtOk || !lwawtOk || !macOk) {
        logger.warn(
            "[JCEF][INIT] missing exports awt={} lwawt={} lwawt.macosx={}", awtOk, lwawtOk, macOk);
      }
      return awtOk && lwawtOk && macOk;
    } catch (Throwable ex) {
      logger.warn("[JCEF][INIT] export check failed {}", ex.toString(), ex);
      return false;
    }
  }

  /**
   * The system property takes precedence over the environment variable. The logged source is "env"
   * whenever the property is blank, even if the variable is blank too.
   */
  private static IntegrationMode resolveIntegrationMode() {
    String configured =
        StringUtils.trimToEmpty(
            System.getProperty("believe.jcef.integration.mode"));
    String source = StringUtils.isBlank(configured) ? "env" : "sysprop";
    if (StringUtils.isBlank(configured)) {
      configured = StringUtils.trimToEmpty(System.getenv("BELIEVE_JCEF_INTEGRATION_MODE"));
    }
    IntegrationMode parsed = parseIntegrationMode(configured);
    // AUTO, which means an unrecognised value, is resolved here to SWING_WINDOW, so callers never
    // receive AUTO.
    if (parsed == IntegrationMode.AUTO) {
      logger.info(
          "[JCEF][ROUTE_TRACE] stage=resolveIntegrationMode source={} raw={} parsed={} effective={}",
          source,
          StringUtils.defaultString(configured),
          parsed,
          IntegrationMode.SWING_WINDOW);
      return IntegrationMode.SWING_WINDOW;
    }
    // On macOS, embedded mode falls back to a Swing window unless explicitly forced.
    if (parsed == IntegrationMode.EMBEDDED && isMacOs() && !isMacEmbeddedForceEnabled()) {
      logger.warn(
          "[JCEF][ROUTE_TRACE] stage=resolveIntegrationMode source={} raw={} parsed={} effective={} reason=mac_swingnode_surface_unstable overrideProp={}",
          source,
          StringUtils.defaultString(configured),
          parsed,
          IntegrationMode.SWING_WINDOW,
          "believe.jcef.mac.embedded.force.enabled");
      return IntegrationMode.SWING_WINDOW;
    }
    logger.info(
        "[JCEF][ROUTE_TRACE] stage=resolveIntegrationMode source={} raw={} parsed={} effective={}",
        source,
        StringUtils.defaultString(configured),
        parsed,
        parsed);
    return parsed;
  }

  private static boolean isMacEmbeddedForceEnabled() {
    return Boolean.parseBoolean(
        StringUtils.trimToEmpty(System.getProperty("believe.jcef.mac.embedded.force.enabled")));
  }

  /**
   * A blank value gives SWING_WINDOW, while any unrecognised non-blank value gives AUTO.
   */
  private static IntegrationMode parseIntegrationMode(String raw) {
    String value = StringUtils.trimToEmpty(raw).toLowerCase(Locale.ROOT);
    if (StringUtils.isBlank(value)) {
      return IntegrationMode.SWING_WINDOW;
    }
    if ("embedded".equals(value) || "fx_embedded".equals(value) || "swingnode".equals(value)) {
      return IntegrationMode.EMBEDDED;
    }
    if ("window".equals(value) || "swing_window".equals(value) || "standalone".equals(value)) {
      return IntegrationMode.SWING_WINDOW;
    }
    return IntegrationMode.AUTO;
  }

  /**
   * Property first, then the environment variable. The property is read again below only to label
   * the source in the log.
   */
  private static SwingWindowStyle resolveSwingWindowStyle() {
    String configured = StringUtils.trimToEmpty(System.getProperty("believe.jcef.swing.window.style"));
    if (StringUtils.isBlank(configured)) {
      configured = StringUtils.trimToEmpty(System.getenv("BELIEVE_JCEF_SWING_WINDOW_STYLE"));
    }
    SwingWindowStyle style = parseSwingWindowStyle(configured);
    if (style == SwingWindowStyle.BASELINE_SINGLE) {
      logger.info(
          "[JCEF][OPEN_TRACE] swingWindowStyle=BASELINE_SINGLE source={} value={}",
          StringUtils.isNotBlank(System.getProperty("believe.jcef.swing.window.style"))
              ? "sysprop"
              : "env",
          configured);
    }
    return style;
  }

  /**
   * A blank value defaults to BASELINE_SINGLE, but an unrecognised value falls through to
   * CHROME_TABBED.
   */
  private static SwingWindowStyle parseSwingWindowStyle(String raw) {
    String value = StringUtils.trimToEmpty(raw).toLowerCase(Locale.ROOT);
    if (StringUtils.isBlank(value)) {
      return SwingWindowStyle.BASELINE_SINGLE;
    }
    if ("baseline".equals(value)
        || "demo".equals(value)
        || "pure_swing".equals(value)
        || "minimal".equals(value)
        || "single".equals(value)) {
      return SwingWindowStyle.BASELINE_SINGLE;
    }
    if ("chrome".equals(value) || "tabbed".equals(value)) {
      return SwingWindowStyle.CHROME_TABBED;
    }
    return SwingWindowStyle.CHROME_TABBED;
  }

  /**
   * Only public fields are reached, because getField is used. A missing, final or mistyped field
   * is silently left unchanged.
   */
  private static void setBooleanFieldIfPresent(Object target, String fieldName, boolean value) {
    if (target == null || StringUtils.isBlank(fieldName)) {
      return;
    }
    try {
      Field field = target.getClass().getField(fieldName);
      field.setBoolean(target, value);
    } catch (Exception ignore) {
      // Field absent or not settable; ignore.
    }
  }

  /**
   * A null value is stored as "". Failures are ignored in the same way as for boolean fields.
   */
  private static void setStringFieldIfPresent(Object target, String fieldName, String value) {
    if (target == null || StringUtils.isBlank(fieldName)) {
      return;
    }
    try {
      Field field = target.getClass().getField(fieldName);
      field.set(target, StringUtils.defaultString(value));
    } catch (Exception ignore) {
      // Field absent or not settable; ignore.
    }
  }

  /**
   * Strips nested InvocationTargetException layers until it reaches one with no cause. Any other
   * throwable is returned unchanged.
   */
  private static Throwable unwrapInvocation(Throwable throwable) {
    Throwable current = throwable;
    while (current instanceof InvocationTargetException ite && ite.getCause() != null) {
      current = ite.getCause();
    }
    return current;
  }

  private static void logRootCauseChain(String tag, Throwable throwable) {
    int level = 0;
    Throwable current = throwable;
    // The 16-level cap bounds the loop if a cause chain loops back on itself.
    while (current != null && level < 16) {
      logger.error(
          "{} level={} type={} message={}",
          tag,
          level,
          current.getClass().getName(),
          current.getMessage(),
          current);
      current = current.getCause();
      level++;
    }
  }

  private static void logInitSnapshot(String stage) {
    logger.info(
        "[JCEF][INIT] stage={} thread={} java.version={} os.name={} os.arch={} state={} cefAppExists={} createClientCalled={} strategy={} retryCount={} lastFailureAt={}",
        stage,
        Thread.currentThread().getName(),
        System.getProperty("java.version"),
        System.getProperty("os.name"),
        System.getProperty("os.arch"),
        cefInitState,
        cefAppSingleton != null,
        createClientCalledOnce,
        cefInitStrategy,
        cefInitRetryCount,
        cefInitLastFailureAtMs);
  }

  private static void logBuilderSettings(File installDir, Object settings) {
    String cachePath = getStringFieldIfPresent(settings, "cache_path");
    String rootCachePath = getStringFieldIfPresent(settings, "root_cache_path");
    String userAgent = getStringFieldIfPresent(settings, "user_agent");
    String acceptLanguage = getStringFieldIfPresent(settings, "accept_language_list");
    String frameworkDir = getStringFieldIfPresent(settings, "framework_dir_path");
    String resourcesDir = getStringFieldIfPresent(settings, "resources_dir_path");
    String localesDir = getStringFieldIfPresent(settings, "locales_dir_path");
    String subprocess = getStringFieldIfPresent(settings, "browser_subprocess_path");
    String nativeDir = resolveNativeDir() == null ? "" : resolveNativeDir().toString();
    logger.info(
        "[JCEF][INIT][SETTINGS] installDir={} nativeDir={} cachePath={} rootCachePath={} userAgent={} acceptLanguage={} frameworkDir={} resourcesDir={} localesDir={} subprocessPath={}",
        installDir == null ? "" : installDir.getAbsolutePath(),
        nativeDir,
        cachePath,
        rootCachePath,
        StringUtils.abbreviate(userAgent, 180),
        acceptLanguage,
        frameworkDir,
        resourcesDir,
        localesDir,
        subprocess);
  }

  /**
   * The base agent comes from the property or the fixed default. If it already contains the
   * suffix, it is returned unchanged so the suffix is not doubled.
   */
  private static String buildCivetUserAgent() {
    String baseUa =
        StringUtils.defaultIfBlank(
            System.getProperty("believe.jcef.base.useragent"),
            "Mozilla/5.0 (Macintosh; PPC Mac OS X) AppleWebKit/620.1 (KHTML, like Gecko) JavaFX/21 Version/18.4 Safari/620.1");
    String mode = "Light";
    String lang = "en";
    // If the session lookups fail, theme and language fall back to Light and en.
    try {
      mode =
          "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode())
              ? "Dark"
              : "Light";
    } catch (Exception ignored) {
      // keep default fallback
    }
    try {
      lang = StringUtils.defaultIfBlank(BelieveManager.getSessionManager().getCurApiLanguage(), "en");
    } catch (Exception ignored) {
      // keep default fallback
    }
    String suffix =
        " iCivet Desktop iOS ver "
            + UserAgentUtils.getDesktopAppVersion()
            + " JS ver1.0 Theme/"
            + mode
            + " Language/"
            + lang;
    if (baseUa.contains(suffix)) {
      return baseUa;
    }
    return baseUa + suffix;
  }

  /**
   * Maps the session language to a header value. For example, "zh_TW" gives
   * "zh-TW,zh;q=0.9,en-US;q=0.8,en;q=0.7". Unknown or unreadable languages get "en-US,en;q=0.9".
   */
  private static String buildAcceptLanguageList() {
    String lang = "en";
    try {
      lang = StringUtils.defaultIfBlank(com.zentaria.f914.manager.BelieveManager.getSessionManager().getCurApiLanguage(), "en");
    } catch (Exception ignored) {
      // keep default fallback
    }
    String normalized = StringUtils.defaultString(lang).trim().toLowerCase(Locale.ROOT);
    if ("tw".equals(normalized) || "zh_tw".equals(normalized) || "zh-tw".equals(normalized)) {
      return "zh-TW,zh;q=0.9,en-US;q=0.8,en;q=0.7";
    }
    if ("cn".equals(normalized) || "zh_cn".equals(normalized) || "zh-cn".equals(normalized)) {
      return "zh-CN,zh;q=0.9,en-US;q=0.8,en;q=0.7";
    }
    if ("en".equals(normalized) || "en_us".equals(normalized) || "en-us".equals(normalized)) {
      return "en-US,en;q=0.9";
    }
    return "en-US,en;q=0.9";
  }

  private static String resolveRootCachePath() {
    // Pending cache cleanup runs before the directory is created, so the directory it returns is
    // never the one being cleared.
    SettingsStorageCleaner.clearPendingJcefCacheBeforeUse("launcher_resolve_root_cache_path");
    Path cachePath = BelieveConfig.getBelieveLocalAppDataUserHome().resolve("jcef-cache");
    try {
      Files.createDirectories(cachePath);
    } catch (Exception ex) {
      logger.warn("[JCEF][INIT] create root cache directory failed path={}", cachePath, ex);
    }
    return cachePath.toAbsolutePath().normalize().toString();
  }

  /**
   * Reads public fields only. It returns "" for a null target, a blank name, a missing field or a
   * null value.
   */
  private static String getStringFieldIfPresent(Object target, String fieldName) {
    if (target == null || StringUtils.isBlank(fieldName)) {
      return "";
    }
    try {
      Field field = target.getClass().getField(fieldName);
      Object value = field.get(target);
      return value == null ? "" : String.valueOf(value);
    } catch (Exception ignore) {
      return "";
    }
  }

  private enum IntegrationMode {
    SWING_WINDOW,
    EMBEDDED,
    AUTO
  }

  /** SwingWindow style: tabbed chrome vs single browser baseline. */
  private enum SwingWindowStyle {
    CHROME_TABBED,
    BASELINE_SINGLE
  }

  static void setTestBootstrapper(CefAppBootstrapper bootstrapper) {
    testBootstrapper = bootstrapper;
  }

  static void setTestJcefMavenPresent(Boolean present) {
    testJcefMavenPresent = present;
  }

  /**
   * Resets everything under the init lock, including test overrides and the shared client.
   * notifyAll wakes any thread waiting on CEF_INIT_LOCK so it sees NOT_INITIALIZED.
   */
  static void resetInitStateForTest() {
    synchronized (CEF_INIT_LOCK) {
      cefInitState = CefInitState.NOT_INITIALIZED;
      cefAppSingleton = null;
      cefInitFailure = null;
      cefInitLastFailureAtMs = 0L;
      cefInitRetryCount = 0;
      cefInitStrategy = "unset";
      createClientCalledOnce = false;
      PROCESS_CLIENT.set(null);
      testBootstrapper = null;
      testJcefMavenPresent = null;
      UNSUPPORTED_MEDIA_NOTICE_URLS.clear();
      CEF_INIT_LOCK.notifyAll();
    }
  }

  /**
   * Acts only when the state is FAILED. Unlike the test reset, it keeps PROCESS_CLIENT and
   * createClientCalledOnce.
   */
  private static void resetFailedInitForUserInstall(String context) {
    synchronized (CEF_INIT_LOCK) {
      if (cefInitState != CefInitState.FAILED) {
        return;
      }
      logger.warn(
          "[JCEF][INIT] context={} action=reset_failed_state_for_user_install previousFailure={}",
          context,
          cefInitFailure == null ? "" : cefInitFailure.toString());
      cefInitState = CefInitState.NOT_INITIALIZED;
      cefAppSingleton = null;
      cefInitFailure = null;
      cefInitLastFailureAtMs = 0L;
      cefInitRetryCount = 0;
      cefInitStrategy = "unset";
      CEF_INIT_LOCK.notifyAll();
    }
  }

  /**
   * A null value clears the key, because System.setProperty rejects a null value.
   */
  private static void restoreSystemProperty(String key, String value) {
    if (value == null) {
      System.clearProperty(key);
      return;
    }
    System.setProperty(key, value);
  }

  static String getInitStateForTest() {
    return cefInitState.name();
  }

  static boolean isCreateClientCalledForTest() {
    return createClientCalledOnce;
  }

  static Object createCefAppForTest() {
    return createCefApp();
  }

  static Object createClientForTest(Object cefApp) {
    return createClient(cefApp);
  }

  static Object prewarmClientForTest(Object cefApp) {
    return prewarmClient(cefApp);
  }

  static Object acquireClientForTest(Object cefApp) {
    return acquireClient(cefApp);
  }

  private enum CefInitState {
    NOT_INITIALIZED,
    INITIALIZING,
    INITIALIZED,
    FAILED
  }

}
