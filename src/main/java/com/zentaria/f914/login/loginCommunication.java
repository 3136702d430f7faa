/*
 * Drives the desktop client's XMPP session lifecycle: first login, reconnect-driven re-login,
 * post-login startup work, device binding and logout back to the login window. login opens a Smack
 * TCP connection by trying candidate ports in turn, authenticates, and publishes the connection
 * and identity into the shared SessionManager. reLogin chains safeShutdownConnection, login,
 * prepareLocalData, afterlogin and a listener rebind, and it stops between steps once its guard
 * turns false. Every guard compares a captured loginGeneration value with the current one and
 * checks logoutInProgress, so a logout, which bumps the counter, makes any login still in flight
 * abandon its work. Logout clears the session, caches and the UI, then reopens the login stage
 * after a delay.
 */
package com.zentaria.f914.login;

import com.zentaria.f914.IQ.DeviceBindIQ;
import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatRevGroup;
import com.zentaria.f914.chat.MucRejoinService;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.dao.HomeOaCacheDAO;
import com.zentaria.f914.location.StartupLocationUploadService;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.MainXMPPListener;
import com.zentaria.f914.manager.OutgoingMessageRetryService;
import com.zentaria.f914.manager.PresenceManager;
import com.zentaria.f914.manager.ReconnectService;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.network.DynamicPortManager;
import com.zentaria.f914.util.AppFunctionSyncUtil;
import com.zentaria.f914.util.AuthAuditLogger;
import com.zentaria.f914.util.CredentialManager;
import com.zentaria.f914.util.DesktopOperatingSystemVersion;
import com.zentaria.f914.util.LanguageUtil;
import com.zentaria.f914.util.LoadingDialog;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.MediaAuditRetryService;
import com.zentaria.f914.util.OfflineSyncCancellation;
import com.zentaria.f914.util.SQLiteHelper;
import com.zentaria.f914.util.SafeValidateAccountPoller;
import com.zentaria.f914.util.SettingsStorageCleaner;
import com.zentaria.f914.util.SystemThemeDetector;
import com.zentaria.f914.util.TrayManager;
import com.zentaria.f914.version.BuildVersion;

import java.time.LocalDate;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jxmpp.jid.parts.Resourcepart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.ComputerSystem;

public class loginCommunication {

    /**
     * Class-wide lock for lazy singleton creation in getInstance; it is separate from the
     * per-SessionManager monitors used when swapping connections.
     */
    private static final Logger logger = LoggerFactory.getLogger(loginCommunication.class);
    private static final Object LOCK = new Object();
    /**
     * Config key holding the uppercased account that last used the embedded browser cache,
     * compared on the next successful login to detect an account switch.
     */
    private static final String JCEF_CACHE_ACCOUNT_KEY = "jcefCacheAccount";
    /**
     * Set by logout through compareAndSet so that a second logout returns at once; cleared only by
     * the delayed reopen thread or by executeLogoutLifecycle on failure. Every login guard reads
     * it.
     */
    private final AtomicBoolean logoutInProgress = new AtomicBoolean(false);
    /**
     * Monotonic counter bumped once per logout. Guards capture its value at creation and stay
     * valid only while it is unchanged, e.g. a guard captured at 3 fails once logout moves it to
     * 4.
     */
    private final AtomicLong loginGeneration = new AtomicLong();
    private static loginCommunication singleton;

    /**
     * Pointer position within the scene at mouse press on the undecorated login stage; drag
     * handlers subtract it from the screen position to move the window.
     */
    private double xOffset = 0;
    private double yOffset = 0;
    /**
     * Config key storing the ISO yyyy-MM-dd day of the last device bind that returned without an
     * exception; logout removes it.
     */
    private static final String LAST_BIND_DATE_KEY = "lastDeviceBindDate";

    /**
     * Logs the start of a lock wait and returns the start timestamp that endLockWait uses to
     * report the elapsed milliseconds.
     */
    private static long beginLockWait(String lockName) {
        long start = System.currentTimeMillis();
        logger.info("[LOCK_TRACE] wait-start lock={} thread={}", lockName, Thread.currentThread().getName());
        return start;
    }

    private static void endLockWait(String lockName, long start) {
        logger.info("[LOCK_TRACE] wait-acquired lock={} thread={} waited={}ms",
                lockName, Thread.currentThread().getName(), System.currentTimeMillis() - start);
    }


    /**
     * Lazily creates the single instance while holding LOCK, logging how long the caller waited to
     * acquire it.
     */
    public static loginCommunication getInstance() {
       long waitStart = beginLockWait("loginCommunication.LOCK");
        synchronized (LOCK) {
     endLockWait("loginCommunication.LOCK", waitStart);
            if (null == singleton)
                singleton = new loginCommunication();
        }
       return singleton;
    }

