/*
 * Builds and keeps one process-wide embedded CEF application object, loaded through jcefmaven and
 * reached only by reflection and class-name strings, so the code here never refers to CEF types
 * directly. getOrInitialize resolves install, native and cache directories from system properties
 * and the code location, decides whether the bundle may be downloaded, fills CefSettings fields
 * and runs the library's installer and initializer, then stores the result. State, the app object,
 * the last error and the counters live in volatile fields of a single instance, and every write to
 * them happens under initLock, while readers check them without locking. A failed attempt stays
 * FAILED, so later calls throw until adoptInitializedCefApp, shutdownForStandalone or resetForTest
 * changes the state. On macOS the first initialization must run on a thread named "main".
 */
package com.zentaria.f914.browser.jcef.runtime;

import com.zentaria.f914.browser.jcef.lifecycle.JcefErrorCategory;
import com.zentaria.f914.browser.jcef.lifecycle.JcefInitState;
import com.zentaria.f914.browser.jcef.lifecycle.JcefRuntimeException;
import com.zentaria.f914.browser.jcef.lifecycle.JcefShutdownPolicy;
import com.zentaria.f914.browser.jcef.logging.JcefLogContext;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.SettingsStorageCleaner;
import com.zentaria.f914.util.UserAgentUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime orchestration for embedded JCEF.
 *
 * <p>This class owns {@link org.cef.CefApp} lifecycle and global module initialization.</p>
 *
 * <p>注意：这里是后续可能初始化 jcef 的唯一入口，既会做第一次初始化的检验，也会做后续是否已经初始化成功的判断</p>
 *
 */
public final class JcefRuntimeManager {

    /**
     * Inserted into the user-agent suffix right after the literal "JS ver", so a value of 1.0
     * produces "JS ver1.0".
     */
    private static final String WEB_JS_SDK_COMPAT_VERSION = "1.0";

    /**
     * JVM system property keys read during initialization: debug mode turns on remote debugging, a
     * log file and verbose logging; the two auto-install keys decide whether a missing or
     * mismatched bundle may be downloaded; the required version is compared with the bundle's
     * version marker file.
     */
    private static final String DEBUG_MODE_PROP = "believe.jcef.debug.mode";
    private static final String DEBUG_REMOTE_PORT_PROP = "believe.jcef.debug.remotePort";
    private static final String DEBUG_LOG_FILE_PROP = "believe.jcef.debug.logFile";
    private static final String AUTO_INSTALL_ENABLED_PROP = "believe.jcef.auto.install.enabled";
    private static final String DEV_AUTO_INSTALL_ENABLED_PROP = "believe.jcef.dev.auto.install.enabled";
    private static final String REQUIRED_VERSION_PROP = "believe.jcef.required.version";
    /**
     * Marker file in the install directory. It is written after a successful initialization and
     * read back by isExistingInstallationReadyAndVersionMatched on the next start.
     */
    private static final String BUNDLE_VERSION_FILE = "believe-jcef.version";
    private static final String LOOPBACK_PROXY_BYPASS_LIST = "localhost;127.0.0.1;127.0.0.0/8;[::1];<local>";
    /**
     * Used only in debug mode, when the remote-port property is blank or is not an integer.
     */
    private static final int DEFAULT_DEBUG_REMOTE_PORT = 9222;

    /**
     * The macOS thread check compares only the current thread's name with this string, not the
     * thread object itself.
     */
    private static final String MAIN_THREAD_NAME = "main";

    /**
     * Turns a resolved runtime config into the app object. The default is buildViaJcefMaven, and
     * setBootstrapperForTest can replace it. A null result makes getOrInitialize fail with
     * NATIVE_BOOTSTRAP_FAILED, and anything thrown is classified by classifyError and rethrown
     * wrapped.
     */
    @FunctionalInterface
    public interface CefBootstrapper {
        Object build(CefRuntimeConfig runtimeConfig) throws Exception;
    }

    /**
     * All three paths are absolute and normalized when built by resolveRuntimeConfig.
     * nativeBundlePath comes from believe.jcef.native.dir when that is set, and otherwise equals
     * installDir.
     */
    public record CefRuntimeConfig(Path installDir, Path nativeBundlePath, Path cachePath) {
    }

    private static final Logger log = LoggerFactory.getLogger(JcefRuntimeManager.class);

    /**
     * Created eagerly at class load. The private constructor makes this the only instance, so
     * every static helper and every caller of getInstance shares one set of state fields.
     */
    private static final JcefRuntimeManager INSTANCE = new JcefRuntimeManager();


    /**
     * 检测是否是苹果系统
     */
    private static boolean isMac() {
        // An os.name that is missing becomes "" and so reports false. Lower-casing with
        // Locale.ROOT makes "Mac OS X" match "mac" on any default locale.
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("mac");
    }


    /**
     * 是否是主线程
     */
    private static boolean isMainThreadName(String threadName) {
        return MAIN_THREAD_NAME.equals(threadName);
    }


    /**
     * 判断是否已经初始化
     */
    public static boolean isInitialized() {
        // Both fields must agree, so this is false while INITIALIZING, after a failure, and after
        // a reset even if an app object was built earlier.
        return INSTANCE.state == JcefInitState.INITIALIZED && INSTANCE.cefApp != null;
    }

    /**
     * App 启动时预热 JCEF（macOS 上要求在主线程）
     */
    public static void preInitializeOnMainThread() {
        String threadName = Thread.currentThread().getName();
        log.debug("[JCEF][BOOTSTRAP] START thread={}", threadName);
        // Only macOS restricts the thread; on other systems any thread may warm up the runtime
        // through this call.
        if (isMac() && !isMainThreadName(threadName)) {
            throw new IllegalStateException("JCEF must be initialized on main thread on macOS, current=" + threadName);
        }

        // Any failure propagates to the startup caller and leaves the runtime FAILED, so later
        // getOrInitialize calls throw RUNTIME_ALREADY_FAILED instead of retrying.
        INSTANCE.getOrInitialize();
        log.debug("[JCEF][BOOTSTRAP] DONE");
    }


    /**
     * Monitor for every write to the fields below (adopt, initialize, shutdown and the test
     * hooks). getOrInitialize holds it for an entire bootstrap, so concurrent callers wait instead
     * of starting a second one.
     */
    private final Object initLock = new Object();
    /**
     * Moves NOT_INITIALIZED to INITIALIZING to INITIALIZED or FAILED. It returns to
     * NOT_INITIALIZED only through shutdownForStandalone or resetForTest, and adoption can move
     * any state except INITIALIZING to INITIALIZED.
     */
    private volatile JcefInitState state = JcefInitState.NOT_INITIALIZED;
    private volatile Object cefApp;
    private volatile Throwable initError;
    /**
     * Stays true until the first attempt ends, whether it succeeds or fails, or until an app is
     * adopted. The reset methods set it back to true.
     */
    private volatile boolean firstInitialization = true;
    private volatile String initThread = "";
    private volatile CefRuntimeConfig runtimeConfig;
    /**
     * Incremented under the lock only when an attempt really starts bootstrapping. Calls that
     * reuse an existing app or are rejected as FAILED do not count.
     */
    private final AtomicLong initAttemptCount = new AtomicLong(0);
    /**
     * Volatile so that a bootstrapper swapped in by a test under the lock is visible when
     * getOrInitialize reads it.
     */
    private volatile CefBootstrapper bootstrapper = this::buildViaJcefMaven;

    private JcefRuntimeManager() {
    }

    public static JcefRuntimeManager getInstance() {
        return INSTANCE;
    }

    public JcefInitState getState() {
        return state;
    }

    public Throwable getInitError() {
        return initError;
    }

