package com.zentaria.f914.util;
import com.zentaria.f914.browser.attendance.JcefAttendanceRedirectCoordinator;
import com.zentaria.f914.browser.jcef.logging.JcefClientHandlerRegistrar;
import com.zentaria.f914.browser.jcef.logging.JcefComponentRegistry;
import com.zentaria.f914.browser.jcef.logging.JcefLoadTraceLogger;
import com.zentaria.f914.browser.jcef.runtime.JcefRuntimeManager;
import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All JCEF objects are handled as Object and reached by reflection, and one client is shared per
 * process.
 */
public final class JcefBrowserLauncher {

    private static final Logger logger = LoggerFactory.getLogger(JcefBrowserLauncher.class);

    private static final JcefAttendanceRedirectCoordinator ATTENDANCE_REDIRECT_COORDINATOR = createAttendanceRedirectCoordinator();
    private static final JcefClientHandlerRegistrar CLIENT_HANDLER_REGISTRAR = new JcefClientHandlerRegistrar();
    /**
     * Keyed by the client's identity hash; the stored lists keep handler objects reachable while
     * their client is in use.
     */
    private static final ConcurrentHashMap<Integer, List<Object>> CLIENT_HANDLER_REFS = new ConcurrentHashMap<>();
    private static final Object CEF_INIT_LOCK = new Object();
    private static volatile boolean createClientCalledOnce = false;
    private static final AtomicBoolean nativeLibraryLoaded = new AtomicBoolean(false);
    private static final AtomicReference<Object> PROCESS_CLIENT = new AtomicReference<>();

    private static void preloadNativeLibraryIfPresent() {
        if (nativeLibraryLoaded.get()) {
            return;
        }
        Path nativeDir = resolveNativeDir();
        if (nativeDir == null) {
            return;
        }
        Path dylib = nativeDir.resolve("libjcef.dylib");
        if (!Files.isRegularFile(dylib)) {
            return;
        }
        // The flag is claimed only after the file is known to exist, so only one thread calls
        // System.load. A missing directory or file leaves the flag false for a later attempt.
        if (!nativeLibraryLoaded.compareAndSet(false, true)) {
            return;
        }
        try {
            System.load(dylib.toAbsolutePath().toString());
            logger.info("[JCEF][INIT] native library loaded path={}", dylib.toAbsolutePath());
        } catch (Throwable ex) {
            // Clearing the flag lets a later call retry the load; the error is still rethrown to
            // this caller.
            nativeLibraryLoaded.set(false);
            logger.warn("[JCEF][INIT] native preload failed path={}", dylib.toAbsolutePath(), ex);
            throw ex;
        }
    }

    private static Object createClient(Object cefApp) {
        logger.info("[JCEF][THREAD] action=createClient thread={}", Thread.currentThread().getName());
        // A missing init is logged, but creation is still attempted.
        if (!JcefRuntimeManager.isInitialized()) {
            logger.warn("[JCEF][BLOCK] createClient before init");
        }
        if (cefApp == null) {
            return null;
        }
        try {
            // Any failure, including one thrown inside createClient, is logged with its cause
            // chain and gives null.
            Method createClientMethod = cefApp.getClass().getMethod("createClient");
            createClientMethod.setAccessible(true);
            Object client = createClientMethod.invoke(cefApp);
            // This flag only affects logging.
            if (client != null && !createClientCalledOnce) {
                createClientCalledOnce = true;
                logger.info("[JCEF][LIFECYCLE] createClient called first time");
            }
            return client;
        } catch (Throwable ex) {
            logger.warn("[JCEF] createClient failed", ex);
            logRootCauseChain("[JCEF][CLIENT_CREATE_FAILURE]", ex);
            return null;
        }
    }

    private static Object prewarmClient(Object cefApp) {
        if (cefApp == null) {
            return null;
        }
        // The lock makes concurrent first callers share one client. A null result is not cached,
        // so the next call tries createClient again.
        synchronized (CEF_INIT_LOCK) {
            Object existing = PROCESS_CLIENT.get();
            if (existing != null) {
                return existing;
            }
            Object created = createClient(cefApp);
            if (created != null) {
                PROCESS_CLIENT.set(created);
                logger.info("[JCEF][PREWARM] process client cached clientKey={}",
                        System.identityHashCode(created));
            }
            return created;
        }
    }