    // 處理重連的方法
    public boolean reLogin(LoadingDialog lightDialog, MainWindowsController controller) {
        // The guard below snapshots the generation and the session object at entry; it is
        // re-evaluated after every slow step so that a logout, a session replacement or thread
        // interruption part-way through stops the remaining steps and returns false.
        try {
            SessionManager sessionManager = BelieveManager.getSessionManager();
            long generation = loginGeneration.get();
            java.util.function.BooleanSupplier current = () -> !logoutInProgress.get()
                    && generation == loginGeneration.get()
                    && sessionManager == BelieveManager.getSessionManager()
                    && !Thread.currentThread().isInterrupted();
            if (!current.getAsBoolean()) {
                return false;
            }
            // Credentials come from the session kept by the previous login; logout nulls them,
            // which is why a re-login after logout ends here.
            String username = sessionManager == null ? null : sessionManager.getUsername();
            String passAuth = sessionManager == null ? null : sessionManager.getPassCode();

            if (StringUtils.isAnyBlank(username, passAuth)) {
                logger.warn("[LOGIN] reLogin skipped because session credentials are missing usernameBlank={} passBlank={}",
                        StringUtils.isBlank(username), StringUtils.isBlank(passAuth));
                return false;
            }
            // The old connection is detached from the session and torn down before a new one is
            // built, so no listener or reader sees two live connections.
            safeShutdownConnection();

            // Any result other than 1 stops the chain, covering both 0 (guard failure or auth
            // error) and -1 (no port connected).
            int loginResult = login(lightDialog, username, passAuth, current);
            if (loginResult != 1) {
                logger.warn("[LOGIN] reLogin aborted because login step failed result={}", loginResult);
                return false;
            }
            if (!current.getAsBoolean()) {
                return false;
            }

            // prepareLocalData throws a RuntimeException on failure; the surrounding catch turns
            // that into a false return.
            prepareLocalData(lightDialog, username);
            if (!current.getAsBoolean()) {
                return false;
            }
            afterlogin(true);
            if (!current.getAsBoolean()) {
                return false;
            }
            // Throws IllegalStateException when no controller can be resolved, which the catch
            // below also maps to false.
            MainXMPPListener mainXMPPListener = rebindMainXmppListener(controller);
            mainXMPPListener.sendPing();

            // History catch-up starts only when neither offline sync is running; the getOffline
            // flag is set before the load so the loader sees a reconnect-driven fetch.
            if (!BelieveManager.getSessionManager().isOfflineHistorySyncRunning()
                    && !BelieveManager.getSessionManager().isOfflinePatchSyncRunning()) {
                BelieveManager.getSessionManager().setGetOffline(true);
                ChatBelieve.loadHistoryMsg_reconnect(lightDialog, resolveMainWindowsController(controller));
            } else {
                logger.info("[OFFLINE_API] skip reconnect history sync because offline sync is already running");
            }
            return true;
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
            return false;
        }
    }

    /**
     * Clears the embedded browser cache only when a different account logs in. For example, with a
     * stored marker of "ALICE" and a login as " bob ", the normalized "BOB" differs, so the cache
     * is wiped and "BOB" is stored. With no stored marker, the current session user serves as the
     * previous account; if both are blank, nothing is cleared and only the marker is written.
     */
    private void clearJcefCacheAfterSuccessfulLoginIfNeeded(String currentUsername, String loginUsername) {
        String normalizedLoginUser = normalizeAccountMarker(loginUsername);
        if (StringUtils.isBlank(normalizedLoginUser)) {
            return;
        }
        String storedUser = normalizeAccountMarker(BelieveConfig.get(JCEF_CACHE_ACCOUNT_KEY, String.class));
        String sessionUser = normalizeAccountMarker(currentUsername);
        String previousUser = StringUtils.defaultIfBlank(storedUser, sessionUser);
        if (StringUtils.isNotBlank(previousUser)
                && !StringUtils.equalsIgnoreCase(previousUser, normalizedLoginUser)) {
            SettingsStorageCleaner.CleanupResult jcefCleanup = SettingsStorageCleaner.clearJcefCache();
            if (!jcefCleanup.success()) {
                logger.warn("[LOGIN] clear JCEF cache after account switch partially failed oldUser={} newUser={} failedPaths={} deleted={}",
                        previousUser,
                        normalizedLoginUser,
                        jcefCleanup.failedPaths().size(),
                        SettingsStorageCleaner.formatBytes(jcefCleanup.deletedBytes()));
            } else {
                logger.info("[LOGIN] clear JCEF cache after account switch done oldUser={} newUser={} deleted={}",
                        previousUser,
                        normalizedLoginUser,
                        SettingsStorageCleaner.formatBytes(jcefCleanup.deletedBytes()));
            }
        }
        BelieveConfig.put(JCEF_CACHE_ACCOUNT_KEY, normalizedLoginUser);
    }

    /**
     * Trims, maps null to empty and uppercases with the root locale, so " alice " and "ALICE"
     * compare equal regardless of the machine's locale.
     */
    private static String normalizeAccountMarker(String username) {
        return StringUtils.upperCase(StringUtils.trimToEmpty(username), Locale.ROOT);
    }

    /**
     * The listener singleton is reset before the controller receives the current connection, and
     * the listener that setConnection returns is the one reLogin pings. Identity hash codes in the
     * logs show which controller and connection objects were paired.
     */
    private MainXMPPListener rebindMainXmppListener(MainWindowsController controller) {
        MainWindowsController effectiveController = resolveMainWindowsController(controller);
        if (effectiveController == null) {
            throw new IllegalStateException("MainWindowsController unavailable during reLogin");
        }

        logger.info("[XMPP_LISTENER] rebind start controller={} connection={}",
                System.identityHashCode(effectiveController),
                BelieveManager.getConnection() == null ? null : System.identityHashCode(BelieveManager.getConnection()));
        MainXMPPListener.resetInstance();

        MainXMPPListener mainXMPPListener = effectiveController.setConnection(BelieveManager.getConnection());

        logger.info("[XMPP_LISTENER] rebind done controller={} connection={}",
                System.identityHashCode(effectiveController),
                BelieveManager.getConnection() == null ? null : System.identityHashCode(BelieveManager.getConnection()));
        return mainXMPPListener;
    }