    public boolean isFirstInitialization() {
        return firstInitialization;
    }

    public String getInitThread() {
        return initThread;
    }

    public CefRuntimeConfig getRuntimeConfig() {
        return runtimeConfig;
    }

    public long getInitAttemptCount() {
        return initAttemptCount.get();
    }

    /**
     * 当前阶段 runtime 管理的是应用级单例，而不是页面级对象。
     * 因此显式 shutdown API 仅保留给独立工具/测试进程，避免在 WebView/JavaFX 场景下错误按页面销毁。
     */
    public JcefShutdownPolicy getShutdownPolicy() {
        // Constant regardless of state: the runtime is expected to live as long as the process.
        return JcefShutdownPolicy.PROCESS_LIFETIME;
    }

    /**
     * 说明 runtime 级别的关闭策略，便于文档与运行日志统一。
     */
    public String describeShutdownStrategy() {
        return "CefApp is process-level singleton. Browser instances can be disposed and recreated repeatedly; "
                + "CefApp should stay alive until process shutdown. Explicit shutdown is reserved for standalone tools/tests "
                + "and should not be invoked by business page lifecycle.";
    }

    public Object getInitializedCefApp() {
        // Gives null rather than a half-built object while initialization is in progress or after
        // a failure.
        if (state == JcefInitState.INITIALIZED && cefApp != null) {
            return cefApp;
        }
        return null;
    }