    private static Object acquireClient(Object cefApp) {
        Object client = prewarmClient(cefApp);
        if (client != null) {
            logger.debug("[JCEF][LIFECYCLE] process client acquired clientKey={}",
                    System.identityHashCode(client));
        }
        return client;
    }

    private static void ensureClientHandlersRegistered(Object client) {
        if (client == null) {
            return;
        }
        int key = System.identityHashCode(client);
        if (CLIENT_HANDLER_REFS.containsKey(key)) {
            return;
        }
        try {
            List<Object> handlers = CLIENT_HANDLER_REGISTRAR.registerAll(client);
            // A null handler list is stored as an empty list, so the key still counts as
            // registered and registration is not retried. A thrown exception stores nothing, so
            // the next call retries.
            CLIENT_HANDLER_REFS.put(key, handlers == null ? List.of() : handlers);
            logger.info("[JCEF][CLIENT_HANDLER] key={} registeredHandlers={}",
                    key,
                    handlers == null ? 0 : handlers.size());
        } catch (Throwable ex) {
            logger.warn("[JCEF][CLIENT_HANDLER] register failed key={}", key, ex);
        }
    }

    private static void releaseClientHandlers(Object client) {
        if (client == null) {
            return;
        }
        int key = System.identityHashCode(client);
        // Removing the entry lets a later ensureClientHandlersRegistered call register again.
        List<Object> removed = CLIENT_HANDLER_REFS.remove(key);
        if (removed != null) {
            logger.info("[JCEF][CLIENT_HANDLER] key={} releasedHandlers={}", key, removed.size());
        }
    }

    private static void configureNativePaths(Object settings) {
        Path nativeDir = resolveNativeDir();
        if (nativeDir == null) {
            return;
        }
        try {
            // The macOS layout expects Resources/, Resources/locales and Frameworks/Chromium
            // Embedded Framework.framework under nativeDir, which itself serves as the main bundle
            // path. The subprocess path is set only when a helper is found.
            if (isMacOs()) {
                Path resourcesDir = nativeDir.resolve("Resources");
                Path localesDir = resourcesDir.resolve("locales");
                Path frameworksDir = nativeDir.resolve("Frameworks");
                Path frameworkBundle = frameworksDir.resolve("Chromium Embedded Framework.framework");
                setStringFieldIfPresent(settings, "resources_dir_path", resourcesDir.toString());
                setStringFieldIfPresent(settings, "locales_dir_path", localesDir.toString());
                setStringFieldIfPresent(settings, "framework_dir_path", frameworkBundle.toString());
                setStringFieldIfPresent(settings, "main_bundle_path", nativeDir.toString());
                String helperPath = locateHelperExecutable(nativeDir);
                if (StringUtils.isNotBlank(helperPath)) {
                    setStringFieldIfPresent(settings, "browser_subprocess_path", helperPath);
                }
                return;
            }

            Path localesDir = nativeDir.resolve("locales");
            // Outside macOS the locales path is set only when the directory exists, and resources
            // live directly in nativeDir.
            if (Files.isDirectory(localesDir)) {
                setStringFieldIfPresent(settings, "locales_dir_path", localesDir.toString());
            }
            setStringFieldIfPresent(settings, "resources_dir_path", nativeDir.toString());
            String subprocessPath = locateWindowsSubprocessExecutable(nativeDir);
            if (StringUtils.isNotBlank(subprocessPath)) {
                setStringFieldIfPresent(settings, "browser_subprocess_path", subprocessPath);
            }
        } catch (Exception ex) {
            logger.warn("[JCEF] configureNativePaths failed nativeDir={}", nativeDir, ex);
        }
    }