    /**
     * An explicit controller wins; otherwise the one registered on the current session is used,
     * which may itself be null.
     */
    private MainWindowsController resolveMainWindowsController(MainWindowsController controller) {
        if (controller != null) {
            return controller;
        }
        return BelieveManager.getSessionManager().getMainWindowsController();
    }

    /**
     * Builds a dialog only when none is given; a style mode of exactly "light" selects the light
     * theme, and anything else, including null, selects dark. It starts at 0.33, matching the
     * first progress step of the login sequence.
     */
    private void newLoadingDialog(LoadingDialog lightDialog) {
        if (lightDialog == null) {
            String progressDesc = BelieveManager.getI18nUtil().get("progress.Loading");
            if ("light".equals(BelieveManager.getSessionManager().getStyleMode())) {
                lightDialog = new LoadingDialog(BelieveManager.getSessionManager().getStageGlobal(), LoadingDialog.Theme.LIGHT, progressDesc);
            } else {
                lightDialog = new LoadingDialog(BelieveManager.getSessionManager().getStageGlobal(), LoadingDialog.Theme.DARK, progressDesc);
            }
            lightDialog.show();
            lightDialog.setProgress(0.33);
        }
    }

    /**
     * Unlike the guard in the public login overload, this one also requires the SessionManager to
     * be the same object it was created with, and it does not check thread interruption.
     */
    java.util.function.BooleanSupplier loginAttemptGuard(SessionManager session) {
        long generation = loginGeneration.get();
        return () -> !logoutInProgress.get()
                && generation == loginGeneration.get()
                && session == BelieveManager.getSessionManager();
    }

    /** @return 0 = cancelled or failed, 1 = success, -1 = connection failed */
    public int login(LoadingDialog lightDialog, String username, String passAuth) {
        // The generation is captured here, once per call, so a logout that begins after this point
        // invalidates the attempt.
        long generation = loginGeneration.get();
        return login(lightDialog, username, passAuth, () -> !logoutInProgress.get()
                && generation == loginGeneration.get()
                && !Thread.currentThread().isInterrupted());
    }

