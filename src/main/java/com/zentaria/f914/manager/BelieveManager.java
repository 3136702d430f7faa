/*
 * Holds the process-wide session state in static fields and hands it out through lazy getters:
 * session, i18n, chat room cache, message cache and SIP manager. clear() tears that state down
 * under the class lock in a fixed order (home page, XMPP connection, session caches, chat rooms,
 * SIP), so later getter calls fetch it again. The class also turns the current bare JID into a
 * per-user directory name and an API identity, treating the default XMPP domain specially. It
 * decides whether SIP can be turned on for the current user from the feature toggle, platform
 * support and the user's VCard.
 */
package com.zentaria.f914.manager;

import com.zentaria.f914.chat.ChatRevGroup;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.dao.VCardInfoDAO;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.messages.MessageCacheManager;
import com.zentaria.f914.models.VCardInfo;
import com.zentaria.f914.sip.SipFeatureToggle;
import com.zentaria.f914.sip.SipManager;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.I18nUtil;
import com.zentaria.f914.util.ImageCache;
import com.zentaria.f914.util.SipFeatureEventBus;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.AbstractXMPPConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 全局管理器
 */
public final class BelieveManager {
    private static final String DEFAULT_XMPP_DOMAIN = "ecomopenfire";
    /**
     * The pattern is taken from the default locale's full date plus medium time style, so the
     * output format depends on the JVM locale.
     */
    private static final String dateFormat = ((SimpleDateFormat) SimpleDateFormat
            .getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM)).toPattern();
    public static final SimpleDateFormat DATE_SECOND_FORMATTER = new SimpleDateFormat(dateFormat);

    private static final Logger logger = LoggerFactory.getLogger(BelieveManager.class);

    private static SessionManager sessionManager;

    private static I18nUtil i18nUtil;
    private static ChatManagers chatManagers;
    private static MessageCacheManager messageCacheManager;
    private static SipManager sipManager;

    /**
     * Creates the session on first use. After clear() nulls the field, the next call here starts
     * an empty session.
     */
    public static SessionManager getSessionManager() {
        if (sessionManager == null) {
            sessionManager = new SessionManager();
        }
        return sessionManager;
    }

    /**
     * Teardown runs inside the class monitor. The LOCK_TRACE logs record how long the caller
     * waited for it and when the teardown finished.
     */
    public static void clear() {
        long waitStart = System.currentTimeMillis();
        logger.info("[LOCK_TRACE] wait-start lock=BelieveManager.clear thread={}", Thread.currentThread().getName());
        synchronized (BelieveManager.class) {
            logger.info("[LOCK_TRACE] wait-acquired lock=BelieveManager.clear thread={} waited={}ms",
                    Thread.currentThread().getName(), System.currentTimeMillis() - waitStart);
            if (sessionManager != null) {
                // The cached home page is disposed before the connection is dropped and the
                // session's data is cleared.
                MainWindowsController mainWindowsController = sessionManager.getMainWindowsController();
                if (mainWindowsController != null) {
                    mainWindowsController.disposeCachedHomePage("session_clear");
                }
                // getConnection dereferences sessionManager, which is known to be non-null inside
                // this branch.
                AbstractXMPPConnection conn = getConnection();
                if (conn != null) {
                    if (conn.isConnected()) {
                        conn.disconnect();
                    }
                }
                if (sessionManager.getHomeFunction() != null) {
                    sessionManager.getHomeFunction().clear();
                }
                BelieveAPI.resetHomeOaCacheState();

                if (sessionManager.getIsAllowChat() != null) {
                    sessionManager.getIsAllowChat().clear();
                }

                sessionManager.setHomeBanner(null);
                sessionManager.setHomeModule(null);
                sessionManager.setAppFunctionList(null);
                ChatRevGroup.clearMucInfoCaches();
                ChatChannelUtils.clearChatList();
                sessionManager.resetImageLoadingForCurrentAccount();
                ImageCache.getInstance().reset();


                if (sessionManager.getRosterItemMap() != null) {
                    sessionManager.getRosterItemMap().clear();
                }
                if (sessionManager.getBelieveInfo() != null) {
                    sessionManager.getBelieveInfo().clear();
                }
                if (sessionManager.getContactList() != null) {
                    sessionManager.getContactList().clear();
                    sessionManager.setContactList(null);
                }
                // Dropping the reference makes getSessionManager build a new session on its next
                // call.
                sessionManager = null;
            }

            // clearAllRooms disposes every open room controller. Because the ChatManagers
            // singleton is kept, a later getChatManager returns that same now-empty instance.
            if (chatManagers != null) {
                chatManagers.clearAllRooms();
                chatManagers = null;
            }


            if (messageCacheManager != null) {
                messageCacheManager = null;
            }

            // Runs even when no session existed, so a SIP stack left from an earlier login is
            // still shut down.
            shutdownSip();
            logger.info("[LOCK_TRACE] clear-done thread={}", Thread.currentThread().getName());
        }
    }

    public static I18nUtil getI18nUtil() {
        if (i18nUtil == null) {
            i18nUtil = new I18nUtil();
        }
        return i18nUtil;
    }

    /**
     * Reads the field directly rather than through getSessionManager, so this does not create a
     * session. With no session the directory name is "default". The directory is created if
     * absent, but the result of mkdirs is not checked.
     */
    public static File getUserDirectory() {
        String bareJID = sessionManager != null ? sessionManager.getStrUserBareJid() : null;
        String userDirectoryName = resolveUserDirectoryName(bareJID);
        Path userDir = BelieveConfig.getBelieveUserHome().resolve("user").resolve(userDirectoryName).normalize();

        // 每次返回时都重新创建一个新的 file 实例，以便重新执行 exists() 方法;
        File userDirectory = userDir.toFile();
        if (!userDirectory.exists()) {
            userDirectory.mkdirs();
        }
        return userDirectory;
    }

    static String resolveUserDirectoryName(String bareJID) {
        String normalized = StringUtils.trimToEmpty(bareJID);
        if (normalized.isEmpty()) {
            return "default";
        }

        String localPart = StringUtils.substringBefore(normalized, "@");
        String domain = StringUtils.substringAfter(normalized, "@");
        if (StringUtils.equalsIgnoreCase(domain, DEFAULT_XMPP_DOMAIN)
                && StringUtils.isNotBlank(localPart)) {
            return localPart;
        }
        return normalized;
    }

    /**
     * Goes through getSessionManager, so a session is created if none exists. A missing host
     * config counts as an empty domain.
     */
    public static String getCurrentApiIdentity() {
        SessionManager session = getSessionManager();
        HostConfig hostConfig = session.getHostConfig();
        String domain = hostConfig == null ? "" : hostConfig.getDomain();
        return resolveApiIdentity(session.getUsername(), session.getStrUserBareJid(), domain);
    }

    static String resolveApiIdentity(String username, String bareJid, String domain) {
        String normalizedUsername = StringUtils.trimToEmpty(username);
        String normalizedBareJid = StringUtils.trimToEmpty(bareJid);
        String normalizedDomain = StringUtils.trimToEmpty(domain);
        String bareJidDomain = StringUtils.substringAfter(normalizedBareJid, "@");

        if (!bareJidDomain.isEmpty()) {
            return StringUtils.equalsIgnoreCase(bareJidDomain, DEFAULT_XMPP_DOMAIN)
                    ? normalizedUsername
                    : normalizedBareJid;
        }

        if (StringUtils.equalsIgnoreCase(normalizedDomain, DEFAULT_XMPP_DOMAIN)) {
            return normalizedUsername;
        }

        if (normalizedUsername.contains("@")) {
            return normalizedUsername;
        }
        if (!normalizedUsername.isEmpty() && !normalizedDomain.isEmpty()) {
            return normalizedUsername + "@" + normalizedDomain;
        }

        return normalizedUsername;
    }

    /**
     * Unlike getSessionManager this does not create a session, so callers need one to exist
     * already.
     */
    public static AbstractXMPPConnection getConnection() {
        return sessionManager.getConnection();
    }

    /**
     * Caches the ChatManagers singleton locally. clear() only drops this reference, not the
     * singleton itself.
     */
    public static ChatManagers getChatManager() {
        if (chatManagers == null) {
            chatManagers = ChatManagers.getInstance();
        }
        return chatManagers;
    }

    public static MessageCacheManager getMessageCacheManager() {
        if (messageCacheManager == null) {
            messageCacheManager = MessageCacheManager.getInstance();
        }
        return messageCacheManager;
    }

    /**
     * shutdownSip nulls this field, so a call after shutdown asks SipManager.getInstance again.
     */
    public static SipManager getSipManager() {
        if (sipManager == null) {
            sipManager = SipManager.getInstance();
        }
        return sipManager;
    }

    public static boolean isSipFeatureEnabled() {
        return SipFeatureToggle.isEnabled();
    }

    /**
     * Returns true only when no explicit configured value exists, the platform is supported, the
     * bare JID is non-blank and the VCard allows fixed SIP registration. An explicit
     * configuration, whether true or false, always wins and nothing is changed.
     */
    public static boolean enableSipFeatureForCurrentUserIfEligible(String source, boolean notifyOthers) {
        Boolean configuredEnabled = SipFeatureToggle.getConfiguredEnabled();
        if (configuredEnabled != null) {
            logger.info("[BelieveManager][enableSipFeatureForCurrentUserIfEligible] skipped: configured source={} enabled={}", source, configuredEnabled);
            return false;
        }
        if (!getSipManager().isPlatformRuntimeSupported()) {
            logger.info("[BelieveManager][enableSipFeatureForCurrentUserIfEligible] skipped: platform unsupported source={}", source);
            return false;
        }

        String myJid = BelieveManager.getSessionManager().getStrUserBareJid();
        if (StringUtils.isBlank(myJid)) {
            logger.warn("[BelieveManager][enableSipFeatureForCurrentUserIfEligible] skipped: self bare JID empty source={}", source);
            return false;
        }

        VCardInfo myVCard = loadSelfVCardForSipInit(myJid);
        if (!hasFixedSipRegistrationInfo(myVCard)) {
            logger.info("[BelieveManager][enableSipFeatureForCurrentUserIfEligible] skipped: incomplete fixed SIP registration source={} jid={}",
                    source, myJid);
            return false;
        }

        // initSipAfterLogin returns early when isSipFeatureEnabled is false, so the toggle is set
        // before it is called.
        SipFeatureToggle.setEnabled(true);
        initSipAfterLogin(myVCard);
        // The change event is fired only on request, letting a caller that is already reacting to
        // a change avoid firing it again.
        if (notifyOthers) {
            SipFeatureEventBus.fireSipFeatureChanged(true);
        }
        logger.info("[BelieveManager][enableSipFeatureForCurrentUserIfEligible] enabled source={} jid={}", source, myJid);
        return true;
    }

    /**
     * Uses the same VCard lookup as the enabling path, including the session-cache fallback, so
     * both give the same answer for the same state.
     */
    public static boolean hasCurrentUserFixedSipRegistrationInfo() {
        String myJid = BelieveManager.getSessionManager().getStrUserBareJid();
        if (StringUtils.isBlank(myJid)) {
            return false;
        }
        return hasFixedSipRegistrationInfo(loadSelfVCardForSipInit(myJid));
    }

    /**
     * 登录成功后尝试初始化 SIP 协议栈。
     */
    public static void initSipAfterLogin(VCardInfo myVCard) {
        // The VCard is passed through even if null; only its SIP account is logged here.
        if (!isSipFeatureEnabled()) {
            logger.info("[BelieveManager][initSipAfterLogin] skipped: SIP feature disabled");
            return;
        }
        logger.info("[BelieveManager][initSipAfterLogin] sipAccount={}", myVCard != null ? myVCard.getSipAccount() : null);
        getSipManager().initAndRegister(myVCard);
    }

    /**
     * 从本地数据库加载当前用户 VCard，并触发 SIP 初始化。
     */
    public static void initSipForCurrentUser() {
        // Any exception from the lookup or from SIP initialisation is logged and swallowed, so
        // callers never see a failure. A missing VCard only produces a warning.
        if (!isSipFeatureEnabled()) {
            logger.info("[BelieveManager][initSipForCurrentUser] skipped: SIP feature disabled");
            return;
        }
        try {
            String myJid = BelieveManager.getSessionManager().getStrUserBareJid();
            if (StringUtils.isBlank(myJid)) {
                logger.warn("[BelieveManager][initSipForCurrentUser] skipped: self bare JID empty");
                return;
            }
            VCardInfo myVCard = loadSelfVCardForSipInit(myJid);
            if (myVCard != null) {
                initSipAfterLogin(myVCard);
            } else {
                logger.warn("[BelieveManager][initSipForCurrentUser] myVCard not found, jid={}", myJid);
            }
        } catch (Exception e) {
            logger.error("[BelieveManager][initSipForCurrentUser] failed", e);
        }
    }

    /**
     * Migrates a legacy VCard alias for the JID before reading the database. If the database VCard
     * lacks fixed SIP registration data, the session's cached info is tried. A database read
     * failure is logged and treated as no VCard.
     */
    private static VCardInfo loadSelfVCardForSipInit(String myJid) {
        VCardInfo myVCard = null;
        BelieveAPI.migrateLegacyVCardAlias(myJid);
        try {
            myVCard = VCardInfoDAO.findByJid(myJid);
        } catch (Exception e) {
            logger.warn("[BelieveManager][initSipForCurrentUser] load self VCard from DB failed jid={}", myJid, e);
        }
        if (!hasFixedSipRegistrationInfo(myVCard)) {
            JsonObject cachedInfo = BelieveManager.getSessionManager().getBelieveInfo(myJid);
            if (cachedInfo != null && !cachedInfo.isJsonNull()) {
                VCardInfo cachedVCard = VCardInfoDAO.fromJsonObject(myJid, cachedInfo);
                // The cached copy replaces the database copy only when there was none or when the
                // cached copy has SIP data. A database VCard without SIP data is therefore kept
                // over a cached one that also lacks it.
                if (myVCard == null || hasFixedSipRegistrationInfo(cachedVCard)) {
                    // 数据库中的 VCard 缺少 SIP 注册信息时，改用会话缓存中的 VCard。
                    myVCard = cachedVCard;
                    logger.info("[BelieveManager][initSipForCurrentUser] fallback self VCard from SessionManager cache, jid={} hasSipInfo={}",
                            myJid, hasFixedSipRegistrationInfo(myVCard));
                }
            }
        }
        return myVCard;
    }

    private static boolean hasFixedSipRegistrationInfo(VCardInfo vCardInfo) {
        return SipManager.canUseFixedSipRegistration(vCardInfo);
    }

    /**
     * Nulling the field after shutdown makes the next getSipManager fetch a manager again. It does
     * nothing if none was obtained.
     */
    public static void shutdownSip() {
        if (sipManager != null) {
            sipManager.shutdown();
            sipManager = null;
        }
    }

}
