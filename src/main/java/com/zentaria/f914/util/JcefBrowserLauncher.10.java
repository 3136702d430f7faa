package com.zentaria.f914.util;

import com.zentaria.f914.browser.jcef.runtime.JcefRenderingModePolicy;
import com.zentaria.f914.manager.BelieveManager;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JcefBrowserLauncher {

    private static final Logger logger = LoggerFactory.getLogger(JcefBrowserLauncher.class);
    /**
     * Both fields are volatile so the fast path that reads them together sees writes from other
     * threads.
     */
    private static volatile CefInitState cefInitState = CefInitState.NOT_INITIALIZED;
    private static volatile Object cefAppSingleton;

    private static final AtomicReference<RuntimeInstallProgressListener> RUNTIME_INSTALL_PROGRESS_LISTENER = new AtomicReference<>();

    private enum CefInitState {
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED,
        FAILED
    }

    public interface RuntimeInstallProgressListener {
        void onProgress(RuntimeInstallProgress progress);
    }

    public static final class RuntimeInstallProgress {
        private final File installDir;
        private final String phase;
        /**
         * A fraction from 0 to 1 when reported through the progress handler, or -1 when the raw
         * value is missing or unparseable.
         */
        private final double percent;
        private final boolean terminal;

        private RuntimeInstallProgress(File installDir, String phase, double percent, boolean terminal) {
            this.installDir = installDir;
            // A blank phase is reported as "UNKNOWN".
            this.phase = StringUtils.defaultIfBlank(phase, "UNKNOWN");
            this.percent = percent;
            this.terminal = terminal;
        }

        public File getInstallDir() {
            return installDir;
        }

        public String getPhase() {
            return phase;
        }

        public double getPercent() {
            return percent;
        }

        public boolean isTerminal() {
            return terminal;
        }
    }

    /**
     * Runs the builder's install step and then calls CefInitializer directly, so the builder's own
     * build path is not used. Install runs first so installDir holds the bundle before initialize
     * loads it and reads the builder's JCEF arguments.
     */
    private static Object initializeViaJcefMavenWithoutShutdownHook(Class<?> builderClass,
                                                                    Object builder,
                                                                    File installDir,
                                                                    Object settings) throws Throwable {
        Method installMethod = builderClass.getMethod("install");
        installMethod.setAccessible(true);
        installMethod.invoke(builder);

        Method getJcefArgsMethod = builderClass.getMethod("getJcefArgs");
        getJcefArgsMethod.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<String> jcefArgs = (List<String>) getJcefArgsMethod.invoke(builder);

        Class<?> initializerClass = Class.forName("me.friwi.jcefmaven.impl.step.init.CefInitializer");
        Class<?> settingsClass = Class.forName("org.cef.CefSettings");
        Method initializeMethod = initializerClass.getMethod("initialize", File.class, List.class, settingsClass);
        initializeMethod.setAccessible(true);

        logger.info("[JCEF][INSTALL] initialize via CefInitializer without jcefmaven shutdown hook dir={}", installDir == null ? "" : installDir.getAbsolutePath());
        try {
            return initializeMethod.invoke(null, installDir, jcefArgs, settings);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            // Rethrows the real failure from CefInitializer instead of the reflection wrapper, so
            // callers see the native-init error itself.
            throw cause == null ? ex : cause;
        }
    }

    /**
     * Keeps believe-jcef.version in step with the required version. It writes only when the
     * content differs and never writes inside a macOS .app/Contents/app tree. Write failures are
     * only logged.
     */
    private static void ensureJcefBundleVersionFile(File installDir) {
        if (installDir == null) {
            return;
        }
        String required = resolveJcefBundleVersion(installDir);
        if (StringUtils.isBlank(required)) {
            return;
        }
        if (isInsideMacAppBundle(installDir.toPath())) {
            logger.info("[JCEF][INSTALL_GUARD] action=skip_version_file reason=embedded_app_bundle dir={}", installDir.toPath().toAbsolutePath().normalize());
            return;
        }
        Path versionFile = installDir.toPath().resolve("believe-jcef.version");
        try {
            // A missing file reads as "", so any non-blank required version causes a write.
            // Trimming drops the line separator appended when the file is written.
            String actual = Files.isRegularFile(versionFile) ? Files.readString(versionFile).trim() : "";
            if (required.equals(actual)) {
                return;
            }
            Files.createDirectories(installDir.toPath());
            Files.writeString(versionFile, required + System.lineSeparator());
            logger.info("[JCEF][INSTALL_GUARD] action=write_version_file file={} required={} previous={}", versionFile.toAbsolutePath().normalize(), required, actual);
        } catch (Exception ex) {
            logger.warn("[JCEF][INSTALL_GUARD] action=write_version_file_failed file={} required={}", versionFile.toAbsolutePath().normalize(), required, ex);
        }
    }

    private static boolean isInsideMacAppBundle(Path path) {
        if (!isMacOs() || path == null) {
            return false;
        }
        Path normalized = path.toAbsolutePath().normalize();
        for (int i = 0; i < normalized.getNameCount(); i++) {
            Path name = normalized.getName(i);
            if (name.toString().endsWith(".app")) {
                // Only the first path element ending in ".app" is examined. It counts as an
                // embedded bundle only when followed by Contents/app, so
                // /Applications/X.app/Contents/app/jcef is true and
                // /Applications/X.app/Contents/MacOS is false.
                return i + 2 < normalized.getNameCount()
                        && "Contents".equals(normalized.getName(i + 1).toString())
                        && "app".equals(normalized.getName(i + 2).toString());
            }
        }
        return false;
    }

    /**
     * The system property wins over build_meta.json. A missing or unreadable build_meta.json gives
     * "" rather than an exception.
     */
    private static String resolveJcefBundleVersion(File installDir) {
        String required = StringUtils.trimToEmpty(System.getProperty("believe.jcef.required.version"));
        if (StringUtils.isNotBlank(required)) {
            return required;
        }
        Path buildMetaFile = installDir.toPath().resolve("build_meta.json");
        try {
            return extractJcefVersionFromBuildMeta(Files.readString(buildMetaFile));
        } catch (Exception ignored) {
            return "";
        }
    }

    private static String extractJcefVersionFromBuildMeta(String buildMeta) {
        String normalized = StringUtils.defaultString(buildMeta);
        String marker = "cef-";
        // Takes the last "cef-" in the text, then reads only digits and dots. "cef-120.1.10+gabc"
        // yields "120.1.10". A run with no dot, such as "cef-120", yields "" and the caller skips
        // the version file.
        int start = normalized.lastIndexOf(marker);
        if (start < 0) {
            return "";
        }
        int versionStart = start + marker.length();
        int versionEnd = versionStart;
        while (versionEnd < normalized.length()) {
            char ch = normalized.charAt(versionEnd);
            if (Character.isDigit(ch) || ch == '.') {
                versionEnd++;
            } else {
                break;
            }
        }
        String version = normalized.substring(versionStart, versionEnd);
        return version.contains(".") ? version : "";
    }

    /**
     * Already-initialized CEF skips all checks. Otherwise, open is allowed when the bundle is
     * ready or auto-install may download it. A false result records the failure reason first.
     */
    private static boolean ensureJcefRuntimeReadyForOpen(String context, long traceId) {
        if (cefInitState == CefInitState.INITIALIZED && cefAppSingleton != null) {
            return true;
        }
        File installDir = resolveJcefInstallDir();
        boolean ready = isExistingJcefInstallationReady(installDir, context);
        boolean autoInstall = isJcefAutoInstallEnabled();
        if (ready) {
            logger.info("[JCEF][INSTALL_GUARD] context={} traceId={} action=skip_install dir={}", context, traceId, installDir.getAbsolutePath());
            return true;
        }
        if (autoInstall) {
            logger.warn("[JCEF][INSTALL_GUARD] context={} traceId={} autoInstall=true action=allow_download_or_update dir={}", context, traceId, installDir.getAbsolutePath());
            return true;
        }
        setLastOpenFailureReason("jcef_runtime_bundle_not_ready");
        logger.warn("[JCEF][INSTALL_GUARD] context={} traceId={} autoInstall=false action=block_open reason=runtime_bundle_not_ready dir={} enableProp={}",
            context, traceId, installDir.getAbsolutePath(), "believe.jcef.auto.install.enabled");
        return false;
    }

    private static void configureJcefMavenInstallMode(Class<?> builderClass,
                                                      Object builder,
                                                      File installDir,
                                                      String context) throws Throwable {
        boolean ready = isExistingJcefInstallationReady(installDir, context);
        boolean autoInstall = isJcefAutoInstallEnabled();
        // A ready bundle must not be touched by jcefmaven. If the builder cannot be told to skip
        // installation, this fails rather than let it reinstall over the directory.
        if (ready) {
            try {
                Method setSkipInstallationMethod = builderClass.getMethod("setSkipInstallation", boolean.class);
                setSkipInstallationMethod.setAccessible(true);
                setSkipInstallationMethod.invoke(builder, true);
                logger.info("[JCEF][INSTALL_GUARD] context={} autoInstall={} action=skip_jcefmaven_install dir={}", context, autoInstall, installDir.getAbsolutePath());
                return;
            } catch (NoSuchMethodException ex) {
                throw new IllegalStateException("jcefmaven does not support setSkipInstallation; refusing to mutate " + installDir.getAbsolutePath(), ex);
            }
        }
        if (autoInstall) {
            logger.warn("[JCEF][INSTALL_GUARD] context={} autoInstall=true action=allow_jcefmaven_install_or_update dir={}", context, installDir.getAbsolutePath());
            return;
        }
        // Not ready and auto-install is off: refuse instead of leaving jcefmaven to modify the
        // directory.
        throw new IllegalStateException("JCEF runtime bundle is not ready or version mismatch and believe.jcef.auto.install.enabled is disabled: " + installDir.getAbsolutePath());
    }

    /**
     * Resolution order: the configured or default directory, with its platform subdirectory
     * preferred. Next, an existing bundle-root directory even if still empty. Next,
     * <project>/jcef-bundle when running from target/classes. Next, a relative configured path
     * against the application directory. Otherwise, the platform-resolved configured path.
     */
    private static File resolveJcefInstallDir() {
        String installDirProp = StringUtils.trimToEmpty(System.getProperty("believe.jcef.install.dir"));
        File installDir = StringUtils.isBlank(installDirProp) ? new File(defaultInstallDirPath()) : new File(installDirProp);
        Path configuredPath = installDir.toPath();
        Path resolved = resolvePlatformInstallDir(configuredPath);
        if (isUsableJcefInstallLayout(resolved)) {
            return resolved.toFile();
        }
        Path absoluteConfiguredPath = configuredPath.toAbsolutePath().normalize();
        // An existing directory that looks like a bundle root keeps its platform target even when
        // nothing is installed there yet, so install goes into that subdirectory.
        if (Files.exists(absoluteConfiguredPath) && shouldUsePlatformSpecificInstallTarget(absoluteConfiguredPath)) {
            return resolved.toFile();
        }
        try {
            URI codeSourceUri = JcefBrowserLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path codePath = Paths.get(codeSourceUri);
            // The code source is a directory when running from classes and a jar file otherwise;
            // for a jar its parent is used.
            Path appDir = Files.isDirectory(codePath) ? codePath : codePath.getParent();
            Path buildRoot = resolveBuildProjectRoot(appDir);
            if (buildRoot != null) {
                Path devBundle = resolvePlatformInstallDir(buildRoot.resolve("jcef-bundle").normalize());
                if (isUsableJcefInstallLayout(devBundle)) {
                    return devBundle.toFile();
                }
            }
            File appBundleInstallDir = resolveAppRelativeJcefInstallDir(configuredPath, appDir);
            if (appBundleInstallDir != null) {
                return appBundleInstallDir;
            }
        } catch (Exception ex) {
            logger.debug("[JCEF][INSTALL_GUARD] unable to resolve dev bundle fallback", ex);
        }
        return resolved.toFile();
    }

    private static File resolveAppRelativeJcefInstallDir(Path configuredPath, Path appDir) {
        if (configuredPath == null || configuredPath.isAbsolute() || appDir == null) {
            return null;
        }
        Path appBundlePath = resolvePlatformInstallDir(appDir.resolve(configuredPath).normalize());
        return isUsableJcefInstallLayout(appBundlePath) ? appBundlePath.toFile() : null;
    }

    /**
     * Prefers a usable platform subdirectory, then the directory itself. A bundle root without
     * either maps to the platform target, which may not exist yet.
     */
    private static Path resolvePlatformInstallDir(Path installDir) {
        Path absoluteInstallDir = installDir.toAbsolutePath().normalize();
        for (String platformDirName : resolveNativePlatformDirNames()) {
            Path platformInstallDir = absoluteInstallDir.resolve(platformDirName).normalize();
            if (isUsableJcefInstallLayout(platformInstallDir)) {
                return platformInstallDir;
            }
        }
        if (isUsableJcefInstallLayout(absoluteInstallDir)) {
            return absoluteInstallDir;
        }
        if (shouldUsePlatformSpecificInstallTarget(absoluteInstallDir)) {
            return absoluteInstallDir.resolve(resolveNativePlatformDirName()).normalize();
        }
        return absoluteInstallDir;
    }

    /**
     * True for directories named jcef-bundle or jcef, for a build_meta.json that does not fit this
     * platform, or when any platform subdirectory already exists.
     */
    private static boolean shouldUsePlatformSpecificInstallTarget(Path installDir) {
        if (installDir == null || installDir.getFileName() == null) {
            return false;
        }
        String dirName = installDir.getFileName().toString().toLowerCase(Locale.ROOT);
        if ("jcef-bundle".equals(dirName) || "jcef".equals(dirName)) {
            return true;
        }
        if (Files.isRegularFile(installDir.resolve("build_meta.json")) && !isJcefBundlePlatformCompatible(installDir)) {
            return true;
        }
        for (String platformDirName : resolveNativePlatformDirNames()) {
            if (Files.exists(installDir.resolve(platformDirName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A directory is usable only if it passes the platform check and holds the native files. macOS
     * needs all three entries, Windows either DLL, and other systems libjcef.so.
     */
    private static boolean isUsableJcefInstallLayout(Path installDir) {
        if (installDir == null || !Files.isDirectory(installDir)) {
            return false;
        }
        if (!isJcefBundlePlatformCompatible(installDir)) {
            return false;
        }
        if (isMacOs()) {
            return Files.isRegularFile(installDir.resolve("libjcef.dylib"))
                    && Files.isDirectory(installDir.resolve("jcef Helper.app"))
                    && Files.isDirectory(installDir.resolve("Chromium Embedded Framework.framework"));
        }
        if (isWindowsOs()) {
            return Files.isRegularFile(installDir.resolve("libcef.dll"))
                    || Files.isRegularFile(installDir.resolve("jcef.dll"));
        }
        return Files.isRegularFile(installDir.resolve("libjcef.so"));
    }

    /**
     * Maps <root>/target/classes or <root>/target/test-classes to <root>; for example,
     * /work/proj/target/classes gives /work/proj. Any other layout gives null.
     */
    private static Path resolveBuildProjectRoot(Path appDir) {
        if (appDir == null || appDir.getFileName() == null) {
            return null;
        }
        String dirName = appDir.getFileName().toString();
        if (!"classes".equals(dirName) && !"test-classes".equals(dirName)) {
            return null;
        }
        Path targetDir = appDir.getParent();
        if (targetDir == null || targetDir.getFileName() == null || !"target".equals(targetDir.getFileName().toString())) {
            return null;
        }
        return targetDir.getParent();
    }

    private static boolean isJcefAutoInstallEnabled() {
        // Auto-install defaults to on only on Windows. An explicit false on Windows stays false,
        // because the development override below excludes Windows.
        boolean enabled = resolveBooleanProperty("believe.jcef.auto.install.enabled", isWindowsOs());
        if (enabled) {
            return true;
        }
        // On other systems, running from a build output directory enables auto-install unless the
        // development property is set to false.
        if (!isWindowsOs()
                && isDevelopmentRuntime()
                && resolveBooleanProperty("believe.jcef.dev.auto.install.enabled", true)) {
            logger.info("[JCEF][INSTALL_GUARD] autoInstall=true reason=development_runtime overrideProp={}",
                    "believe.jcef.dev.auto.install.enabled");
            return true;
        }
        return false;
    }

    private static boolean isDevelopmentRuntime() {
        try {
            URI codeSourceUri = JcefBrowserLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI();
            Path codePath = Paths.get(codeSourceUri);
            Path appDir = Files.isDirectory(codePath) ? codePath : codePath.getParent();
            return resolveBuildProjectRoot(appDir) != null;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Ready means jcefmaven's installation check passes and the version matches. Any throwable,
     * including a missing jcefmaven class, counts as not ready.
     */
    private static boolean isExistingJcefInstallationReady(File installDir, String context) {
        if (installDir == null) {
            return false;
        }
        try {
            Class<?> checkerClass = Class.forName("me.friwi.jcefmaven.impl.step.check.CefInstallationChecker");
            Method checkMethod = checkerClass.getMethod("checkInstallation", File.class);
            checkMethod.setAccessible(true);
            Object result = checkMethod.invoke(null, installDir);
            boolean ready = Boolean.TRUE.equals(result);
            logger.info("[JCEF][INSTALL_GUARD] context={} action=check_existing dir={} ready={}", context, installDir.getAbsolutePath(), ready);
            return ready && isJcefBundleVersionMatched(installDir, context);
        } catch (Throwable ex) {
            logger.warn("[JCEF][INSTALL_GUARD] context={} action=check_existing_failed dir={}", context, installDir.getAbsolutePath(), ex);
            return false;
        }
    }

    private static boolean isJcefBundleVersionMatched(File installDir, String context) {
        String required = StringUtils.trimToEmpty(System.getProperty("believe.jcef.required.version"));
        // With no required-version property, any installed version is accepted. The version
        // derived from build_meta.json is not consulted here.
        if (StringUtils.isBlank(required)) {
            logger.info("[JCEF][INSTALL_GUARD] context={} ready=true reason=required_version_empty dir={}", context, installDir.getAbsolutePath());
            return true;
        }
        Path versionFile = installDir.toPath().resolve("believe-jcef.version");
        try {
            String actual = Files.readString(versionFile).trim();
            boolean matched = required.equals(actual);
            logger.info("[JCEF][INSTALL_GUARD] context={} action=version_check dir={} required={} actual={} matched={}",
                    context, installDir.getAbsolutePath(), required, actual, matched);
            if (!matched) {
                logger.warn("[JCEF][INSTALL_GUARD] context={} ready=false reason=version_mismatch dir={} required={} actual={}", context, installDir.getAbsolutePath(), required, actual);
            }
            return matched;
        } catch (Exception ex) {
            // A missing or unreadable version file falls back to matching against build_meta.json.
            if (isJcefBuildMetaVersionMatched(installDir, context, required)) {
                return true;
            }
            logger.warn("[JCEF][INSTALL_GUARD] context={} ready=false reason=version_file_missing_or_unreadable dir={} required={} file={}",
                    context, installDir.getAbsolutePath(), required, versionFile, ex);
            return false;
        }
    }

    private static boolean isJcefBuildMetaVersionMatched(File installDir, String context, String required) {
        Path buildMetaFile = installDir.toPath().resolve("build_meta.json");
        try {
            String buildMeta = Files.readString(buildMetaFile);
            // This is a substring test. With required "120.1", "cef-120.1.10" matches, and so does
            // any file that has a "jcef_version" key and contains "120.1" anywhere.
            boolean matched = buildMeta.contains("cef-" + required)
                    || (buildMeta.contains("\"jcef_version\"") && buildMeta.contains(required));
            logger.info("[JCEF][INSTALL_GUARD] context={} action=build_meta_version_check dir={} required={} matched={} file={}",
                    context, installDir.getAbsolutePath(), required, matched, buildMetaFile);
            if (!matched) {
                logger.warn("[JCEF][INSTALL_GUARD] context={} ready=false reason=build_meta_version_mismatch dir={} required={} file={}",
                        context, installDir.getAbsolutePath(), required, buildMetaFile);
            }
            return matched;
        } catch (Exception metaEx) {
            logger.warn("[JCEF][INSTALL_GUARD] context={} ready=false reason=build_meta_missing_or_unreadable dir={} required={} file={}",
                    context, installDir.getAbsolutePath(), required, buildMetaFile, metaEx);
            return false;
        }
    }

    /**
     * Returns null when the builder has no getCefSettings method.
     */
    private static Object fetchJcefMavenSettings(Class<?> builderClass, Object builder) throws Throwable {
        try {
            Method getSettingsMethod = builderClass.getMethod("getCefSettings");
            getSettingsMethod.setAccessible(true);
            return getSettingsMethod.invoke(builder);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static void configureJcefMavenProgress(Class<?> builderClass, Object builder, File installDir) {
        try {
            Class<?> progressInterface = Class.forName("me.friwi.jcefmaven.IProgressHandler");
            Object progressHandler = Proxy.newProxyInstance(
                    JcefBrowserLauncher.class.getClassLoader(),
                    new Class[]{progressInterface},
                    (proxy, method, args) -> {
                        // Only handleProgress calls with a phase and a percent argument are
                        // forwarded. Notifications sent from here are never terminal.
                        if ("handleProgress".equals(method.getName()) && args != null && args.length >= 2) {
                            double percent = parseJcefProgressPercent(args[1]);
                            logger.info("[JCEF][INSTALL] dir={} phase={} percent={}",
                                    installDir.getAbsolutePath(), String.valueOf(args[0]), String.valueOf(args[1]));
                            notifyRuntimeInstallProgress(installDir, String.valueOf(args[0]), percent, false);
                        }
                        return null;
                    }
            );
            Method setProgressHandlerMethod = builderClass.getMethod("setProgressHandler", progressInterface);
            setProgressHandlerMethod.setAccessible(true);
            setProgressHandlerMethod.invoke(builder, progressHandler);
        } catch (Throwable ex) {
            logger.debug("[JCEF] setProgressHandler unavailable", ex);
        }
    }

    private static double parseJcefProgressPercent(Object rawPercent) {
        if (rawPercent == null) {
            return -1D;
        }
        try {
            double value = rawPercent instanceof Number
                    ? ((Number) rawPercent).doubleValue()
                    : Double.parseDouble(String.valueOf(rawPercent));
            // Values above 1 are read as a 0–100 scale: 45 becomes 0.45, and 250 becomes 2.5,
            // which is clamped to 1. Values of 1 or less are kept as fractions, and negatives
            // clamp to 0.
            if (value > 1D) {
                value = value / 100D;
            }
            // NaN is not greater than 1, so it reaches this check unchanged and maps to -1 like an
            // unparseable input.
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                return -1D;
            }
            return Math.max(0D, Math.min(1D, value));
        } catch (Exception ignored) {
            return -1D;
        }
    }

    /**
     * At most one listener is notified, the one current at call time. Its failures are swallowed
     * so they cannot interrupt installation.
     */
    private static void notifyRuntimeInstallProgress(File installDir, String phase, double percent, boolean terminal) {
        RuntimeInstallProgressListener listener = RUNTIME_INSTALL_PROGRESS_LISTENER.get();
        if (listener == null) {
            return;
        }
        try {
            listener.onProgress(new RuntimeInstallProgress(installDir, phase, percent, terminal));
        } catch (Throwable ex) {
            logger.debug("[JCEF][INSTALL] progress listener failed phase={}", phase, ex);
        }
    }

    /**
     * Falls back when the lookup throws or returns a blank value.
     */
    private static String i18n(String key, String fallback) {
        try {
            String value = BelieveManager.getI18nUtil().get(key);
            return StringUtils.defaultIfBlank(value, fallback);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Builds CefApp directly with settings filled here. cache_path and root_cache_path share one
     * directory.
     */
    private static Object buildViaCefGetInstanceOnly() throws Throwable {
        preloadNativeLibraryIfPresent();
        Class<?> cefAppClass = Class.forName("org.cef.CefApp");
        Class<?> cefSettingsClass = Class.forName("org.cef.CefSettings");
        Object settings = cefSettingsClass.getDeclaredConstructor().newInstance();
        setBooleanFieldIfPresent(settings, "windowless_rendering_enabled", JcefRenderingModePolicy.shouldEnableWindowlessRendering());
        setBooleanFieldIfPresent(settings, "persist_session_cookies", true);
        String rootCachePath = resolveRootCachePath();
        setStringFieldIfPresent(settings, "cache_path", rootCachePath);
        setStringFieldIfPresent(settings, "root_cache_path", rootCachePath);
        setStringFieldIfPresent(settings, "user_agent", buildCivetUserAgent());
        setStringFieldIfPresent(settings, "accept_language_list", buildAcceptLanguageList());
        configureNativePaths(settings);
        logBuilderSettings(null, settings);

        // startup runs before getInstance when CefApp provides it.
        try {
            Method startupMethod = cefAppClass.getMethod("startup", String[].class);
            startupMethod.setAccessible(true);
            startupMethod.invoke(null, (Object) new String[0]);
        } catch (NoSuchMethodException ignored) {
            // 没有 startup 时直接走 getInstance。
        }

        try {
            Method getInstanceWithSettings = cefAppClass.getMethod("getInstance", cefSettingsClass);
            getInstanceWithSettings.setAccessible(true);
            return getInstanceWithSettings.invoke(null, settings);
        } catch (NoSuchMethodException ignored) {
            Method getInstanceNoArg = cefAppClass.getMethod("getInstance");
            getInstanceNoArg.setAccessible(true);
            return getInstanceNoArg.invoke(null);
        }
    }

}