    /**
     * Reports progress on the dialog without null checks, so callers must pass a non-null
     * LoadingDialog. Progress moves 0.49 after connect, 0.66 before auth, 0.81 after auth and 0.83
     * once the session is populated. Checked exceptions and Errors are logged, audited and mapped
     * to 0; only the all-ports-failed case yields -1.
     */
    int login(LoadingDialog lightDialog, String username, String passAuth,
              java.util.function.BooleanSupplier current) {
        try {
            if (!current.getAsBoolean()) {
                return 0;
            }
            if (StringUtils.isAnyBlank(username, passAuth)) {
                logger.warn("[LOGIN] login skipped because credentials are missing usernameBlank={} passBlank={}",
                        StringUtils.isBlank(username), StringUtils.isBlank(passAuth));
             AuthAuditLogger.loginXmppResult(username, 0, "xmpp_login", "missing_credentials");
                return 0;
            }
            AuthAuditLogger.loginAttempt(
                    username,
                    BelieveManager.getSessionManager().getServerEnv(),
                    BelieveManager.getSessionManager().getCurApiLanguage(),
                    "xmpp");

            // The session's current username is read before it is overwritten below; it feeds both
            // the group-cache clearing here and the browser-cache switch check after
            // authentication.
            String currentUsername = BelieveManager.getSessionManager().getUsername();
            if (StringUtils.isNotBlank(username)
                    && StringUtils.isNotBlank(currentUsername)
                    && !StringUtils.equalsIgnoreCase(currentUsername, username)) {
                // Account change should not reuse previous account cached group member info.
                logger.info("[MUC_INFO] clear caches before login oldUser={} newUser={}", currentUsername, username);
                ChatRevGroup.clearMucInfoCaches();
            }

            logger.info("[LOGIN] step1: setting Smack config");

// 設定預設 reply timeout
            org.jivesoftware.smack.SmackConfiguration.setDefaultReplyTimeout(20000); // 20 秒
            // Both Smack setters are static defaults, so they affect every connection created
            // afterwards in this JVM, not just the one built below.
            org.jivesoftware.smack.tcp.XMPPTCPConnection.setUseStreamManagementDefault(false);

            logger.info("[LOGIN] step2: building ConnectionConfig");
            org.jivesoftware.smack.AbstractXMPPConnection connection = null;
            com.zentaria.f914.manager.HostConfig hostConfig = BelieveManager.getSessionManager().getHostConfig();
            // Ports are tried in the order given. For a list like [null, 0, p1, p2], the first two
            // are skipped, p1 is tried, and p2 is tried only if p1 fails to connect.
            List<Integer> candidatePorts = DynamicPortManager.getXmppPortsForCurrentRegion(hostConfig.getPort());
            Exception lastConnectException = null;
            // Each iteration builds a fresh connection, because a failed connection is
            // disconnected and discarded before the next port is tried.
            for (Integer candidatePort : candidatePorts) {
                if (!current.getAsBoolean()) {
                    return 0;
                }
                if (candidatePort == null || candidatePort <= 0) {
                    continue;
                }
                connection = new org.jivesoftware.smack.tcp.XMPPTCPConnection(
                        com.zentaria.f914.manager.ConnectionConfig.retrieveConnectionConfiguration(username, passAuth, candidatePort)
                );

                logger.info("[LOGIN] step3: XMPPTCPConnection created host={} domain={} port={}",
                        hostConfig.getHost(), hostConfig.getDomain(), candidatePort);

// 加入 ParsingExceptionCallback 記錄解析錯誤
                connection.setParsingExceptionCallback(new org.jivesoftware.smack.parsing.ExceptionLoggingCallback());

                // 連線
                try {
                    lightDialog.setDetailMessage(BelieveManager.getI18nUtil().get("login.step.connecting"));
                    logger.info("begin connection.connect() host={} domain={} port={}...",
                            hostConfig.getHost(), hostConfig.getDomain(), candidatePort);
                    connection.connect();
                    lightDialog.setProgress(0.49);
                    // The port that actually connected is written back into the shared host
                    // config; after authentication it is persisted as the last working port.
                    hostConfig.setPort(candidatePort);
                    logger.info("end connection.connect() port={}", candidatePort);
                    // Cleared so that a success after earlier failures is not reported with a
                    // stale exception.
                    lastConnectException = null;
                    break;
                } catch (Exception ex) {
                    lastConnectException = ex;
                    logger.warn("[LOGIN] connection.connect() failed host={} domain={} port={} message={}",
                            hostConfig.getHost(), hostConfig.getDomain(), candidatePort, ex.getMessage(), ex);
                    try {
                        // A partially opened socket is released before the next port is tried;
                        // errors here are only logged at debug level.
                        connection.disconnect();
                    } catch (Exception disconnectError) {
                        logger.debug("[LOGIN] disconnect failed after port={} connect error", candidatePort, disconnectError);
                    }
                    connection = null;
                }
            }

            // A null connection means every usable port failed, or the list had no usable entry,
            // which the audit records as "no_candidate_port".
            if (connection == null) {
                logger.error("[LOGIN] connection.connect() failed on all candidate ports ports={} last={}",
                        candidatePorts, lastConnectException == null ? null : lastConnectException.getMessage(), lastConnectException);
                AuthAuditLogger.loginXmppResult(
                        username,
                        -1,
                        "connect",
                        lastConnectException == null ? "no_candidate_port" : lastConnectException.getClass().getSimpleName());
                return -1;
            }
            if (!current.getAsBoolean()) {
                // instantShutdown rather than a graceful disconnect, since the attempt is already
                // stale and nothing should be sent.
                connection.instantShutdown();
                return 0;
            }
            ConnectionListenerCleaner.removeHttpFileUploadListeners(connection);

            // 登入
            try {
                lightDialog.setDetailMessage(BelieveManager.getI18nUtil().get("login.step.authenticating"));
                lightDialog.setProgress(0.66);
                logger.info("begin connection.login...");
                connection.login(username, passAuth, Resourcepart.from("Desktop"));
            } catch (Exception | Error loginError) {
                // Tears down the socket and then rethrows, so the outer handlers log and audit the
                // failure and return 0 without leaking the connection.
                shutdownConnection(connection);
                throw loginError;
            }
            if (!current.getAsBoolean()) {
                connection.instantShutdown();
                return 0;
            }
            DynamicPortManager.saveLastAvailableXmppPort(hostConfig.getPort());
            lightDialog.setProgress(0.81);
            lightDialog.setDetailMessage("");
            logger.info("end connection.login...");
            clearJcefCacheAfterSuccessfulLoginIfNeeded(currentUsername, username);
            com.zentaria.f914.manager.SessionManager sessionManager = BelieveManager.getSessionManager();
            // The guard is re-checked while holding the session monitor, the same monitor logout
            // and safeShutdownConnection take to detach the connection. Either logout finds this
            // connection already published and shuts it down, or this block sees the bumped
            // generation and shuts it down itself.
            synchronized (sessionManager) {
                if (!current.getAsBoolean()) {
                    connection.instantShutdown();
                    return 0;
                }
                // Address fields come from the server-assigned full JID, so the bare and full
                // string forms stay consistent with what was authenticated.
                sessionManager.setServerAddress(connection.getXMPPServiceDomain());
                sessionManager.setUsername(username);
                sessionManager.setPassCode(passAuth);
                sessionManager.setJID(connection.getUser());
                sessionManager.setUserBareAddress(connection.getUser().asEntityBareJid());
                sessionManager.setStrUserBareJid(connection.getUser().asEntityBareJid().asUnescapedString());
                sessionManager.setStrFullJid(connection.getUser().asEntityFullJidIfPossible().asUnescapedString());
                sessionManager.setConnection(connection);
            }
            lightDialog.setProgress(0.83);

            // 重連管理
            ReconnectionManager reconnectionManager = ReconnectionManager.getInstanceFor(connection);
            // The 20-second fixed-delay policy is configured, but automatic reconnection is then
            // disabled, so Smack does not reconnect by itself; a reconnect must come through
            // reLogin.
            reconnectionManager.setFixedDelay(20); // 固定重連延遲 20 秒
            reconnectionManager.setReconnectionPolicy(ReconnectionManager.ReconnectionPolicy.FIXED_DELAY);
            reconnectionManager.disableAutomaticReconnection();

            // 初始化聊天狀態
            ChatStateManager.getInstance(connection);

            AuthAuditLogger.loginXmppResult(username, 1, "xmpp_login", "success");
            return 1;
        }catch (Exception ex) {
            logger.error("[LOGIN] login failed user={} error={}", username, ex.getMessage(), ex);
            AuthAuditLogger.loginXmppResult(username, 0, "xmpp_login", ex.getClass().getSimpleName());
        }catch (Error err){
            logger.error("[LOGIN] login failed with Error user={} error={}", username, err.getMessage(), err);
            AuthAuditLogger.loginXmppResult(username, 0, "xmpp_login_error", err.getClass().getSimpleName());
        }
        return 0;
    }