    /**
     * 采用外部已经初始化好的 CefApp 作为进程级实例；已有不同实例或正在初始化时拒绝。
     */
    public boolean adoptInitializedCefApp(Object initializedApp, String source) {
        // A null argument is refused before taking the lock and without logging.
        if (initializedApp == null) {
            return false;
        }
        // trimToEmpty turns a null source into "", which defaultIfBlank then turns into "unknown",
        // so the log lines always carry a label.
        String safeSource = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(source), "unknown");
        synchronized (initLock) {
            if (state == JcefInitState.INITIALIZED && cefApp != null) {
                // Compared by identity. Adopting the object already held returns true and changes
                // nothing, so repeated adoption of the same app is idempotent.
                boolean sameApp = cefApp == initializedApp;
                if (!sameApp) {
                    log.warn("[JCEF_RUNTIME][ADOPT] rejected source={} reason=different_app currentKey={} incomingKey={}",
                            safeSource,
                            System.identityHashCode(cefApp),
                            System.identityHashCode(initializedApp));
                }
                return sameApp;
            }
            // getOrInitialize keeps initLock for a whole attempt, so other threads block at the
            // synchronized above until it ends. A reentrant call from the initializing thread does
            // see INITIALIZING and is refused here.
            if (state == JcefInitState.INITIALIZING) {
                log.warn("[JCEF_RUNTIME][ADOPT] rejected source={} reason=initialization_in_progress thread={}", safeSource, initThread);
                return false;
            }
            // Both NOT_INITIALIZED and FAILED fall through to this point, so adoption also clears
            // a previous failure. runtimeConfig and initAttemptCount are left as they were.
            JcefInitState previousState = state;
            cefApp = initializedApp;
            initError = null;
            state = JcefInitState.INITIALIZED;
            firstInitialization = false;
            initThread = Thread.currentThread().getName();
            log.info("[JCEF_RUNTIME][ADOPT] success source={} previousState={} thread={} appKey={}",
                    safeSource,
                    previousState,
                    initThread,
                    System.identityHashCode(initializedApp));
            return true;
        }
    }

    /**
     * 初始化 jcef 的唯一入口，这里既会做第一次初始化的检验，也会做后续是否已经初始化成功的判断
     */
    public Object getOrInitialize() {
        // The thread name is read once and reused for both the logs and the macOS check below.
        String threadName = Thread.currentThread().getName();
        boolean mac = isMac();
        log.debug("[JCEF][THREAD] action=getOrInitialize thread={}", threadName);
        log.debug("[JCEF][INIT_THREAD] thread={} isMac={}", threadName, mac);

        // 初始化成功直接返回
        if (state == JcefInitState.INITIALIZED && cefApp != null) {
            JcefLogContext.logEnvironment(log, "reuse_initialized");
            log.debug("[JCEF_RUNTIME][INIT] state={} firstInit={} initThread={}", state, firstInitialization, initThread);
            return cefApp;
        }

        // 第一次初始化
        if (mac && !isMainThreadName(threadName)) {
            // macOS 主线程检验
            log.error("[JCEF][INIT_ERROR] JCEF init must run on main thread on macOS, current={}", threadName);
            throw new IllegalStateException("JCEF init must run on main thread on macOS");
        }
        // Unlocked early rejection. The same check is repeated under the lock because another
        // thread may fail while this one waits for the monitor.
        if (state == JcefInitState.FAILED) {
            // 失败直接抛异常
            throw new JcefRuntimeException(JcefErrorCategory.RUNTIME_ALREADY_FAILED,
                    "JCEF runtime already in FAILED state",
                    initError);
        }

        // Double-checked: a thread that waited here may find that the thread holding the lock has
        // already built the app, and must not bootstrap a second one.
        synchronized (initLock) {
            if (state == JcefInitState.INITIALIZED && cefApp != null) {
                // 防止重复执行第一次初始化
                JcefLogContext.logEnvironment(log, "reuse_initialized_locked");
                log.debug("[JCEF_RUNTIME][INIT] state={} firstInit={} initThread={}", state, firstInitialization, initThread);
                return cefApp;
            }
            if (state == JcefInitState.FAILED) {
                throw new JcefRuntimeException(JcefErrorCategory.RUNTIME_ALREADY_FAILED,
                        "JCEF runtime already in FAILED state",
                        initError);
            }

            // 准备尝试初始化 jcef
            initAttemptCount.incrementAndGet();
            // Set before any work starts, so a reentrant adoptInitializedCefApp on this thread is
            // refused during bootstrap.
            state = JcefInitState.INITIALIZING;
            initThread = Thread.currentThread().getName();

            // jcef 环境初始化前打印环境信息
            JcefLogContext.logEnvironment(log, "initializing");
            try {
                // Resolving the config can clear a pending cache and creates the cache directory.
                // Failures here take the same FAILED path as native bootstrap errors.
                runtimeConfig = resolveRuntimeConfig();
                log.debug("[JCEF_RUNTIME][INIT] firstInit={} installDir={} nativeBundlePath={} cachePath={}",
                        firstInitialization,
                        runtimeConfig.installDir(),
                        runtimeConfig.nativeBundlePath(),
                        runtimeConfig.cachePath());

                // Runs the whole native install and initialization while holding initLock, so it
                // can take as long as an install or download takes.
                Object app = bootstrapper.build(runtimeConfig);
                if (app == null) {
                    throw new JcefRuntimeException(JcefErrorCategory.NATIVE_BOOTSTRAP_FAILED, "CefApp bootstrap returned null");
                }

                // The app is assigned before the state, so any reader that sees INITIALIZED
                // through the volatile state also sees a non-null cefApp.
                cefApp = app;
                state = JcefInitState.INITIALIZED;
                firstInitialization = false;
                log.debug("[JCEF_RUNTIME][INIT] state={} firstInit={} initThread={}", state, firstInitialization, initThread);
                return app;
            } catch (Throwable ex) {
                // Kept so that each later call rejected as FAILED can attach the original failure
                // as the cause.
                initError = ex;
                state = JcefInitState.FAILED;
                firstInitialization = false;
                JcefErrorCategory category = classifyError(ex);
                log.error("[JCEF_RUNTIME][INIT] failed category={} error={}", category, ex.toString(), ex);
                throw new JcefRuntimeException(category, "Failed to initialize JCEF runtime", ex);
            }
        }
    }

    /**
     * 创建 JCEF client（未初始化时会先触发 getOrInitialize()）。
     * runtime 仅管理进程级 CefApp，client 生命周期由调用方（session）显式管理。
     */
    public Object createClient() {
        String threadName = Thread.currentThread().getName();
        log.debug("[JCEF][THREAD] action=createClient thread={}", threadName);
        // getOrInitialize either returns with the state INITIALIZED or throws, so the null return
        // below happens only if another thread resets the state in between.
        if (!isInitialized()) {
            log.warn("[JCEF][BLOCK] createClient before init");
            getOrInitialize();
            if (!isInitialized()) {
                return null;
            }
        }
        // Copied once from the volatile field so that the lookup and the invoke work on the same
        // object.
        Object app = cefApp;
        try {
            // Looked up on the runtime class as a public no-argument createClient method. Each
            // call makes a new client, and closing it is up to the caller.
            Method m = app.getClass().getMethod("createClient");
            m.setAccessible(true);
            Object client = m.invoke(app);
            if (client == null) {
                throw new IllegalStateException("createClient returned null");
            }
            log.debug("[JCEF_RUNTIME][CLIENT] create success class={}", client.getClass().getName());
            return client;
        } catch (Throwable ex) {
            // The category is always CLIENT_CREATION_FAILED; classifyError is not consulted. A
            // reflective failure arrives as an InvocationTargetException with the real error as
            // its cause.
            throw new JcefRuntimeException(JcefErrorCategory.CLIENT_CREATION_FAILED, "Failed to create CefClient", ex);
        }
    }

    /**
     * 独立工具/测试使用的显式关闭入口。
     * 约束：仅调用 CefApp.dispose，显式 shutdown 只在独立存活场景中被使用，不与当前业务页面关闭联动。
     */
    public void shutdownForStandalone() {
        // Taking initLock keeps shutdown from interleaving with an initialization attempt or an
        // adoption.
        synchronized (initLock) {
            // Returns without resetting anything, so after a failed first attempt (cefApp still
            // null) the runtime stays FAILED.
            if (cefApp == null) {
                return;
            }
            try {
                Method dispose = cefApp.getClass().getMethod("dispose");
                dispose.setAccessible(true);
                dispose.invoke(cefApp);
                log.debug("[JCEF_RUNTIME][SHUTDOWN] CefApp dispose invoked");
            } catch (NoSuchMethodException ignored) {
                log.debug("[JCEF_RUNTIME][SHUTDOWN] CefApp has no dispose method");
            } catch (Throwable ex) {
                log.warn("[JCEF_RUNTIME][SHUTDOWN] dispose failed {}", ex.toString(), ex);
            } finally {
                // Runs whether dispose succeeded or not, so the next getOrInitialize starts a
                // fresh attempt with the counter at zero. A bootstrapper installed by a test is
                // kept.
                cefApp = null;
                initError = null;
                state = JcefInitState.NOT_INITIALIZED;
                firstInitialization = true;
                initThread = "";
                runtimeConfig = null;
                initAttemptCount.set(0);
            }
        }
    }

    /**
     * Joins the class name and message of every throwable in the cause chain into one lower-case
     * string and checks keyword groups in a fixed order; the first match wins. For example, text
     * that contains both "settings" and "native" gives INVALID_CONFIGURATION, because that check
     * comes first.
     */
    public JcefErrorCategory classifyError(Throwable throwable) {
        if (throwable == null) {
            return JcefErrorCategory.UNKNOWN;
        }
        String all = "";
        Throwable cursor = throwable;
        while (cursor != null) {
            // String concatenation turns a null message into the text "null", so throwables
            // without messages still add their class names.
            all += (" " + cursor.getClass().getName() + " " + cursor.getMessage());
            cursor = cursor.getCause();
        }
        // Locale.ROOT keeps the lower-casing independent of the default locale, so the keyword
        // checks are case-insensitive for ASCII text.
        String s = all.toLowerCase(Locale.ROOT);
        if (s.contains("classnotfound") || s.contains("noclassdeffound") || s.contains("me.friwi.jcefmaven") || s.contains("org.cef")) {
            return JcefErrorCategory.DEPENDENCY_MISSING;
        }
        if (s.contains("illegalargument") || s.contains("invalid") || s.contains("settings")) {
            return JcefErrorCategory.INVALID_CONFIGURATION;
        }
        if (s.contains("createclient")) {
            return JcefErrorCategory.CLIENT_CREATION_FAILED;
        }
        if (s.contains("browser") && s.contains("create")) {
            return JcefErrorCategory.BROWSER_CREATION_FAILED;
        }
        if (s.contains("native") || s.contains("unsatisfiedlink") || s.contains("sig")) {
            return JcefErrorCategory.NATIVE_BOOTSTRAP_FAILED;
        }
        return JcefErrorCategory.UNKNOWN;
    }


    /**
     * 在这个方法中，还有会执行到 jcef 原生的各种 jcef 环境初始化的逻辑
     *
     * @param runtimeConfig 运行时环境配置
     * @return 从 jcef 初始化结果中取出的 CefApp 实例
     */
    private Object buildViaJcefMaven(CefRuntimeConfig runtimeConfig) throws Exception {
        // 直接 new 获取到结果的 builder，获取失败上层直接报错给外层
        Class<?> builderClass = Class.forName("me.friwi.jcefmaven.CefAppBuilder");
        // A missing jcefmaven class throws ClassNotFoundException here, and getOrInitialize
        // classifies it as DEPENDENCY_MISSING.
        Object builder = builderClass.getDeclaredConstructor().newInstance();

        // The install directory is set before configureInstallMode, which may then mark the
        // installation as skipped for that same directory.
        trySetInstallDir(builderClass, builder, runtimeConfig.installDir().toFile());
        // Throws to stop initialization when the bundle is not ready, its version does not match
        // and auto-install is off.
        configureInstallMode(builderClass, builder, runtimeConfig.installDir().toFile());

        // 各种基础环境设置，不能为空
        Object settings = getBuilderSettings(builderClass, builder);
        // getBuilderSettings turns every reflective failure into null, so this is where a missing
        // settings accessor stops initialization.
        if (settings == null) {
            throw new IllegalStateException("Unable to retrieve CefSettings from CefAppBuilder");
        }

        // Rendering mode is decided by JcefRenderingModePolicy.
        boolean windowlessEnabled = JcefRenderingModePolicy.shouldEnableWindowlessRendering();
        // setSettings only logs a warning when a field is missing or rejects the value, so an
        // unknown field does not stop initialization.
        setSettings(settings, "windowless_rendering_enabled", windowlessEnabled);
        log.debug("[JCEF_RUNTIME][INIT] renderingMode={} (windowless_rendering_enabled={})",
                windowlessEnabled ? "OSR_WINDOWLESS" : "WINDOWED",
                windowlessEnabled);
        setSettings(settings, "persist_session_cookies", true);
        // The cache directory has already been created by resolveRuntimeConfig; an absolute path
        // is passed so it does not depend on the native working directory.
        setSettings(settings, "cache_path", runtimeConfig.cachePath().toAbsolutePath().toString());
        // Debug settings come after the cache path because the default debug log file is placed
        // inside the cache directory.
        configureDebugMode(settings, runtimeConfig);
        // Uses the JVM default locale as a BCP 47 tag; for example, a zh_CN default gives "zh-CN".
        setSettings(settings, "locale", Locale.getDefault().toLanguageTag());
        setSettings(settings, "user_agent", buildCivetUserAgent());
        setSettings(settings, "accept_language_list", buildAcceptLanguageList());
        // The bypass argument must be added before install, because the argument list is read from
        // the builder afterwards by getJcefArgs.
        configureLoopbackProxyBypass(builderClass, builder);

        // 不经过 jcefmaven 的 shutdown hook，直接通过 CefInitializer 初始化
        Object buildResult = initializeViaJcefMavenWithoutShutdownHook(builderClass, builder, runtimeConfig.installDir().toFile(), settings);
        if (buildResult == null) {
            throw new IllegalStateException("CefInitializer.initialize returned null");
        }
        // The version marker is written only after a successful native initialization, so a bundle
        // that fails to start is never marked as matching.
        ensureBundleVersionFile(runtimeConfig.installDir());


        // 从初始化结果中取出 CefApp 实例
        Object app = unwrapCefApp(buildResult);
        log.debug("[JCEF_RUNTIME][INIT] build success resultClass={} appClass={}",
                buildResult.getClass().getName(),
                app == null ? "null" : app.getClass().getName());
        return app;
    }

    /**
     * 先执行 builder 的 install，再直接调用 CefInitializer.initialize(...) 获取结果，
     * 不让 jcefmaven 注册 shutdown hook。
     */
    private static Object initializeViaJcefMavenWithoutShutdownHook(Class<?> builderClass,
                                                                    Object builder,
                                                                    File installDir,
                                                                    Object settings) throws Exception {
        // install runs the builder's own install step (skipped when the skip flag was set), and
        // then the argument list is read from the same builder.
        Method install = builderClass.getMethod("install");
        install.setAccessible(true);
        install.invoke(builder);

        Method getJcefArgs = builderClass.getMethod("getJcefArgs");
        getJcefArgs.setAccessible(true);
        // The list is cast without a check; a result of another type fails later, when the
        // initializer uses it.
        @SuppressWarnings("unchecked")
        List<String> jcefArgs = (List<String>) getJcefArgs.invoke(builder);

        // Both classes are loaded by name; a missing class fails with ClassNotFoundException,
        // which is classified as a missing dependency.
        Class<?> initializerClass = Class.forName("me.friwi.jcefmaven.impl.step.init.CefInitializer");
        Class<?> settingsClass = Class.forName("org.cef.CefSettings");
        // initialize is static, which is why it is invoked below with a null receiver.
        Method initialize = initializerClass.getMethod("initialize", File.class, List.class, settingsClass);
        initialize.setAccessible(true);
        log.info("[JCEF_RUNTIME][INIT] initialize via CefInitializer without jcefmaven shutdown hook dir={}",
                installDir == null ? "" : installDir.getAbsolutePath());
        try {
            return initialize.invoke(null, installDir, jcefArgs, settings);
        } catch (InvocationTargetException ex) {
            // Rethrows the target's own exception or Error instead of the reflective wrapper, so
            // callers and classifyError see the real failure at the top of the chain. Any other
            // kind of cause rethrows the wrapper.
            Throwable cause = ex.getCause();
            if (cause instanceof Exception exception) {
                throw exception;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw ex;
        }
    }

    /**
     * Writes the version marker that isExistingInstallationReadyAndVersionMatched compares on
     * later starts. It does nothing when no version can be resolved.
     */
    private static void ensureBundleVersionFile(Path installDir) {
        if (installDir == null) {
            return;
        }
        // The required-version property wins; otherwise the version is parsed from
        // build_meta.json, and any read failure yields "".
        String required = resolveBundleVersion(installDir);
        if (StringUtils.isBlank(required)) {
            return;
        }
        // Directories inside a macOS .app bundle are left unmodified.
        if (isInsideMacAppBundle(installDir)) {
            log.info("[JCEF_RUNTIME][INSTALL_GUARD] action=skip_version_file reason=embedded_app_bundle dir={}",
                    installDir.toAbsolutePath().normalize());
            return;
        }
        Path versionFile = installDir.resolve(BUNDLE_VERSION_FILE);
        try {
            // A missing marker counts as "", so it is written. An existing one is compared after
            // trimming.
            String actual = Files.isRegularFile(versionFile) ? Files.readString(versionFile).trim() : "";
            // An equal value is not rewritten, so repeated starts do not touch the file.
            if (required.equals(actual)) {
                return;
            }
            Files.createDirectories(installDir);
            // Written with a trailing line separator, which the readers remove with trim.
            Files.writeString(versionFile, required + System.lineSeparator());
            log.info("[JCEF_RUNTIME][INSTALL_GUARD] action=write_version_file file={} required={} previous={}",
                    versionFile.toAbsolutePath().normalize(),
                    required,
                    actual);
        } catch (Exception ex) {
            log.warn("[JCEF_RUNTIME][INSTALL_GUARD] action=write_version_file_failed file={} required={}",
                    versionFile.toAbsolutePath().normalize(),
                    required,
                    ex);
        }
    }

    /**
     * Only the first path component that ends in ".app" decides. For
     * /Applications/X.app/Contents/app/jcef the names are [Applications, X.app, Contents, app,
     * jcef]: at i=1, 3 < 5, name 2 is Contents and name 3 is app, so the result is true.
     */
    private static boolean isInsideMacAppBundle(Path path) {
        if (!isMac() || path == null) {
            return false;
        }
        Path normalized = path.toAbsolutePath().normalize();
        for (int i = 0; i < normalized.getNameCount(); i++) {
            Path name = normalized.getName(i);
            if (!name.toString().endsWith(".app")) {
                continue;
            }
            return i + 2 < normalized.getNameCount()
                    && "Contents".equals(normalized.getName(i + 1).toString())
                    && "app".equals(normalized.getName(i + 2).toString());
        }
        return false;
    }

    private static String resolveBundleVersion(Path installDir) {
        String required = StringUtils.trimToEmpty(System.getProperty(REQUIRED_VERSION_PROP));
        if (StringUtils.isNotBlank(required)) {
            return required;
        }
        Path buildMetaFile = installDir.resolve("build_meta.json");
        try {
            // Any failure, such as a missing file, gives "" and the marker is not written.
            return extractVersionFromBuildMeta(Files.readString(buildMetaFile));
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Takes the last "cef-" occurrence and reads the digits and dots after it. For
     * "cef-1.2.3+gabc" that gives "1.2.3". "cef-12x" gives "12", which has no dot, so the result
     * is "".
     */
    private static String extractVersionFromBuildMeta(String buildMeta) {
        String normalized = StringUtils.defaultString(buildMeta);
        String marker = "cef-";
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
                continue;
            }
            break;
        }
        String version = normalized.substring(versionStart, versionEnd);
        return version.contains(".") ? version : "";
    }

    /**
     * Resolves the install directory first, because the native path defaults to it. The cache
     * directory is then created, which fails the attempt if it cannot be created.
     */
    private CefRuntimeConfig resolveRuntimeConfig() throws Exception {
        File installDir = resolveInstallDir();
        Path nativePath = resolveNativeBundlePath(installDir.toPath());
        Path cache = resolveCachePath();
        Files.createDirectories(cache);
        return new CefRuntimeConfig(installDir.toPath().toAbsolutePath().normalize(),
                nativePath,
                cache.toAbsolutePath().normalize());
    }

    /**
     * Compared by class name, so no org.cef class has to be loaded. Any other result must expose a
     * public getCefApp.
     */
    private static Object unwrapCefApp(Object buildResult) throws Exception {
        if ("org.cef.CefApp".equals(buildResult.getClass().getName())) {
            return buildResult;
        }
        try {
            Method getCefApp = buildResult.getClass().getMethod("getCefApp");
            getCefApp.setAccessible(true);
            return getCefApp.invoke(buildResult);
        } catch (NoSuchMethodException ex) {
            throw new IllegalStateException("Unsupported CefAppBuilder.build result: " + buildResult.getClass().getName(), ex);
        }
    }

    /**
     * Every failure, including a missing method, becomes null; the caller turns null into an
     * IllegalStateException.
     */
    private static Object getBuilderSettings(Class<?> builderClass, Object builder) {
        try {
            Method getSettings = builderClass.getMethod("getCefSettings");
            getSettings.setAccessible(true);
            return getSettings.invoke(builder);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Failure only logs a warning, and initialization continues without the bypass argument.
     */
    private static void configureLoopbackProxyBypass(Class<?> builderClass, Object builder) {
        // Send loopback requests directly instead of through a configured proxy.
        String bypassArg = "--proxy-bypass-list=" + LOOPBACK_PROXY_BYPASS_LIST;
        if (tryAddJcefArgs(builderClass, builder, bypassArg)) {
            log.info("[JCEF_RUNTIME][PROXY] configured loopback proxy bypass: {}", LOOPBACK_PROXY_BYPASS_LIST);
        } else {
            log.warn("[JCEF_RUNTIME][PROXY] unable to configure loopback proxy bypass; CefAppBuilder args API unavailable");
        }
    }

    /**
     * Tries three method shapes in order: addJcefArgs(String[]), addJcefArg(String), then
     * addJcefArgs(String). A missing method or an exception moves on to the next shape, and true
     * means one shape completed for every argument.
     */
    private static boolean tryAddJcefArgs(Class<?> builderClass, Object builder, String... args) {
        if (builderClass == null || builder == null || args == null || args.length == 0) {
            return false;
        }
        try {
            Method addJcefArgs = builderClass.getMethod("addJcefArgs", String[].class);
            addJcefArgs.setAccessible(true);
            // Cast to Object so the array is passed as the single varargs parameter instead of
            // being spread into separate reflective arguments.
            addJcefArgs.invoke(builder, (Object) args);
            return true;
        } catch (NoSuchMethodException ignored) {
            // try other signatures
        } catch (Throwable ex) {
            log.debug("[JCEF_RUNTIME][PROXY] addJcefArgs(String...) failed {}", ex.toString(), ex);
        }

        try {
            Method addJcefArg = builderClass.getMethod("addJcefArg", String.class);
            addJcefArg.setAccessible(true);
            for (String arg : args) {
                addJcefArg.invoke(builder, arg);
            }
            return true;
        } catch (NoSuchMethodException ignored) {
            // try other signatures
        } catch (Throwable ex) {
            log.debug("[JCEF_RUNTIME][PROXY] addJcefArg(String) failed {}", ex.toString(), ex);
        }

        try {
            Method addJcefArgs = builderClass.getMethod("addJcefArgs", String.class);
            addJcefArgs.setAccessible(true);
            for (String arg : args) {
                addJcefArgs.invoke(builder, arg);
            }
            return true;
        } catch (NoSuchMethodException ignored) {
            return false;
        } catch (Throwable ex) {
            log.debug("[JCEF_RUNTIME][PROXY] addJcefArgs(String) failed {}", ex.toString(), ex);
            return false;
        }
    }

    /**
     * Any failure is logged at debug level and leaves the builder's default install directory in
     * place.
     */
    private static void trySetInstallDir(Class<?> builderClass, Object builder, File installDir) {
        try {
            Method setInstallDir = builderClass.getMethod("setInstallDir", File.class);
            setInstallDir.setAccessible(true);
            setInstallDir.invoke(builder, installDir);
            log.debug("[JCEF_RUNTIME][INIT] setInstallDir={}", installDir.getAbsolutePath());
        } catch (Throwable ex) {
            log.debug("[JCEF_RUNTIME][INIT] setInstallDir unavailable; fallback to default");
        }
    }


    /**
     * 设置 jcef 的安装模式
     * @param builderClass jcef 的 builder class
     * @param builder jcef 的 builder
     * @param installDir jcef 包的安装目录
     */
    private static void configureInstallMode(Class<?> builderClass, Object builder, File installDir) throws Exception {
        // Read first, so the development-runtime reason is logged even when the installation turns
        // out to be ready.
        boolean autoInstallEnabled = isAutoInstallEnabled();
        // Ready with a matching version means installation is skipped; not ready with auto-install
        // on lets jcefmaven download or update; otherwise initialization stops with the exception
        // below.
        if (isExistingInstallationReadyAndVersionMatched(installDir, "runtime_manager")) {
            // 只有版本匹配后，jcef 包完好无损，关闭从网络下载
            trySkipInstallation(builderClass, builder, installDir);
            log.info("[JCEF_RUNTIME][INSTALL_GUARD] local bundle ready/version matched, skip download dir={}",
                    installDir.getAbsolutePath());
            return;
        }

        if (autoInstallEnabled) {
            // 本地包缺失或版本不匹配，但允许自动安装，放行由 jcefmaven 下载/更新
            log.warn("[JCEF_RUNTIME][INSTALL_GUARD] local bundle missing/version mismatch, autoInstall=true, allow download/update dir={}",
                    installDir.getAbsolutePath());
            return;
        }

        // 本地包缺失或版本不匹配且不允许自动安装，阻断流程，避免初始化时从网络下载 jcef 包
        throw new IllegalStateException("JCEF runtime bundle is missing or version mismatch and "
                + AUTO_INSTALL_ENABLED_PROP + " is disabled: " + installDir.getAbsolutePath());
    }

    /**
     * Delegates to jcefmaven's own installation checker. A missing class, a failed invocation or
     * any other error counts as not ready.
     */
    private static boolean isExistingInstallationReady(File installDir) {
        try {
            Class<?> checkerClass = Class.forName("me.friwi.jcefmaven.impl.step.check.CefInstallationChecker");
            Method checkInstallation = checkerClass.getMethod("checkInstallation", File.class);
            checkInstallation.setAccessible(true);
            Object result = checkInstallation.invoke(null, installDir);
            // Only a Boolean TRUE result counts as ready; null or a result of another type is
            // false.
            boolean ready = Boolean.TRUE.equals(result);
            log.info("[JCEF_RUNTIME][INSTALL_GUARD] action=check_existing dir={} ready={}",
                    installDir.getAbsolutePath(),
                    ready);
            return ready;
        } catch (Throwable ex) {
            log.warn("[JCEF_RUNTIME][INSTALL_GUARD] action=check_existing_failed dir={}",
                    installDir.getAbsolutePath(),
                    ex);
            return false;
        }
    }

    /**
     * A null value leaves the field untouched. This matters for log_severity, whose enum lookup
     * returns null when the enum or its constant is unavailable.
     */
    private static void setSettings(Object settings, String fieldName, Object value) {
        if (settings == null || StringUtils.isBlank(fieldName) || value == null) {
            return;
        }
        try {
            // getField finds only public fields, including inherited ones, on the settings
            // object's runtime class.
            Field field = settings.getClass().getField(fieldName);
            field.setAccessible(true);
            field.set(settings, value);
            log.debug("[JCEF_RUNTIME][INIT] settings.{}={}", fieldName, value);
        } catch (Throwable ex) {
            log.warn("[JCEF_RUNTIME][INIT] unable to set settings.{} value={} reason={}",
                    fieldName, value, ex.getClass().getSimpleName());
        }
    }

    /**
     * Resolves the constant by name through Enum.valueOf. A missing enum class or an unknown name
     * gives null instead of throwing.
     */
    private static Object safeCefLogSeverityValue(String enumName) {
        try {
            Class<?> clazz = Class.forName("org.cef.CefSettings$LogSeverity");
            @SuppressWarnings({"rawtypes", "unchecked"})
            Class<? extends Enum> enumType = (Class<? extends Enum>) clazz;
            return Enum.valueOf(enumType, enumName);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * When debug mode is off, only the severity is set to INFO. When it is on, the remote port, a
     * log file and VERBOSE severity are set together.
     */
    private static void configureDebugMode(Object settings, CefRuntimeConfig runtimeConfig) {
        boolean debugMode = resolveBooleanProperty(DEBUG_MODE_PROP, false);
        if (!debugMode) {
            setSettings(settings, "log_severity", safeCefLogSeverityValue("LOGSEVERITY_INFO"));
            log.debug("[JCEF_RUNTIME][DEBUG] mode=OFF");
            return;
        }
        int remotePort = resolveIntProperty(DEBUG_REMOTE_PORT_PROP, DEFAULT_DEBUG_REMOTE_PORT);
        String logFile = resolveDebugLogFile(runtimeConfig);
        setSettings(settings, "remote_debugging_port", remotePort);
        setSettings(settings, "log_file", logFile);
        setSettings(settings, "log_severity", safeCefLogSeverityValue("LOGSEVERITY_VERBOSE"));
        log.debug("[JCEF_RUNTIME][DEBUG] mode=ON remotePort={} logFile={}", remotePort, logFile);
    }

    /**
     * The value is trimmed before parsing, so " 9333 " gives 9333, while "abc" logs a warning and
     * gives the default.
     */
    private static int resolveIntProperty(String key, int defaultValue) {
        String raw = StringUtils.trimToEmpty(System.getProperty(key));
        if (StringUtils.isBlank(raw)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(raw);
        } catch (NumberFormatException ex) {
            log.warn("[JCEF_RUNTIME][INIT] invalid int property {}={} fallback={}", key, raw, defaultValue);
            return defaultValue;
        }
    }

    /**
     * A configured path is made absolute against the working directory. Otherwise the log goes to
     * jcef-debug.log inside the cache directory.
     */
    private static String resolveDebugLogFile(CefRuntimeConfig runtimeConfig) {
        String configured = StringUtils.trimToEmpty(System.getProperty(DEBUG_LOG_FILE_PROP));
        if (StringUtils.isNotBlank(configured)) {
            return Paths.get(configured).toAbsolutePath().normalize().toString();
        }
        Path logPath = runtimeConfig.cachePath().resolve("jcef-debug.log");
        return logPath.toAbsolutePath().normalize().toString();
    }

    /**
     * Accepts 1/true/yes/on and 0/false/no/off in any case. Any other text, such as "enabled",
     * falls back to the default without a warning.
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

    private static boolean isWindows() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return os.contains("win");
    }

    private static boolean isAutoInstallEnabled() {
        // When the property is unset, the default is true on Windows and false elsewhere.
        boolean enabled = resolveBooleanProperty(AUTO_INSTALL_ENABLED_PROP, isWindows());
        if (enabled) {
            return true;
        }
        // Reached on non-Windows systems when auto-install is off. Running from a target/classes
        // directory with the dev property unset or true still allows downloads; for example, a
        // macOS run from project/target/classes with neither property set returns true.
        if (!isWindows() && isDevelopmentRuntime()
                && resolveBooleanProperty(DEV_AUTO_INSTALL_ENABLED_PROP, true)) {
            log.info("[JCEF_RUNTIME][INSTALL_GUARD] autoInstall=true reason=development_runtime overrideProp={}",
                    DEV_AUTO_INSTALL_ENABLED_PROP);
            return true;
        }
        return false;
    }

    /**
     * Counts as a development run when the code location is a target/classes or
     * target/test-classes directory.
     */
    private static boolean isDevelopmentRuntime() {
        return resolveBuildProjectRoot(resolveApplicationAppDir()) != null;
    }

    private static String buildCivetUserAgent() {
        // The base user-agent comes from a system property when that is non-blank, otherwise from
        // the built-in default string.
        String baseUa = StringUtils.defaultIfBlank(
                System.getProperty("believe.jcef.base.useragent"),
                "Mozilla/5.0 (Macintosh; PPC Mac OS X) AppleWebKit/620.1 (KHTML, like Gecko) JavaFX/21 Version/18.4 Safari/620.1"
        );
        String appVer = UserAgentUtils.getDesktopAppVersion();
        String mode = "Light";
        String lang = "en";
        // If the session manager is unavailable or throws, the defaults Light and en are kept.
        try {
            mode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode()) ? "Dark" : "Light";
        } catch (Exception ignored) {}
        try {
            lang = StringUtils.defaultIfBlank(BelieveManager.getSessionManager().getCurApiLanguage(), "en");
        } catch (Exception ignored) {}
        // For example, app version 2.3.0, dark theme and language cn give " iCivet Desktop iOS ver
        // 2.3.0 JS ver1.0 Theme/Dark Language/cn".
        String suffix = " iCivet Desktop iOS ver " + appVer
                + " JS ver" + WEB_JS_SDK_COMPAT_VERSION
                + " Theme/" + mode
                + " Language/" + lang;
        // If a configured base already ends with the same suffix, it is not appended a second
        // time.
        if (baseUa.contains(suffix)) {
            return baseUa;
        }
        return baseUa + suffix;
    }

    // 根据当前 API 语言生成 Accept-Language 列表，默认 en-US
    private static String buildAcceptLanguageList() {
        String lang = "en";
        try {
            lang = StringUtils.defaultIfBlank(BelieveManager.getSessionManager().getCurApiLanguage(), "en");
        } catch (Exception ignored) {}
        String normalized = StringUtils.defaultString(lang).trim().toLowerCase(Locale.ROOT);
        // Accepts short codes plus underscore and hyphen locale forms. Any other language, for
        // example "ja", falls through to the English list.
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

    private static String normalizeAppVersionForUa(String rawVersion) {
        String raw = StringUtils.trimToEmpty(rawVersion);
        if (StringUtils.isBlank(raw)) {
            return "0.0.0";
        }
        String numeric = raw.replaceAll("[^0-9.]", "");
        numeric = numeric.replaceAll("\\.{2,}", ".");
        numeric = StringUtils.strip(numeric, ".");
        if (StringUtils.isBlank(numeric)) {
            return "0.0.0";
        }
        return numeric;
    }

    /**
     * The install directory comes from believe.jcef.install.dir or defaults to the relative name
     * "jcef-bundle". An absolute setting is checked only for a platform subfolder; a relative one
     * goes through the wider search in resolveRelativeInstallDir.
     */
    private static File resolveInstallDir() {
        String raw = StringUtils.trimToEmpty(System.getProperty("believe.jcef.install.dir"));
        Path baseDir = resolveApplicationAppDir();
        Path configuredPath = StringUtils.isBlank(raw) ? Paths.get("jcef-bundle") : Paths.get(raw);
        Path path;
        if (configuredPath.isAbsolute()) {
            Path platformPath = resolvePlatformInstallDir(configuredPath);
            path = platformPath != null ? platformPath : configuredPath;
        } else {
            path = resolveRelativeInstallDir(configuredPath, baseDir);
        }
        return path.toAbsolutePath().normalize().toFile();
    }

    /**
     * Searches in order: the working directory, the project root when running from target/classes
     * (first the configured name, then jcef-bundle), then the code-location directory, and finally
     * the working-directory path. The first usable layout wins.
     */
    private static Path resolveRelativeInstallDir(Path configuredPath, Path appDir) {
        // A relative path is resolved against the process working directory at this point.
        Path cwdPath = configuredPath.toAbsolutePath().normalize();
        Path platformCwdPath = resolvePlatformInstallDir(cwdPath);
        if (isUsableJcefInstallLayout(platformCwdPath)) {
            return platformCwdPath;
        }

        Path buildRoot = resolveBuildProjectRoot(appDir);
        if (buildRoot != null) {
            Path buildRootPath = buildRoot.resolve(configuredPath).normalize();
            Path platformBuildRootPath = resolvePlatformInstallDir(buildRootPath);
            if (isUsableJcefInstallLayout(platformBuildRootPath)) {
                return platformBuildRootPath;
            }
            // Even without a usable layout, a path that looks like a parent of platform folders
            // returns its platform target, so an install lands in that subfolder.
            if (shouldUsePlatformSpecificInstallTarget(buildRootPath)) {
                return platformBuildRootPath;
            }

            Path devBundlePath = resolvePlatformInstallDir(buildRoot.resolve("jcef-bundle").normalize());
            if (isUsableJcefInstallLayout(devBundlePath)) {
                return devBundlePath;
            }
            if (shouldUsePlatformSpecificInstallTarget(buildRoot.resolve("jcef-bundle").normalize())) {
                return devBundlePath;
            }
        }

        if (appDir != null) {
            Path appDirPath = appDir.resolve(configuredPath).normalize();
            Path platformAppDirPath = resolvePlatformInstallDir(appDirPath);
            if (isUsableJcefInstallLayout(platformAppDirPath)) {
                return platformAppDirPath;
            }
            if (shouldUsePlatformSpecificInstallTarget(appDirPath)) {
                return platformAppDirPath;
            }
            // Here the plain directory is returned, not a platform subfolder.
            return appDirPath;
        }

        // resolvePlatformInstallDir returns null only for null input, so with a non-null cwdPath
        // this returns its platform-resolved form.
        return platformCwdPath != null ? platformCwdPath : cwdPath;
    }

    /**
     * For example, on macOS arm64 with /opt/jcef-bundle: a usable macos-arm64, macos-aarch64 or
     * macos subfolder is returned first; otherwise the root if it is usable; otherwise
     * /opt/jcef-bundle/macos-arm64 as the install target even when that folder does not exist.
     */
    private static Path resolvePlatformInstallDir(Path installDir) {
        if (installDir == null) {
            return null;
        }
        Path absoluteInstallDir = installDir.toAbsolutePath().normalize();
        for (String platformDirName : resolveNativePlatformDirNames()) {
            Path platformDir = absoluteInstallDir.resolve(platformDirName).normalize();
            if (isUsableJcefInstallLayout(platformDir)) {
                return platformDir;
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
     * True when the directory is named jcef-bundle or jcef, holds a build_meta.json for another
     * architecture, or already contains any platform folder name.
     */
    private static boolean shouldUsePlatformSpecificInstallTarget(Path installDir) {
        if (installDir == null || installDir.getFileName() == null) {
            return false;
        }
        String dirName = installDir.getFileName().toString().toLowerCase(Locale.ROOT);
        if ("jcef-bundle".equals(dirName) || "jcef".equals(dirName)) {
            return true;
        }
        if (Files.isRegularFile(installDir.resolve("build_meta.json"))
                && !isJcefBundlePlatformCompatible(installDir)) {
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
     * Needs an existing directory whose build metadata does not conflict with this architecture.
     * The required native files are OS-specific: three items on macOS, either DLL on Windows, and
     * libjcef.so on every other system.
     */
    private static boolean isUsableJcefInstallLayout(Path installDir) {
        if (installDir == null || !Files.isDirectory(installDir)) {
            return false;
        }
        if (!isJcefBundlePlatformCompatible(installDir)) {
            return false;
        }
        if (isMac()) {
            return Files.isRegularFile(installDir.resolve("libjcef.dylib"))
                    && Files.isDirectory(installDir.resolve("jcef Helper.app"))
                    && Files.isDirectory(installDir.resolve("Chromium Embedded Framework.framework"));
        }
        if (isWindows()) {
            return Files.isRegularFile(installDir.resolve("libcef.dll"))
                    || Files.isRegularFile(installDir.resolve("jcef.dll"));
        }
        return Files.isRegularFile(installDir.resolve("libjcef.so"));
    }

    /**
     * The first candidate is the preferred folder and is used as the target for new installs.
     */
    private static String resolveNativePlatformDirName() {
        return resolveNativePlatformDirNames().get(0);
    }

    /**
     * Candidate folder names in order of preference. Systems that are neither Windows nor macOS
     * use the Linux names, and any architecture other than arm64 uses the x86_64 list.
     */
    private static java.util.List<String> resolveNativePlatformDirNames() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String arch = normalizeRuntimeArch(System.getProperty("os.arch"));
        if (os.contains("win")) {
            return "arm64".equals(arch)
                    ? java.util.List.of("windows", "windows-arm64")
                    : java.util.List.of("windows", "windows-amd64", "windows-x86_64");
        }
        if (os.contains("mac")) {
            return "arm64".equals(arch)
                    ? java.util.List.of("macos-arm64", "macos-aarch64", "macos")
                    : java.util.List.of("macos-amd64", "macos-x86_64", "macos");
        }
        return "arm64".equals(arch)
                ? java.util.List.of("linux-arm64", "linux-aarch64", "linux")
                : java.util.List.of("linux-amd64", "linux-x86_64", "linux");
    }

    /**
     * Permissive: a missing file, an unreadable file or an absent platform field all count as
     * compatible. Only a platform naming a different architecture rejects the directory.
     */
    private static boolean isJcefBundlePlatformCompatible(Path installDir) {
        Path buildMetaFile = installDir.resolve("build_meta.json");
        if (!Files.isRegularFile(buildMetaFile)) {
            return true;
        }
        try {
            String buildMeta = Files.readString(buildMetaFile).toLowerCase(Locale.ROOT);
            String platform = extractBuildMetaPlatform(buildMeta);
            if (StringUtils.isBlank(platform)) {
                return true;
            }
            String expectedArch = normalizeRuntimeArch(System.getProperty("os.arch"));
            boolean compatible = isPlatformCompatibleWithArch(platform, expectedArch);
            if (!compatible) {
                log.warn("[JCEF_RUNTIME][INSTALL_GUARD] ready=false reason=platform_arch_mismatch dir={} platform={} osArch={}",
                        installDir.toAbsolutePath().normalize(),
                        platform,
                        System.getProperty("os.arch"));
            }
            return compatible;
        } catch (Exception ex) {
            log.warn("[JCEF_RUNTIME][INSTALL_GUARD] unable to read build_meta for architecture check dir={}",
                    installDir.toAbsolutePath().normalize(),
                    ex);
            return true;
        }
    }

    /**
     * Finds the first "platform" key and returns the first quoted string after the following
     * colon; for {"platform": "linux-arm64"} that is "linux-arm64". The caller has already
     * lower-cased the text.
     */
    private static String extractBuildMetaPlatform(String buildMeta) {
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

    /**
     * The arm markers are checked first. For example, platform "linux-amd64" on an arm64 runtime
     * gives false, while a platform with no architecture marker is accepted.
     */
    private static boolean isPlatformCompatibleWithArch(String platform, String expectedArch) {
        String normalized = StringUtils.defaultString(platform).toLowerCase(Locale.ROOT);
        if (normalized.contains("arm64") || normalized.contains("aarch64")) {
            return "arm64".equals(expectedArch);
        }
        if (normalized.contains("amd64") || normalized.contains("x86_64") || normalized.contains("x64")) {
            return "x86_64".equals(expectedArch);
        }
        return true;
    }

    /**
     * Maps aliases to arm64 or x86_64 and passes any other value through lower-cased. For example,
     * "x86" stays "x86" and then matches only platforms without an architecture marker.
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

    /**
     * For /home/u/proj/target/classes this returns /home/u/proj. A jar location such as
     * /opt/app/lib is not named classes, so it returns null.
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
        if (targetDir == null || targetDir.getFileName() == null
                || !"target".equals(targetDir.getFileName().toString())) {
            return null;
        }
        return targetDir.getParent();
    }

    /**
     * Uses the directory itself when the code runs from a classes directory, and the jar's parent
     * directory otherwise. Any failure along the chain logs at debug level and gives null.
     */
    private static Path resolveApplicationAppDir() {
        try {
            URI codeSourceUri = JcefRuntimeManager.class.getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI();
            Path codePath = Paths.get(codeSourceUri);
            Path appDir = Files.isDirectory(codePath) ? codePath : codePath.getParent();
            return appDir == null ? null : appDir.toAbsolutePath().normalize();
        } catch (Exception ex) {
            log.debug("[JCEF_RUNTIME][INIT] unable to resolve application app dir", ex);
            return null;
        }
    }

    /**
     * An explicit native directory is made absolute against the working directory; otherwise the
     * install directory is used.
     */
    private static Path resolveNativeBundlePath(Path installDir) {
        String configured = StringUtils.trimToEmpty(System.getProperty("believe.jcef.native.dir"));
        if (StringUtils.isNotBlank(configured)) {
            return Paths.get(configured).toAbsolutePath().normalize();
        }
        return installDir.toAbsolutePath().normalize();
    }

    /**
     * With an explicit cache directory no cleanup runs. Otherwise pending cache cleanup runs
     * first, and then the jcef-cache folder under the local app-data user home is used.
     */
    private static Path resolveCachePath() {
        String configured = StringUtils.trimToEmpty(System.getProperty("believe.jcef.cache.dir"));
        if (StringUtils.isNotBlank(configured)) {
            return Paths.get(configured).toAbsolutePath().normalize();
        }
        // Runs during initialization while initLock is held and before resolveRuntimeConfig
        // creates the cache directory.
        SettingsStorageCleaner.clearPendingJcefCacheBeforeUse("runtime_resolve_cache_path");
        return BelieveConfig.getBelieveLocalAppDataUserHome()
                .resolve("jcef-cache")
                .toAbsolutePath()
                .normalize();
    }

    /**
     * Test hook; passing null restores the default jcefmaven bootstrapper.
     */
    void setBootstrapperForTest(CefBootstrapper testBootstrapper) {
        synchronized (initLock) {
            this.bootstrapper = testBootstrapper == null ? this::buildViaJcefMaven : testBootstrapper;
        }
    }

    /**
     * Unlike shutdownForStandalone, this does not dispose the current app and also restores the
     * default bootstrapper.
     */
    void resetForTest() {
        synchronized (initLock) {
            state = JcefInitState.NOT_INITIALIZED;
            cefApp = null;
            initError = null;
            firstInitialization = true;
            initThread = "";
            runtimeConfig = null;
            initAttemptCount.set(0);
            bootstrapper = this::buildViaJcefMaven;
        }
    }

    /**
     * 检查已有安装是否可用且版本匹配。
     * <p>1. jcefmaven 原生安装检查。
     * <p>2. 未配置要求版本时直接视为就绪。
     * <p>3. 读取 believe-jcef.version 比对版本，读取失败时回退到 build_meta.json 比对。
     */
    public static boolean isExistingInstallationReadyAndVersionMatched(File installDir, String context) {
        String safeContext = StringUtils.defaultIfBlank(context, "unknown");
        if (installDir == null) {
            log.warn("[JCEF_RUNTIME][INSTALL_GUARD] context={} ready=false reason=install_dir_null", safeContext);
            return false;
        }
        if (!isExistingInstallationReady(installDir)) {
            log.warn("[JCEF_RUNTIME][INSTALL_GUARD] context={} ready=false reason=jcefmaven_check_failed dir={}",
                    safeContext,
                    installDir.getAbsolutePath());
            return false;
        }

        // With no required version set, any installation that passes the jcefmaven check counts as
        // ready.
        String required = StringUtils.trimToEmpty(System.getProperty(REQUIRED_VERSION_PROP));
        if (StringUtils.isBlank(required)) {
            log.info("[JCEF_RUNTIME][INSTALL_GUARD] context={} ready=true reason=required_version_empty dir={}",
                    safeContext,
                    installDir.getAbsolutePath());
            return true;
        }

        Path versionFile = installDir.toPath().resolve(BUNDLE_VERSION_FILE);
        try {
            // A missing or unreadable marker throws here and sends the check to the
            // build_meta.json fallback.
            String actual = Files.readString(versionFile).trim();
            // Exact comparison after trimming, so a file containing "119.4.7" plus a line break
            // matches a required "119.4.7".
            boolean matched = required.equals(actual);
            log.info("[JCEF_RUNTIME][INSTALL_GUARD] context={} action=version_check dir={} required={} actual={} matched={}",
                    safeContext,
                    installDir.getAbsolutePath(),
                    required,
                    actual,
                    matched);
            if (!matched) {
                log.warn("[JCEF_RUNTIME][INSTALL_GUARD] context={} ready=false reason=version_mismatch dir={} required={} actual={}",
                        safeContext,
                        installDir.getAbsolutePath(),
                        required,
                        actual);
            }
            return matched;
        } catch (Exception ex) {
            if (isBuildMetaVersionMatched(installDir, safeContext, required)) {
                return true;
            }
            log.warn("[JCEF_RUNTIME][INSTALL_GUARD] context={} ready=false reason=version_file_missing_or_unreadable dir={} required={} file={}",
                    safeContext,
                    installDir.getAbsolutePath(),
                    required,
                    versionFile,
                    ex);
            return false;
        }
    }

    private static boolean isBuildMetaVersionMatched(File installDir, String context, String required) {
        Path buildMetaFile = installDir.toPath().resolve("build_meta.json");
        try {
            String buildMeta = Files.readString(buildMetaFile);
            // && binds tighter than ||, so this matches when "cef-<required>" appears, or when a
            // jcef_version key and the required text both appear anywhere. contains also matches
            // prefixes: a required "1.2" matches "cef-1.2.3".
            boolean matched = buildMeta.contains("cef-" + required)
                    || buildMeta.contains("\"jcef_version\"") && buildMeta.contains(required);
            log.info("[JCEF_RUNTIME][INSTALL_GUARD] context={} action=build_meta_version_check dir={} required={} matched={} file={}",
                    context,
                    installDir.getAbsolutePath(),
                    required,
                    matched,
                    buildMetaFile);
            if (!matched) {
                log.warn("[JCEF_RUNTIME][INSTALL_GUARD] context={} ready=false reason=build_meta_version_mismatch dir={} required={} file={}",
                        context,
                        installDir.getAbsolutePath(),
                        required,
                        buildMetaFile);
            }
            return matched;
        } catch (Exception metaEx) {
            log.warn("[JCEF_RUNTIME][INSTALL_GUARD] context={} ready=false reason=build_meta_missing_or_unreadable dir={} required={} file={}",
                    context,
                    installDir.getAbsolutePath(),
                    required,
                    buildMetaFile,
                    metaEx);
            return false;
        }
    }

    /**
     * Only NoSuchMethodException is translated. An exception raised by the setter itself
     * propagates through the throws clause and also ends initialization.
     */
    private static void trySkipInstallation(Class<?> builderClass, Object builder, File installDir) throws Exception {
        try {
            Method setSkipInstallation = builderClass.getMethod("setSkipInstallation", boolean.class);
            setSkipInstallation.setAccessible(true);
            setSkipInstallation.invoke(builder, true);
        } catch (NoSuchMethodException ex) {
            throw new IllegalStateException("jcefmaven does not support setSkipInstallation; refusing to mutate "
                    + installDir.getAbsolutePath(), ex);
        }
    }
}