    private static Path resolveNativeDir() {
        // The system property wins only when it names an existing directory; otherwise the search
        // falls through.
        String configured = StringUtils.trimToEmpty(System.getProperty("believe.jcef.native.dir"));
        if (StringUtils.isNotBlank(configured)) {
            Path configuredPath = Paths.get(configured);
            if (Files.isDirectory(configuredPath)) {
                return configuredPath;
            }
        }
        Path installDir = resolveJcefInstallDir().toPath();
        if (isUsableJcefInstallLayout(installDir)) {
            return installDir.toAbsolutePath().normalize();
        }
        // Fall back to searching next to the code source, the working dir and "libs".
        List<Path> candidates = new ArrayList<>();
        // Any failure resolving the code source is ignored, and the search goes on with the
        // working dir and "libs".
        try {
            URI codeSourceUri = JcefBrowserLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path codePath = Paths.get(codeSourceUri);
            // The code source is a jar file in packaged runs, so its parent is used; when it is a
            // classes directory, that directory is used.
            Path jarDir = Files.isDirectory(codePath) ? codePath : codePath.getParent();
            if (jarDir != null) {
                appendNativeDirCandidates(candidates, jarDir);
            }
        } catch (Exception ignored) {
        }
        appendNativeDirCandidates(candidates, Paths.get("."));
        appendNativeDirCandidates(candidates, Paths.get("libs"));
        // The first candidate that is an existing directory wins. Its contents are not checked, so
        // the order built by appendNativeDirCandidates decides the result.
        for (Path candidate : candidates) {
            try {
                if (candidate == null || !Files.isDirectory(candidate)) {
                    continue;
                }
                return candidate.toAbsolutePath().normalize();
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    private static String locateHelperExecutable(Path nativeDir) {
        if (nativeDir == null) {
            return "";
        }
        // The helpers are checked in this order, and the first existing one is used.
        String[] helpers = {
                "jcef Helper.app/Contents/MacOS/jcef Helper",
                "jcef Helper (GPU).app/Contents/MacOS/jcef Helper (GPU)",
                "jcef Helper (Renderer).app/Contents/MacOS/jcef Helper (Renderer)"
        };
        for (String helper : helpers) {
            Path helperPath = nativeDir.resolve(helper);
            if (Files.exists(helperPath)) {
                return helperPath.toString();
            }
        }
        return "";
    }

    private static void appendNativeDirCandidates(List<Path> candidates, Path baseDir) {
        if (baseDir == null) {
            return;
        }
        // Platform-specific subdirectories come before the bare jcef and jcef-bundle dirs, and the
        // sibling "../" locations come last. On Windows x64 the first candidate is
        // baseDir/jcef/windows.
        for (String platformDir : resolveNativePlatformDirNames()) {
            candidates.add(baseDir.resolve("jcef").resolve(platformDir));
            candidates.add(baseDir.resolve("jcef-bundle").resolve(platformDir));
            candidates.add(baseDir.resolve("jcef-bundle").resolve("jcef").resolve(platformDir));
        }
        candidates.add(baseDir.resolve("jcef"));
        candidates.add(baseDir.resolve("jcef-bundle"));
        for (String platformDir : resolveNativePlatformDirNames()) {
            candidates.add(baseDir.resolve("../jcef").resolve(platformDir).normalize());
            candidates.add(baseDir.resolve("../jcef-bundle").resolve(platformDir).normalize());
            candidates.add(baseDir.resolve("../jcef-bundle").resolve("jcef").resolve(platformDir).normalize());
        }
        candidates.add(baseDir.resolve("../jcef").normalize());
        candidates.add(baseDir.resolve("../jcef-bundle").normalize());
    }

    private static String defaultInstallDirPath() {
        // With the first platform name, this gives for example "jcef-bundle/macos-arm64" on an
        // arm64 Mac.
        return "jcef-bundle/" + resolveNativePlatformDirNames().get(0);
    }

    private static String resolveNativePlatformDirName() {
        return resolveNativePlatformDirNames().get(0);
    }

    /**
     * "win" is checked before "mac", and any other OS is treated as Linux. The first entry is the
     * preferred name: plain "windows" on Windows, but an arch-specific name such as "macos-arm64"
     * or "linux-amd64" elsewhere.
     */
    private static List<String> resolveNativePlatformDirNames() {
        String os = StringUtils.defaultString(System.getProperty("os.name")).toLowerCase(Locale.ROOT);
        String arch = normalizeRuntimeArch(System.getProperty("os.arch"));
        if (os.contains("win")) {
            if ("arm64".equals(arch)) {
                return List.of("windows", "windows-arm64");
            }
            return List.of("windows", "windows-amd64", "windows-x86_64");
        }
        if (os.contains("mac")) {
            if ("arm64".equals(arch)) {
                return List.of("macos-arm64", "macos-aarch64", "macos");
            }
            return List.of("macos-amd64", "macos-x86_64", "macos");
        }
        if ("arm64".equals(arch)) {
            return List.of("linux-arm64", "linux-aarch64", "linux");
        }
        return List.of("linux-amd64", "linux-x86_64", "linux");
    }

    private static boolean isJcefBundlePlatformCompatible(Path installDir) {
        Path buildMetaFile = installDir.resolve("build_meta.json");
        // A missing build_meta.json, a blank platform or an unreadable file all count as
        // compatible. Only an explicit architecture mismatch rejects the install dir.
        if (!Files.isRegularFile(buildMetaFile)) {
            return true;
        }
        try {
            // The text is lowercased before extraction, so the key match ignores case and the
            // extracted platform is lowercase.
            String buildMeta = Files.readString(buildMetaFile).toLowerCase(Locale.ROOT);
            String platform = extractBuildMetaPlatform(buildMeta);
            if (StringUtils.isBlank(platform)) {
                return true;
            }
            String expectedArch = normalizeRuntimeArch(System.getProperty("os.arch"));
            boolean compatible = isPlatformCompatibleWithArch(platform, expectedArch);
            if (!compatible) {
                logger.warn("[JCEF][INSTALL_GUARD] ready=false reason=platform_arch_mismatch dir={} platform={} osArch={}",
                        installDir.toAbsolutePath().normalize(),
                        platform,
                        System.getProperty("os.arch"));
            }
            return compatible;
        } catch (Exception ex) {
            logger.warn("[JCEF][INSTALL_GUARD] unable to read build_meta for architecture check dir={}",
                    installDir.toAbsolutePath().normalize(),
                    ex);
            return true;
        }
    }

    private static String extractBuildMetaPlatform(String buildMeta) {
        // This is a plain text scan, not a JSON parse. It takes the first quoted value after the
        // first "platform" key, so {"platform": "macos-arm64"} yields macos-arm64. A missing key,
        // colon or quote yields "".
        String marker = "\"platform\"";
        int markerIndex = buildMeta.indexOf(marker);
        if (markerIndex < 0) {
            return "";
        }
        int colonIndex = buildMeta.indexOf(':', markerIndex + marker.length());
        if (colonIndex < 0) {
            return "";
        }
        int startQuote = buildMeta.indexOf('"', colonIndex + 1);
        int endQuote = startQuote < 0 ? -1 : buildMeta.indexOf('"', startQuote + 1);
        if (startQuote < 0 || endQuote < 0) {
            return "";
        }
        return buildMeta.substring(startQuote + 1, endQuote);
    }

    private static boolean isPlatformCompatibleWithArch(String platform, String expectedArch) {
        String normalized = StringUtils.defaultString(platform).toLowerCase(Locale.ROOT);
        // Arm is checked first. For example, "linux-arm64" needs os.arch arm64, "windows-x64"
        // needs x86_64, and a platform naming neither is accepted.
        if (normalized.contains("arm64") || normalized.contains("aarch64")) {
            return "arm64".equals(expectedArch);
        }
        if (normalized.contains("amd64") || normalized.contains("x86_64") || normalized.contains("x64")) {
            return "x86_64".equals(expectedArch);
        }
        return true;
    }

    /**
     * aarch64 and arm64 become arm64, and amd64, x86_64 and x64 become x86_64. Any other value
     * comes back lowercased as is, such as "x86", which then matches neither family above.
     */
    private static String normalizeRuntimeArch(String rawArch) {
        String arch = StringUtils.defaultString(rawArch).toLowerCase(Locale.ROOT);
        if (arch.equals("aarch64") || arch.equals("arm64")) {
            return "arm64";
        }
        if (arch.equals("amd64") || arch.equals("x86_64") || arch.equals("x64")) {
            return "x86_64";
        }
        return arch;
    }

    private static boolean isMacOs() {
        return StringUtils.defaultString(System.getProperty("os.name"))
                .toLowerCase(Locale.ROOT)
                .contains("mac");
    }

    private static boolean isWindowsOs() {
        return StringUtils.defaultString(System.getProperty("os.name"))
                .toLowerCase(Locale.ROOT)
                .contains("win");
    }

    private static String locateWindowsSubprocessExecutable(Path nativeDir) {
        if (nativeDir == null) {
            return "";
        }
        String[] helpers = {
                "jcef Helper.exe",
                "jcef_helper.exe"
        };
        for (String helper : helpers) {
            Path helperPath = nativeDir.resolve(helper);
            if (Files.isRegularFile(helperPath)) {
                return helperPath.toString();
            }
        }
        return "";
    }

    /**
     * Defaults to windowed rendering.
     */
    private static Object createBrowser(Object cefClient, String url) {
        return createBrowser(cefClient, url, false);
    }

    private static Object createBrowser(Object cefClient, String url, boolean offscreen) {
        logger.info("[JCEF][THREAD] action=createBrowser thread={}", Thread.currentThread().getName());
        if (cefClient == null) {
            return null;
        }
        logger.info("[JCEF][RENDER_MODE] action=createBrowser renderMode={} offscreen={}",
                offscreen ? "OSR" : "WINDOWED",
                offscreen);
        // Supports both the 3-argument and 4-argument createBrowser signatures.
        Method[] methods = cefClient.getClass().getMethods();
        for (Method method : methods) {
            if (!"createBrowser".equals(method.getName())) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            try {
                if (params.length == 3) {
                    method.setAccessible(true);
                    return method.invoke(cefClient, url, offscreen, false);
                }
                if (params.length == 4) {
                    method.setAccessible(true);
                    return method.invoke(cefClient, url, offscreen, false, null);
                }
            } catch (Exception ex) {
                logger.debug("[JCEF] createBrowser invoke failed for signature len={}", params.length, ex);
            }
        }
        return null;
    }

    private static void loadUrl(Object cefBrowser, String url) {
        if (cefBrowser == null) {
            return;
        }
        // A blank or null URL is ignored.
        String target = StringUtils.trimToEmpty(url);
        if (StringUtils.isBlank(target)) {
            return;
        }
        // When the browser already shows an equivalent URL, the load is skipped so the page is not
        // reloaded.
        String current = getCurrentUrl(cefBrowser);
        if (isEquivalentNavigationTarget(current, target)) {
            logger.info("{} action=loadUrl.skip_same current={} target={}",
                    "[JCEF][OA_PATH_TRACE]",
                    safeUrlForJcefLog(current),
                    safeUrlForJcefLog(target));
            return;
        }
        if (isNavigationTraceRelevant(url)) {
            logger.info("{} action=loadUrl target={} stage={}",
                    "[JCEF][OA_PATH_TRACE]",
                    safeUrlForJcefLog(target),
                    classifyOauthStage(target));
        }
        invokeBrowserVoid(cefBrowser, "loadURL", new Class[]{String.class}, new Object[]{target});
    }

    private static void reload(Object cefBrowser) {
        invokeBrowserVoid(cefBrowser, "reload", new Class[0], new Object[0]);
    }

    private static void goBack(Object cefBrowser) {
        // canGoBack also reads false after a reflection failure or an EDT timeout, and then no
        // navigation happens.
        if (!invokeBrowserBoolean(cefBrowser, "canGoBack")) {
            return;
        }
        invokeBrowserVoid(cefBrowser, "goBack", new Class[0], new Object[0]);
    }

    private static void goForward(Object cefBrowser) {
        if (!invokeBrowserBoolean(cefBrowser, "canGoForward")) {
            return;
        }
        invokeBrowserVoid(cefBrowser, "goForward", new Class[0], new Object[0]);
    }

    private static boolean invokeBrowserBoolean(Object cefBrowser, String methodName) {
        if (cefBrowser == null || StringUtils.isBlank(methodName)) {
            return false;
        }
        try {
            // The default false stays when the method is missing, throws, returns a non-Boolean or
            // times out.
            AtomicReference<Boolean> result = new AtomicReference<>(false);
            Runnable action = () -> {
                try {
                    Method method = cefBrowser.getClass().getMethod(methodName);
                    method.setAccessible(true);
                    Object value = method.invoke(cefBrowser);
                    result.set(value instanceof Boolean b && b);
                } catch (Exception ignored) {
                }
            };
            runOnEdtSync(action);
            return Boolean.TRUE.equals(result.get());
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void invokeBrowserVoid(Object cefBrowser, String methodName, Class<?>[] types, Object[] args) {
        if (cefBrowser == null || StringUtils.isBlank(methodName)) {
            return;
        }
        Runnable action = () -> {
            try {
                Method method = cefBrowser.getClass().getMethod(methodName, types);
                method.setAccessible(true);
                method.invoke(cefBrowser, args);
            } catch (Exception ignored) {
            }
        };
        runOnEdtSync(action);
    }

    /**
     * On the EDT the action runs inline, because waiting for a queued task there would block the
     * very thread that must run it. Elsewhere the caller waits at most 1500 ms. A timed-out action
     * stays queued and may still run later, after the caller has moved on. Off the EDT, failures
     * are only logged; on the EDT path, exceptions from the action reach the caller.
     */
    private static void runOnEdtSync(Runnable action) {
        if (action == null) {
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            action.run();
            return;
        }
        try {
            CompletableFuture<Void> done = new CompletableFuture<>();
            SwingUtilities.invokeLater(() -> {
                try {
                    action.run();
                    done.complete(null);
                } catch (Throwable ex) {
                    done.completeExceptionally(ex);
                }
            });
            done.get(1500, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
            logger.warn("[JCEF][EDT] runOnEdtSync timeout/failure, action skipped");
        }
    }

    private static void disposeBrowser(Object cefBrowser, Object cefClient, AtomicBoolean disposed) {
        // The shared AtomicBoolean makes disposal happen once; later calls return at once.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        disposeBrowserOnEdt(cefBrowser, cefClient);
    }

    private static void disposeBrowser(Object cefBrowser, Object cefClient, AtomicBoolean disposed, ScheduledExecutorService watcher) {
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        // The watcher is stopped first, so no scheduled task starts against a browser that is
        // being closed.
        closeWatcher(watcher);
        disposeBrowserOnEdt(cefBrowser, cefClient);
    }

    private static void disposeBrowserOnEdt(Object cefBrowser, Object cefClient) {
        runOnEdtSync(() -> {
            // The UI is detached before close. Coordinator state and registry entries for this
            // browser id are cleared before the native close call.
            detachBrowserUiBeforeDispose(cefBrowser, "disposeBrowserOnEdt");
            String browserId = JcefLoadTraceLogger.id(cefBrowser);
            ATTENDANCE_REDIRECT_COORDINATOR.clearBrowser(browserId);
            JcefComponentRegistry.getInstance().markDetached(browserId);
            if (cefBrowser != null) {
                try {
                    Method closeMethod = cefBrowser.getClass().getMethod("close", boolean.class);
                    closeMethod.setAccessible(true);
                    closeMethod.invoke(cefBrowser, true);
                } catch (Exception ignored) {
                }
            }
        });
    }

    private static void detachBrowserUiBeforeDispose(Object cefBrowser, String reason) {
        if (cefBrowser == null) {
            return;
        }
        try {
            Object uiObject = getBrowserUiComponent(cefBrowser);
            // The method returns quietly when the UI is not an AWT Component or has no parent.
            if (!(uiObject instanceof Component uiComponent)) {
                return;
            }
            Container parent = uiComponent.getParent();
            if (parent == null) {
                return;
            }
            parent.remove(uiComponent);
            // The parent is revalidated and repainted so it lays out and redraws without the
            // removed component.
            parent.revalidate();
            parent.repaint();
            logger.debug("[JCEF][LIFECYCLE] detached browser UI before dispose reason={} uiClass={} parent={}",
                    StringUtils.defaultIfBlank(reason, "unknown"),
                    uiComponent.getClass().getName(),
                    parent.getClass().getName());
        } catch (Throwable ex) {
            logger.debug("[JCEF][LIFECYCLE] detach browser UI skipped reason={} err={}",
                    StringUtils.defaultIfBlank(reason, "unknown"),
                    ex.toString());
        }
    }

    private static void closeWatcher(ScheduledExecutorService watcher) {
        if (watcher == null) {
            return;
        }
        try {
            // shutdownNow also interrupts running tasks. Errors are ignored so disposal continues.
            watcher.shutdownNow();
        } catch (Exception ignored) {
        }
    }
}