    public void prepareLocalData(LoadingDialog lightDialog, String username) {
        try {
            SessionManager sessionManager = BelieveManager.getSessionManager();
            if (StringUtils.isNotBlank(username)) {
                sessionManager.setUsername(username);
                if (StringUtils.isBlank(sessionManager.getStrUserBareJid())) {
                    sessionManager.setStrUserBareJid(username);
                }
            }
            if (lightDialog != null) {
                lightDialog.setMessage(BelieveManager.getI18nUtil().get("main.lightDialog.localData"));
                lightDialog.setDetailMessage(BelieveManager.getI18nUtil().get("main.lightDialog.localData.dbUpgrade"));
                lightDialog.setProgress(0.9);
            }
            SQLiteHelper.reset();
            if (lightDialog != null) {
                lightDialog.setProgress(0.96);
            }
        } catch (Exception ex) {
            // Failures are wrapped unchecked, so callers such as reLogin must catch them.
            throw new RuntimeException("Failed to prepare local data", ex);
        }
    }


    /**
     * The guard ties all follow-up work to the connection object and generation that were current
     * on entry. It is checked again inside the FX task, which may run after a logout or a
     * reconnect has replaced the connection.
     */
    public void afterlogin(boolean isReLogin) {
        SessionManager session = BelieveManager.getSessionManager();
        org.jivesoftware.smack.AbstractXMPPConnection source = session.getConnection();
        long generation = session.getConnectionGeneration();
        java.util.function.BooleanSupplier current = () -> !logoutInProgress.get()
                && session.isCurrentConnection(source, generation);
        if (!current.getAsBoolean()) {
            return;
        }
        // Presence, roster mode and pollers are set up on the JavaFX thread; exceptions there are
        // only logged and do not affect the retry and rejoin work scheduled below.
        javafx.application.Platform.runLater(() -> {
            if (!current.getAsBoolean()) {
                return;
            }
            try {
                logger.info("[LOGIN_FLOW] stage=afterlogin.fx.start isReLogin={}", isReLogin);
                BelieveManager.getSessionManager().changePresence(PresenceManager.getAvailablePresence());
                Roster roster = Roster.getInstanceFor(BelieveManager.getConnection());     //取得rosterBelieve
                roster.setSubscriptionMode(Roster.SubscriptionMode.manual);//訂閱請求改為手動處理
                logger.info("get rosterBelieve successfully");

                // Start background validation of account status
                SafeValidateAccountPoller.start();

                StartupLocationUploadService.getInstance().afterLogin(isReLogin, session);
                logger.info("[LOGIN_FLOW] stage=afterlogin.fx.done isReLogin={}", isReLogin);

            } catch (Exception ex) {
                logger.error("[LOGIN_FLOW] stage=afterlogin.fx.failed isReLogin={}", isReLogin, ex);
            }
        });

        // Device binding runs only on first login, on a daemon thread, so a slow IQ round-trip
        // neither blocks this caller nor keeps the JVM alive.
        if (!isReLogin) {
            Thread bindThread = new Thread(this::sendDeviceBind, "device-bind");
            bindThread.setDaemon(true);
            bindThread.start();
        }
        // The reason string tells each service whether this is a first login or a reconnect.
        OutgoingMessageRetryService.getInstance().flushPendingMessagesAsync(isReLogin ? "relogin_success" : "login_success");
        MediaAuditRetryService.getInstance().flushPendingAsync(isReLogin ? "relogin_success" : "login_success");
        MucRejoinService.getInstance().scheduleAfterLogin(isReLogin ? "relogin_success" : "login_success");
    }

    /**
     * 发送设备绑定 IQ
     */
    public void sendDeviceBind() {
        // The bind date is stored only when the request returns without an exception, so a failed
        // bind is retried on the next sendDeviceBindIfNeeded check. Exceptions, including reply
        // timeouts, are logged as warnings and swallowed.
        try {
            DeviceBindIQ bindIQ = getBindIQ(BelieveManager.getSessionManager().getDeviceId());
            logger.info("XMPP OUT iq stanzaId={} type={} to={} extensionCount={}",
                    bindIQ.getStanzaId(), bindIQ.getType(), bindIQ.getTo(), bindIQ.getExtensions().size());
            // Blocks until the server replies or Smack's default reply timeout (set to 20000 ms in
            // login) expires.
            IQ packet = BelieveManager.getConnection().sendIqRequestAndWaitForResponse(bindIQ);
            logger.info("XMPP IN iq stanzaId={} type={} from={} to={} extensionCount={}",
                    packet == null ? null : packet.getStanzaId(),
                    packet == null ? null : packet.getType(),
                    packet == null ? null : packet.getFrom(),
                    packet == null ? null : packet.getTo(),
                    packet == null ? 0 : packet.getExtensions().size());
            // 記錄日期，標記今天已發送
            BelieveConfig.put(LAST_BIND_DATE_KEY, LocalDate.now().toString());
        } catch (Exception e) {
            logger.warn("sendDeviceBind failed: {}", e.getMessage());
        }
    }

    /**
     * 每日首次登錄時發送設備綁定
     */
    public void sendDeviceBindIfNeeded() {
        // A null or different stored day triggers a bind; the string form of LocalDate is ISO
        // yyyy-MM-dd, so a match means a bind already succeeded today.
        String lastDate = BelieveConfig.get(LAST_BIND_DATE_KEY, String.class);
        if (LocalDate.now().toString().equals(lastDate)) {
            return;
        }
        new Thread(this::sendDeviceBind).start();
    }


    /**
     * Builds a get-type bind IQ with a random UUID as stanza id, the session's username, the OS
     * name lowercased and the OS version. Hardware brand and model come from OSHI; when missing,
     * brand and market name fall back to the literal text "null" while model falls back to an
     * empty string.
     */
    public DeviceBindIQ getBindIQ(String deviceUUId) {
        DeviceBindIQ request = new DeviceBindIQ();
        request.setType(IQ.Type.get);
        UUID uuid = UUID.randomUUID();
        request.setStanzaId("" + uuid);
        request.setOperation("bind");
        request.setUsername(BelieveManager.getSessionManager().getUsername());
        request.setDeviceId(deviceUUId);
        request.setOsName(System.getProperty("os.name").toLowerCase());
        request.setOsVersion(DesktopOperatingSystemVersion.current());
        
        // 使用 OSHI 獲取硬體資訊
        try {
            SystemInfo si = new SystemInfo();
            ComputerSystem cs = si.getHardware().getComputerSystem();

            String manufacturer = cs.getManufacturer();
            String model = cs.getModel();

            request.setBrand(manufacturer != null && !manufacturer.isEmpty() ? manufacturer : "null");
            request.setModel(model != null && !model.isEmpty() ? model : "");
            request.setMarketName(model != null && !model.isEmpty() ? model : "null");
        } catch (Exception e) {
            // 無法獲取硬體資訊時使用預設值
            request.setBrand("null");
            request.setModel("");
            request.setMarketName("null");
        }
        
        request.setDeviceType("Desktop");
        request.setVoipToken("");
        request.setResult("false");
        request.setSource(BelieveConfig.getOSType());
        return request;
    }

    public void logout() {
        // compareAndSet makes only one logout run at a time; a concurrent call returns at once
        // without doing anything.
        if (!logoutInProgress.compareAndSet(false, true)) {
            logger.warn("logout already in progress, ignored");
            return;
        }
        // The lifecycle runs inside executeLogoutLifecycle so that an exception or LinkageError
        // resets logoutInProgress; on success the flag stays set until the delayed reopen thread
        // finishes.
        executeLogoutLifecycle(logoutInProgress, () -> {
            // Bumping the generation first invalidates every outstanding login, reLogin and
            // afterlogin guard before any teardown begins.
            loginGeneration.incrementAndGet();
            SessionManager currentSession = BelieveManager.getSessionManager();
            String logoutUser = currentSession == null ? null : currentSession.getUsername();
            String token = currentSession == null ? null : currentSession.getSsoAccessToken();
            boolean hasConnection = BelieveManager.getConnection() != null
                    && BelieveManager.getConnection().isConnected();
            AuthAuditLogger.logoutStart(logoutUser, StringUtils.isNotBlank(token), token == null ? 0 : token.length(),
                    hasConnection);

        org.jivesoftware.smack.AbstractXMPPConnection closing;
        // The connection is detached under the session monitor, pairing with the locked publish in
        // login, and is shut down outside the lock.
        synchronized (currentSession) {
            closing = currentSession.getConnection();
            currentSession.setConnection(null);
        }

        ReconnectService.getInstance().stop();
        SafeValidateAccountPoller.stop();
        ChatBelieve.cancelForegroundHealthCheck(null, "logout");
        shutdownConnection(closing);
        OfflineSyncCancellation.cancelAll("logout");
        ChatBelieve.clearChannelMessageIngress();


        // The browser cache is cleared unconditionally on logout, unlike login, which clears it
        // only on an account switch.
        clearJcefCacheOnLogout(logoutUser);
        try {
            HomeOaCacheDAO.clearSyncMetadata();
            logger.info("[OA_HOME_CACHE] logout sync metadata cleared");
        } catch (Exception ex) {
            logger.warn("[OA_HOME_CACHE] logout metadata clear failed", ex);
        }
        // Wipes tokens, credentials and JIDs so a later reLogin finds blank credentials and
        // returns early.
        clearSensitiveSessionState(logoutUser);

        // 先停掉主窗口的托盘（如果存在）
        logger.info("=== 開始登出 ===");
        CredentialManager.onLogout();
        TrayManager trayManager = BelieveManager.getSessionManager().getTrayManager();
        if (trayManager != null) {
            logger.info("Removing tray...");
            trayManager.cleanup();
            // 標記托盘已移除
            BelieveManager.getSessionManager().setTrayManager(null);
        }

        // 關閉主舞台
        Stage mainStage = BelieveManager.getSessionManager().getStageGlobal();
        if (mainStage != null) {
            // The close handler is removed before closing so the stage closes instead of running
            // its usual close handling.
            javafx.application.Platform.runLater(() -> {
                logger.info("Closing main stage...");
                mainStage.setOnCloseRequest(null); // 移除關閉保護
                mainStage.close();
            });
        }

        // 清理會話
        BelieveManager.clear();

          logger.info("ImplicitExit = " + javafx.application.Platform.isImplicitExit());

        // 延遲後重新顯示登入視窗
        new Thread(() -> {
            try {
                Thread.sleep(6000);
                javafx.application.Platform.runLater(() -> showLoginStage());
            } catch (Exception e) {
            } finally {
                logoutInProgress.set(false);
            }
        }).start();
        }, LogSanitizer::logException);
    }

    /** Runs the logout lifecycle and resets the guard if it fails. */
    static boolean executeLogoutLifecycle(AtomicBoolean logoutInProgress, Runnable lifecycle,
                                          java.util.function.Consumer<Throwable> failureReporter) {
        try {
            lifecycle.run();
            return true;
        } catch (Exception | LinkageError failure) {
            logoutInProgress.set(false);
            failureReporter.accept(failure);
            return false;
        }
    }

    /**
     * Failures are logged and swallowed so that logout continues with the remaining cleanup.
     */
    private void clearJcefCacheOnLogout(String logoutUser) {
        try {
            SettingsStorageCleaner.CleanupResult result = SettingsStorageCleaner.clearJcefCache();
            logger.info("[LOGOUT] clear JCEF cache on logout user={} success={} deleted={} failedPaths={}",
                    StringUtils.defaultString(logoutUser),
                    result.success(),
                    SettingsStorageCleaner.formatBytes(result.deletedBytes()),
                    result.failedPaths().size());
        } catch (Exception ex) {
            logger.warn("[LOGOUT] clear JCEF cache on logout failed user={}", StringUtils.defaultString(logoutUser), ex);
        }
    }

    /**
     * Persistent cache clearing that reports false is logged but does not stop the rest of the
     * cleanup. Identity fields are nulled under the session monitor so that a concurrent login or
     * re-login reading them sees either the full old state or the cleared state.
     */
    private void clearSensitiveSessionState(String logoutUser) {
        SessionManager sessionManager = BelieveManager.getSessionManager();
        if (sessionManager == null) {
            return;
        }
        try {
            if (!AppFunctionSyncUtil.clearPersistentCache(sessionManager)) {
                logger.warn("[LOGOUT] AppFunction persistent cache cleanup incomplete user={}",
                        StringUtils.defaultString(logoutUser));
            }
            synchronized (sessionManager) {
                sessionManager.setSsoAccessToken(null);
                sessionManager.setSsoSessionID(null);
                sessionManager.setOrgId(null);
                // Also wipe passcode/JID/username so that reLogin() cannot reuse
                // the prior account's credentials held in memory.
                sessionManager.setPassCode(null);
                sessionManager.setUsername(null);
                sessionManager.setJID(null);
                sessionManager.setUserBareAddress(null);
                sessionManager.setStrUserBareJid(null);
                sessionManager.setStrFullJid(null);
            }
            // Removing the bind date makes the next login's daily check send a device bind again.
            com.zentaria.f914.config.BelieveConfig.removeQuietly(LAST_BIND_DATE_KEY);
            com.zentaria.f914.util.DeveloperOptionsSettings.resetServerEnvironmentAfterLogoutIfNeeded();
            logger.info("[LOGOUT] sensitive session state cleared");
            AuthAuditLogger.logoutCleared(logoutUser);
        } catch (Exception ex) {
            logger.warn("[LOGOUT] clearSensitiveSessionState failed", ex);
        }
    }

    /**
     * Runs on the FX thread. Leftover loading dialogs are closed and session preferences rebuilt
     * before a fresh transparent, undecorated login stage is loaded.
     */
    private void showLoginStage() {
        try {
            // ✅ 先確保沒有殘留的 LoadingDialog
            LoadingDialog.closeAllOpenDialogs();

            restartValues();

            javafx.scene.Parent root = (javafx.scene.Parent) new LocalizedFxmlLoader(getClass()
                    .getResource("/login/Login.fxml")).load();

            javafx.stage.Stage stage = new javafx.stage.Stage();

            stage.getIcons().add(new javafx.scene.image.Image(
                    getClass().getResourceAsStream("/images/believe-87x87.png")));

            stage.initStyle(javafx.stage.StageStyle.TRANSPARENT);
            stage.setTitle(BelieveManager.getI18nUtil().get("app.name"));

            javafx.scene.Scene scene = new javafx.scene.Scene(root);
            scene.setFill(javafx.scene.paint.Color.TRANSPARENT);

            stage.setScene(scene);

            // The drag handlers keep the grab point fixed: pressing at scene (30, 12) and dragging
            // to screen (530, 412) moves the stage to (500, 400).
            root.setOnMousePressed(event -> {
                xOffset = event.getSceneX();
                yOffset = event.getSceneY();
            });
            root.setOnMouseDragged(event -> {
                stage.setX(event.getScreenX() - xOffset);
                stage.setY(event.getScreenY() - yOffset);
            });

            stage.show();

               logger.info("showLoginStageImplicitExit = " + javafx.application.Platform.isImplicitExit());

        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
    }

    /**
     * Rebuilds version, environment, theme and language on the session after logout. A blank
     * server environment becomes "prod". Saved config wins over session values when the config
     * text is non-empty.
     */
    private void restartValues() {
        BelieveManager.getSessionManager().setVerNumber(BuildVersion.VERSION);
        // 設置伺服器環境
        if (StringUtils.isEmpty(BelieveManager.getSessionManager().getServerEnv())) {
            BelieveManager.getSessionManager().setServerEnv("prod");

            BelieveManager.getI18nUtil().getCurrentLocaleAreaDesc();
        }

        // ===== 讀取設置 =====
        boolean isStyleModeFollowSystem = true;
        boolean isLangFollowSystem = true;
        boolean isSysLang = false;
        boolean isDarkMode = false;
        String currentTheme = "";
        String currentLanguage = "";
        String systemconfig = "";
        // systemconfig stays empty when loading throws, so a read failure falls through to the
        // session-based branch.
        try {
            systemconfig = BelieveConfig.loadConfig();
        } catch (Exception e1) {
            LogSanitizer.logException(e1);
        }
        // With empty config, the session's own follow flags decide. If theme following is off,
        // currentTheme is still "", so the style mode is set to "" and then corrected to "light"
        // at the end.
        if (systemconfig.isEmpty()) {
            isStyleModeFollowSystem = BelieveManager.getSessionManager().isStyleModeFollowSystem();
            isDarkMode = SystemThemeDetector.isDarkMode();

            isLangFollowSystem = BelieveManager.getSessionManager().isLangFollowSystem();
            currentLanguage = BelieveManager.getSessionManager().getCurApiLanguage();
        } else {
            isStyleModeFollowSystem = configBooleanOrDefault("isStyleModeFollowSystem", true);
            isLangFollowSystem = configBooleanOrDefault("isLangFollowSystem", true);

            currentTheme = configStringOrDefault("styleMode", "light");
            BelieveManager.getSessionManager().setStyleMode(currentTheme);

        }

        // ===== 判斷：是否從系統主題同步 =====
        // 1. 同步系統主題
        if (isStyleModeFollowSystem) {
            isDarkMode = SystemThemeDetector.isDarkMode();
            currentTheme = isDarkMode ? "dark" : "light";
            BelieveManager.getSessionManager().setStyleModeFollowSystem(true);
        } else {
            // ===== 應用已儲存的主題設置 =====
            BelieveManager.getSessionManager().setStyleMode(currentTheme);
            BelieveManager.getSessionManager().setStyleModeFollowSystem(false);
        }
        if (isLangFollowSystem) {
            LanguageUtil.applySystemLocaleIfFollow();

            BelieveManager.getSessionManager().setLangFollowSystem(true);
        } else {
            // Uses the saved "language" value, falling back to the current session language when
            // the saved value is blank.
            currentLanguage = configStringOrDefault("language", BelieveManager.getSessionManager().getCurApiLanguage());
            BelieveManager.getSessionManager().setCurApiLanguage(currentLanguage);
            BelieveManager.getSessionManager().setLangFollowSystem(false);
        }


        if (StringUtils.isEmpty(BelieveManager.getSessionManager().getCurApiLanguage()))

            BelieveManager.getI18nUtil().getCurrentLocaleAreaDesc();

        // Final fallback so the next dialog or stage always has a defined theme.
        if (StringUtils.isEmpty(BelieveManager.getSessionManager().getStyleMode())) {
            BelieveManager.getSessionManager().setStyleMode("light");

        }

        logger.info("restartValues styleMode:{}，CurApiLanguage：{}"
                , BelieveManager.getSessionManager().getStyleMode()
                , BelieveManager.getSessionManager().getCurApiLanguage());

    }

    /**
     * Missing or non-Boolean-mapped values yield the default; stored false is returned as false.
     */
    private static boolean configBooleanOrDefault(String key, boolean defaultValue) {
        Boolean value = BelieveConfig.get(key, Boolean.class);
        return value == null ? defaultValue : value.booleanValue();
    }

    /**
     * Blank strings, not just null, fall back to the default, so a stored "  " theme becomes the
     * given default.
     */
    private static String configStringOrDefault(String key, String defaultValue) {
        String value = BelieveConfig.get(key, String.class);
        if (org.apache.commons.lang3.StringUtils.isBlank(value)) {
            return defaultValue;
        }
        return value;
    }
    /**
     * 安全關閉當前連接
     * - 先取出並清除 session 中的 connection 引用，再關閉該連接
     */
    private void safeShutdownConnection() {
        // The connection is taken out and nulled under the session monitor, so readers of the
        // session see no connection rather than one being torn down; the slow shutdown runs after
        // the lock is released.
        SessionManager session = BelieveManager.getSessionManager();
        org.jivesoftware.smack.AbstractXMPPConnection closing;
        synchronized (session) {
            closing = session.getConnection();
            session.setConnection(null);
        }
        shutdownConnection(closing);
    }

    /**
     * A graceful disconnect is attempted only while connected, and instantShutdown always runs in
     * finally so the connection's resources are released even when disconnect throws. Null input
     * is ignored.
     */
    private void shutdownConnection(org.jivesoftware.smack.AbstractXMPPConnection closing) {
        if (closing == null) return;
        try {
            if (closing.isConnected()) {
                closing.disconnect();
                logger.info("✅ disconnect() 完成");
            }
        } catch (Exception e) {
            logger.warn("⚠️ disconnect() 出錯：" + e.getMessage());
        } finally {
            try {
                closing.instantShutdown();
                logger.info("⚡ instantShutdown() 已執行");
            } catch (Exception e) {
                logger.error("❌ instantShutdown() 失敗：" + e.getMessage(), e);
            }
        }
    }
}
