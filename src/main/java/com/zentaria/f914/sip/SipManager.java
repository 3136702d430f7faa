/*
 * Runs SIP voice calls for the desktop client: it builds a platform SIP adapter on first use,
 * registers accounts, reacts to XMPP call signalling, drives outgoing, incoming, manual and
 * conference calls, and shows the JavaFX incoming and active call windows. Adapter and network
 * work is queued on one single-threaded daemon executor, while adapter callbacks and window
 * changes move to the FX thread through Platform.runLater. Volatile fields such as callState,
 * currentCallInfo, sdkCallStateObserved and registrationState carry a call's progress between XMPP
 * handlers, the worker and adapter callbacks. When a call ends, handleCallEnded resets this state
 * and hands the finished call to a post-call thread.
 */
package com.zentaria.f914.sip;

import com.zentaria.f914.api.ApiService;
import com.zentaria.f914.api.RetrofitClient;
import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatPersist;
import com.zentaria.f914.dao.SipCallRecordDAO;
import com.zentaria.f914.dao.VCardInfoDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.ChatManagers;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.messages.ChatRoomHandler;
import com.zentaria.f914.messages.MultiCallInviteTarget;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.SipCallContactInfo;
import com.zentaria.f914.models.SipCallRecordInfo;
import com.zentaria.f914.models.UserInfo;
import com.zentaria.f914.models.VCardInfo;
import com.zentaria.f914.sip.model.DynamicSipUser;
import com.zentaria.f914.sip.runtime.SipAudioDevice;
import com.zentaria.f914.sip.runtime.SipPlatformAdapter;
import com.zentaria.f914.sip.runtime.SipPlatformCallState;
import com.zentaria.f914.sip.runtime.SipRegistrationState;
import com.zentaria.f914.sip.runtime.SipRuntimeAdapterFactory;
import com.zentaria.f914.sip.runtime.impl.MacExternalBridgeSipAdapter;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.BelieveAppUrlSupport;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.DialogUtils;
import com.zentaria.f914.util.JsonUtils;
import com.zentaria.f914.util.MessageOwnershipResolver;
import com.zentaria.f914.util.StringCUtils;
import com.zentaria.f914.util.UserAgentUtils;
import com.zentaria.f914.util.XMLUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javafx.application.Platform;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.commons.lang3.StringUtils;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Response;

/**
 * SIP 电话功能单例管理器
 *
 * 职责：
 *   - 管理当前运行环境的 SIP 适配层生命周期（初始化、注册、注销、通话控制）
 *   - 处理 XMPP 消息中的 SIP 呼叫信令（sip_registe / sip_audioCall）
 *   - 提供 API 辅助方法（动态分机获取、归还、通话记录保存）
 *   - 管理来电弹窗和通话中弹窗的生命周期
 *   - 拨号、接听或 adapter 初始化失败时只记录日志，不向外抛出
 */
public class SipManager {

    private static final Logger logger = LoggerFactory.getLogger(SipManager.class);
    /**
     * Prefix passed as the first argument of every log line in this class, so its messages can be
     * filtered together.
     */
    private static final String TAG = "[BelieveTrace][SipManager]";

    /**
     * Content type of every JSON request body this class posts through ApiService: dynamic
     * extension requests, extension returns and call log saves.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Default source parameter for API calls. requestDynamicSipWithFallback tries this value first
     * and API_SOURCE_DESKTOP only after both payload forms fail with it.
     */
    private static final String API_SOURCE = "civet";
    private static final String API_SOURCE_DESKTOP = "winDesktop";
    /**
     * Sent as the debug parameter on every ApiService call made here.
     */
    private static final String API_DEBUG = "true";

    // ───── 单例 ─────
    private static final ReentrantLock instanceLock = new ReentrantLock();
    /**
     * Volatile so the unlocked read in getInstance sees a fully built manager once another thread
     * has published it under instanceLock.
     */
    private static volatile SipManager instance;

    // ───── SIP 线程池：所有 SIP 操作在子线程执行，不阻塞 JavaFX UI 和 XMPP 线程 ─────
    private final ExecutorService sipThreadPool = Executors.newSingleThreadExecutor(r -> {
        // The executor has one thread, so tasks submitted to sipThreadPool run one at a time in
        // submission order. For example, a register and makeCall inside one outgoing-call task
        // never interleave with a hangup task queued after it.
        Thread t = new Thread(r, "sip-worker");
        // Daemon thread, so SIP tasks still queued at exit do not keep the JVM alive.
        t.setDaemon(true);
        return t;
    });

    /**
     * Raised by answerCall, declineCall and hangupCall. An answer attempt keeps the value it took;
     * if the counter has moved on by the time the incoming call is ready, a later user action has
     * superseded that answer and it is dropped.
     */
    private final AtomicInteger pendingAnswerToken = new AtomicInteger();
    /**
     * Token of an answer pressed before the Mac bridge reported the INVITE; -1 means none.
     * handleCallStateChanged auto-answers when INCOMING_RECEIVED arrives while this still equals
     * pendingAnswerToken.
     */
    private volatile int pendingBridgeAnswerToken = -1;
    /**
     * Epoch milliseconds until which a late INCOMING_RECEIVED is hung up on arrival instead of
     * ringing. declineCall sets it when the user declined before the SIP stack saw the call; 0
     * means no suppression.
     */
    private volatile long ignoreIncomingInviteUntilMs = 0L;

    /**
     * The answer wait polls every MAC_BRIDGE_ANSWER_POLL_MS for up to MAC_BRIDGE_ANSWER_WAIT_MS,
     * which is about 8000 / 150 = 53 polls before giving up.
     */
    private static final long MAC_BRIDGE_ANSWER_WAIT_MS = 8000L;
    private static final long MAC_BRIDGE_ANSWER_POLL_MS = 150L;
    /**
     * Length of the suppression window opened by declineCall: an INVITE arriving up to 5 seconds
     * after the decline is hung up.
     */
    private static final long MAC_BRIDGE_LATE_INVITE_IGNORE_MS = 5_000L;

    /**
     * Caller number the suppression window applies to. When it is null or blank, any incoming
     * number inside the window is suppressed.
     */
    private volatile String ignoreIncomingInviteCallerSipNum;

    /**
     * Every adapter call goes through this wrapper, so the platform adapter is created on its
     * first real use rather than when the singleton is built.
     */
    private final LazySipPlatformAdapter sipAdapter = new LazySipPlatformAdapter();
    /**
     * Last state reported by onRegistrationStateChanged, written on the FX thread. It stays OTHER
     * until the first callback and is reset to OTHER by registerManual, unregisterManual and
     * shutdown.
     */
    private volatile SipRegistrationState registrationState = SipRegistrationState.OTHER;

    // ───── 状态 ─────
    private volatile SipCallState callState = SipCallState.IDLE;
    /**
     * The single call being tracked, null between calls. Each new incoming or outgoing flow
     * replaces it, XMPP and SIP events for one call fill it in step by step, and handleCallEnded
     * hands it to the post-call thread and clears it.
     */
    private volatile SipCallInfo currentCallInfo = null;
    /**
     * True once the adapter has reported any call state for the current call. It separates calls
     * known only from XMPP signalling from calls the SIP stack has seen, and it is reset when a
     * call ends or the account is unregistered.
     */
    private volatile boolean sdkCallStateObserved = false;
    /**
     * Set only after initialize returns. unregisterManual and shutdown clear it, so the next SIP
     * operation initializes the adapter again.
     */
    private volatile boolean sdkInitialized = false;
    /**
     * Copy of the account last registered through initAndRegister or registerManual. getSelfVCard
     * and safeFindVCard fall back to it when no stored vCard exists for the signed-in JID.
     */
    private volatile VCardInfo primaryRegisteredVCard = null;
    /**
     * Status texts for the UI, trimmed and never null; they are written only through
     * updateRegistrationMessage and updateCallMessage.
     */
    private volatile String lastRegistrationMessage = "";
    private volatile String lastCallMessage = "";
    /**
     * Immutable output device list from the last refreshAudioDevices; empty until that has run
     * after initialization.
     */
    private volatile List<SipAudioDevice> audioDevices = List.of();

    // ───── UI 引用 ─────
    private javafx.stage.Stage incomingStage;
    /**
     * Window and controller references are set by the show methods and cleared by the close
     * methods. A null stage means that window is not open, and the flow decisions check these
     * fields before opening a second window.
     */
    private javafx.stage.Stage activeStage;
    private com.zentaria.f914.sip.ui.IncomingCallController incomingCallController;
    private com.zentaria.f914.sip.ui.ActiveCallController activeCallController;

    /**
     * Private so getInstance is the only way to build the manager. No adapter is created here;
     * that waits for the first SIP operation.
     */
    private SipManager() {
        logger.info("{} created with lazy SIP runtime adapter", TAG);
    }

    /**
     * Double-checked locking: the unlocked null check avoids taking the lock once the manager
     * exists, and the second check under the lock stops two threads that both saw null from
     * building two managers.
     */
    public static SipManager getInstance() {
        if (instance == null) {
            instanceLock.lock();
            try {
                if (instance == null) {
                    instance = new SipManager();
                }
            } finally {
                instanceLock.unlock();
            }
        }
        return instance;
    }

    /**
     * Forwards SipPlatformAdapter calls to the adapter chosen by SipRuntimeAdapterFactory,
     * creating it on demand. Teardown and query methods (unregister, setMicrophoneMuted, isInCall,
     * getCurrentRemoteAddress) use currentDelegate instead and do nothing or return false or null
     * when no adapter exists, so shutting down never creates an adapter just to unregister it.
     */
    private final class LazySipPlatformAdapter implements SipPlatformAdapter {

        /**
         * Volatile so the fast path in delegate() can read it without the lock; it is assigned
         * once and never set back to null.
         */
        private volatile SipPlatformAdapter delegate;

        /**
         * Creates the adapter at most once per wrapper: the unlocked read returns an existing
         * delegate, and the second read inside the synchronized block stops two first callers from
         * both invoking the factory.
         */
        private SipPlatformAdapter delegate() {
            SipPlatformAdapter current = delegate;
            if (current != null) {
                return current;
            }
            synchronized (this) {
                current = delegate;
                if (current == null) {
                    current = SipRuntimeAdapterFactory.createDefaultAdapter();
                    delegate = current;
                    logger.info("{} created adapter={} supported={} reason={}",
                            TAG,
                            current.getClass().getName(),
                            current.isSupported(),
                            current.isSupported() ? "" : current.getUnsupportedReason());
                }
                return current;
            }
        }

        /**
         * Returns null until delegate() has created the adapter; used where forcing creation would
         * be pointless.
         */
        private SipPlatformAdapter currentDelegate() {
            return delegate;
        }

        @Override
        public void initialize(String userAgent, SipPlatformCallback callback) throws Exception {
            delegate().initialize(userAgent, callback);
        }

        @Override
        public boolean register(String sipAccount, String sipPwd, String sipServer) throws Exception {
            return delegate().register(sipAccount, sipPwd, sipServer);
        }

        @Override
        public void makeCall(String dialUri) throws Exception {
            delegate().makeCall(dialUri);
        }

        @Override
        public void answerCall() throws Exception {
            delegate().answerCall();
        }

        @Override
        public void hangupCall() throws Exception {
            delegate().hangupCall();
        }

        @Override
        public void unregister() throws Exception {
            // Without an adapter nothing can have been registered through this wrapper, because
            // register always goes through delegate().
            SipPlatformAdapter current = currentDelegate();
            if (current != null) {
                current.unregister();
            }
        }

        @Override
        public void setMicrophoneMuted(boolean muted) throws Exception {
            SipPlatformAdapter current = currentDelegate();
            if (current != null) {
                current.setMicrophoneMuted(muted);
            }
        }

        @Override
        public void inviteConference(List<String> participants) throws Exception {
            delegate().inviteConference(participants);
        }

        @Override
        public void removeConferenceParticipant(String sipNum) throws Exception {
            delegate().removeConferenceParticipant(sipNum);
        }

        @Override
        public void setAudioDevice(String deviceToken) throws Exception {
            delegate().setAudioDevice(deviceToken);
        }

        @Override
        public List<SipAudioDevice> getAudioDevices() throws Exception {
            return delegate().getAudioDevices();
        }

        @Override
        public List<SipAudioDevice> getAudioInputDevices() throws Exception {
            return delegate().getAudioInputDevices();
        }

        @Override
        public void setAudioInputDevice(String deviceToken) throws Exception {
            delegate().setAudioInputDevice(deviceToken);
        }

        @Override
        public void sendDtmf(char c) throws Exception {
            delegate().sendDtmf(c);
        }

        @Override
        public boolean isInCall() {
            SipPlatformAdapter current = currentDelegate();
            return current != null && current.isInCall();
        }

        @Override
        public String getCurrentRemoteAddress() {
            SipPlatformAdapter current = currentDelegate();
            return current != null ? current.getCurrentRemoteAddress() : null;
        }

        /**
         * Forces creation, so the first support check, for example from isRuntimeSupported or
         * initAndRegister, builds the platform adapter.
         */
        @Override
        public boolean isSupported() {
            return delegate().isSupported();
        }

        @Override
        public String getUnsupportedReason() {
            return delegate().getUnsupportedReason();
        }
    }

    /**
     * Used only for logging; it reports a placeholder instead of forcing the adapter to be
     * created.
     */
    private String getAdapterClassName() {
        SipPlatformAdapter current = sipAdapter.currentDelegate();
        return current != null ? current.getClass().getName() : "lazy-not-initialized";
    }

    /**
     * False until the adapter exists. It selects the Mac-specific answer wait in answerCall and
     * the fallback window in maybeShowIncomingWindowFromXmpp.
     */
    private boolean isMacBridgeAdapter() {
        return sipAdapter.currentDelegate() instanceof MacExternalBridgeSipAdapter;
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    //  初始化与注册
    // ═══════════════════════════════════════════════════════════════════════════════

    /**
     * 用用户 SIP 信息初始化 SIP 环境并注册。
     * 在子线程执行，不阻塞 XMPP/UI。
     *
     * @param myVCardInfo 当前登录用户的 VCardInfo（包含 SIP 信息）
     */
    public void initAndRegister(VCardInfo myVCardInfo) {
        if (!SipFeatureToggle.isEnabled()) {
            logger.info("{} initAndRegister skipped: SIP feature disabled", TAG);
            return;
        }
        if (myVCardInfo == null) {
            logger.warn("{} initAndRegister skipped: myVCardInfo is null", TAG);
            return;
        }
        // The copy is kept even when the runtime is unsupported or the SIP fields below turn out
        // incomplete, so later getSelfVCard and safeFindVCard fallbacks can still see this user's
        // SIP data.
        primaryRegisteredVCard = cloneVCardInfo(myVCardInfo);
        if (!sipAdapter.isSupported()) {
            logger.info("{} initAndRegister skipped: unsupported SIP runtime, reason={}",
                    TAG, sipAdapter.getUnsupportedReason());
            return;
        }

        String account = myVCardInfo.getSipAccount();
        String pwd     = myVCardInfo.getSipPwd();
        String domain  = myVCardInfo.getSipDomain();
        String port    = myVCardInfo.getSipPort();

        // A phoneLevel other than 1 is only logged; registration still goes ahead. canUseFixedSip,
        // in contrast, requires phoneLevel 1, so such an account can be registered here but is not
        // used for fixed outgoing calls.
        if (myVCardInfo.getPhoneLevel() != 1) {
            logger.debug("{} initAndRegister auto-register override phoneLevel={} account={} sipNum={}",
                    TAG, myVCardInfo.getPhoneLevel(), account, myVCardInfo.getSipNum());
        }

        // Port may be blank; buildServerString then uses the domain alone as the server string.
        if (isBlank(account) || isBlank(pwd) || isBlank(domain)) {
            logger.warn("{} initAndRegister skipped: incomplete SIP info account={} domain={}",
                    TAG, account, domain);
            return;
        }

        // Runs on the SIP worker, so the caller returns at once; failures are logged and never
        // reach the caller.
        sipThreadPool.submit(() -> {
            long t = System.currentTimeMillis();
            logger.info("{} [initAndRegister] start account={} domain={} port={}",
                    TAG, account, domain, port);
            try {
                ensureSdkInitialized();
                String server = buildServerString(domain, port);
                // REGISTERING is set before register so onRegistrationStateChanged can later move
                // it to REGISTERED on OK or back to IDLE on FAILED.
                callState = SipCallState.REGISTERING;
                boolean ok = sipAdapter.register(account, pwd, server);
                logger.info("{} [initAndRegister] register sent={} cost={}ms",
                        TAG, ok, System.currentTimeMillis() - t);
            } catch (Exception e) {
                logger.error("{} [initAndRegister] error", TAG, e);
                // Any failure, including an adapter initialization failure from
                // ensureSdkInitialized, returns the state to IDLE without rethrowing.
                callState = SipCallState.IDLE;
                // 注册失败不影响 XMPP
            }
        });
    }

    /**
     * Initializes the adapter once with the callback from buildCallback. sdkInitialized is set
     * only after initialize returns, so a failure leaves it false and the next caller retries. An
     * unsupported runtime throws UnsupportedOperationException before initialize is tried, and any
     * Throwable from initialize is wrapped in IllegalStateException. Synchronized so two threads
     * cannot initialize at the same time.
     */
    private synchronized void ensureSdkInitialized() {
        if (sdkInitialized) {
            return;
        }
        if (!sipAdapter.isSupported()) {
            throw new UnsupportedOperationException(sipAdapter.getUnsupportedReason());
        }
        logger.info("{} [ensureSdkInitialized] adapter={} supported={}",
                TAG,
                getAdapterClassName(),
                sipAdapter.isSupported());
        long t = System.currentTimeMillis();
        try {
            sipAdapter.initialize("BelievePC", buildCallback());
            sdkInitialized = true;
        } catch (Throwable e) {
            throw new IllegalStateException("Failed to initialize SIP runtime adapter", e);
        }
        logger.info("{} [ensureSdkInitialized] done cost={}ms", TAG, System.currentTimeMillis() - t);
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    //  XMPP SIP 信令处理
    // ═══════════════════════════════════════════════════════════════════════════════

    /**
     * 处理 XMPP 消息中的 SIP 信令。
     * 注册与网络操作在 sipThreadPool 子线程执行。
     *
     * @param msgBody 原始 XMPP 消息体（XML）
     */
    public void onIncomingXmppSipCall(String msgBody) {
        // Callers without a sender JID pass an empty one; the dynamic recovery path in
        // handleIncomingSipAudioCall then does not run.
        onIncomingXmppSipCall(msgBody, "");
    }

    public void onIncomingXmppSipCall(String msgBody, String fromJid) {
        if (!SipFeatureToggle.isEnabled()) {
            logger.info("{} [onIncomingXmppSipCall] skipped: SIP feature disabled", TAG);
            return;
        }
        // 消息体中可能带有 SIP 密码，只记录长度
        logger.info("{} [onIncomingXmppSipCall] fromJid={} bodyLength={}", TAG, fromJid,
                msgBody == null ? 0 : msgBody.length());

        if (!sipAdapter.isSupported()) {
            logger.warn("{} [onIncomingXmppSipCall] skipped: adapter unsupported reason={}",
                    TAG, sipAdapter.getUnsupportedReason());
            return;
        }

        // The type is matched in plain JSON form and in escaped form, where the quotes appear as
        // \" because the JSON sits inside a string, for three spellings of the register type. For
        // example, a body containing \"type\":\"sip_register\" sets isSipRegister.
        boolean isSipRegister = msgBody.contains("\"type\":\"sip_registe\"")
                || msgBody.contains("\\\"type\\\":\\\"sip_registe\\\"")
                || msgBody.contains("\"type\":\"sipRegister\"")
                || msgBody.contains("\\\"type\\\":\\\"sipRegister\\\"")
                || msgBody.contains("\"type\":\"sip_register\"")
                || msgBody.contains("\\\"type\\\":\\\"sip_register\\\"");

        // An audio call is also recognised from the CALL_TYPE XML element, not only from a JSON
        // type field.
        boolean isSipAudioCall = msgBody.contains("\"type\":\"sip_audioCall\"")
                || msgBody.contains("\\\"type\\\":\\\"sip_audioCall\\\"")
                || msgBody.contains("<CALL_TYPE>sip_audioCall</CALL_TYPE>");

        logger.info("{} [onIncomingXmppSipCall] isSipRegister={} isSipAudioCall={}", TAG, isSipRegister, isSipAudioCall);

        // Signalling is normally accepted only in IDLE or REGISTERED. The exception is a further
        // sip_audioCall while already INCOMING, which is let through so its caller data can be
        // merged into the ringing call; a sip_registe message in INCOMING is skipped.
        boolean allowIncomingMetadataUpdate = callState == SipCallState.INCOMING && isSipAudioCall;
        if (!allowIncomingMetadataUpdate && callState != SipCallState.IDLE && callState != SipCallState.REGISTERED) {
            logger.warn("{} [onIncomingXmppSipCall] skipped: already in state={}", TAG, callState);
            return;
        }

        // Register messages carry their credentials as JSON inside the STRING element, while audio
        // call messages carry plain XML elements, so the two branches parse differently.
        if (isSipRegister) {
            // JSON 格式解析
            JsonObject json = extractJsonFromStringField(msgBody);
            if (json != null) {
                handleIncomingSipRegister(json);
            } else {
                logger.warn("{} [onIncomingXmppSipCall] sip_registe but no valid JSON in STRING field", TAG);
            }
        } else if (isSipAudioCall) {
            // XML 直接提取字段（TEL 为对方 sip 号，civetSender 为对方显示名）
            String callerTel = extractXmlField(msgBody, "TEL");         // 对方电话号码
            String callerName = extractXmlField(msgBody, "civetSender"); // 对方显示名
            String isDynStr = extractXmlField(msgBody, "isDynamic");
            // isDynamic is true only when the element text equals "true" ignoring case; a missing
            // element gives false.
            boolean isDynamic = "true".equalsIgnoreCase(isDynStr);
            logger.info("{} [onIncomingXmppSipCall] sip_audioCall callerTel={} callerName={} isDynamic={}",
                    TAG, callerTel, callerName, isDynamic);
            handleIncomingSipAudioCall(callerTel, callerName, isDynamic, msgBody, fromJid);
        }
    }

    /**
     * 处理 sip_audioCall 来电信令。
     * 消息中带有 SIP 凭据（sip_account/sip_pwd/sip_ip/sip_port/call_id）时直接注册；
     * 否则按需尝试动态接口或直接显示来电窗口。
     *
     * @param callerTel  来电方 SIP 号码（来自 TEL 字段）
     * @param callerName 来电方显示名（来自 civetSender 字段）
     * @param isDynamic  是否动态分机
     * @param msgBody    原始 XMPP 消息体
     */
    private void handleIncomingSipAudioCall(String callerTel, String callerName,
                                            boolean isDynamic, String msgBody,
                                            String callerJid) {
        String sipAccount = extractXmlField(msgBody, "sip_account");
        String sipPwd     = extractXmlField(msgBody, "sip_pwd");
        String sipIp      = extractXmlField(msgBody, "sip_ip");
        String sipPort    = extractXmlField(msgBody, "sip_port");
        String callId     = extractXmlField(msgBody, "call_id");
        // Both JIDs are reduced to bare form, dropping any resource after '/', so later
        // comparisons with contacts and API usernames match.
        String selfJid    = normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
        String normalizedCallerJid = normalizeBareJid(callerJid);

        logger.info("{} [handleIncomingSipAudioCall] callerTel={} callerName={} isDynamic={} callId={} sipAccount={} sipIp={}:{}",
                TAG, callerTel, callerName, isDynamic, callId, sipAccount, sipIp, sipPort);

        // An open incoming window or an SDK-observed INCOMING or CONNECTED state means this XMPP
        // message arrived after the SIP INVITE. Only its caller data is merged into the existing
        // call, instead of starting a second flow that would replace currentCallInfo.
        if (shouldMergeIncomingXmppIntoExistingFlow()) {
            SipCallInfo existingInfo = mergeIncomingXmppMetadata(normalizedCallerJid, selfJid, callerTel, callerName);
            logger.info("{} [handleIncomingSipAudioCall] incoming flow already established, merge XMPP info only callerJid={} callerTel={} callState={} incomingUiShowing={} sdkObserved={}",
                    TAG, normalizedCallerJid, callerTel, callState, isIncomingWindowShowing(), sdkCallStateObserved);
            if (existingInfo != null) {
                sipThreadPool.submit(() -> enrichCallerInfo(existingInfo, callerTel));
                refreshIncomingWindowIfShowing(resolveIncomingDisplayNumber(callerTel, existingInfo), existingInfo);
            }
            return;
        }

        // 重置并填充 currentCallInfo
        SipCallInfo info = new SipCallInfo();
        // New incoming record with owner false, marking the remote side as caller. A missing TEL
        // becomes "Unknown", and the remote name falls back from civetSender to TEL to "Unknown".
        info.setOwner(false);
        info.setDynamic(isDynamic);
        info.setCallId(callId);
        info.setCallerJid(normalizedCallerJid);
        info.setReceiverJid(selfJid);
        info.setCallerSipNum(isBlank(callerTel) ? "Unknown" : callerTel);   // 来电方号码
        info.setRemoteName(isBlank(callerName) ? (isBlank(callerTel) ? "Unknown" : callerTel) : callerName);
        currentCallInfo = info;
        // Reset so later checks know the SIP stack has not yet reported this call.
        sdkCallStateObserved = false;
        logger.info("{} [callInfo][incoming_init] owner={} dynamic={} callId={} callerJid={} receiverJid={} callerSipNum={} receiverSipNum={} remoteName={}",
                TAG, info.isOwner(), info.isDynamic(), info.getCallId(), info.getCallerJid(), info.getReceiverJid(),
                info.getCallerSipNum(), info.getReceiverSipNum(), info.getRemoteName());

        // Three levels of self registration: fixed means a complete vCard with phoneLevel 1,
        // restorable means account, password and domain are present, and active means restorable
        // with registrationState OK.
        boolean hasFixedRegistration = hasPrimaryFixedRegistration();
        boolean activeRegistration = hasActivePrimaryRegistration();
        boolean hasRestorableRegistration = hasRestorablePrimaryRegistration();
        // With the primary registration live and a non-dynamic call, the SIP INVITE is expected on
        // that registration and handleIncomingReceived will show the window, so only caller
        // enrichment is queued here.
        if (!isDynamic && activeRegistration) {
            logger.debug("{} [handleIncomingSipAudioCall] primary SIP registration active, wait for SIP INVITE fixed={} restorable={} registrationState={} callState={}",
                    TAG, hasFixedRegistration, hasRestorableRegistration, registrationState, callState);
            sipThreadPool.submit(() -> enrichCallerInfo(info, callerTel));
            return;
        }
        // Credentials exist but registration is not OK yet; this is only logged and the
        // XMPP-driven path below continues.
        if (!isDynamic && hasRestorableRegistration) {
            logger.info("{} [handleIncomingSipAudioCall] primary SIP credentials exist but registration not active yet, fallback to XMPP incoming UI registrationState={} callState={}",
                    TAG, registrationState, callState);
        }
        if (!isDynamic) {
            logFixedRegistrationState("handleIncomingSipAudioCall");
        }

        // 使用消息中携带的完整 SIP 凭据直接注册接听
        if (!isBlank(sipAccount) && !isBlank(sipPwd) && !isBlank(sipIp)) {
            // The message carries credentials, so this client registers with them on the worker.
            // REGISTERING is set now so onIncomingXmppSipCall rejects other signalling until the
            // registration result arrives.
            callState = SipCallState.REGISTERING;
            String displayNum = isBlank(callerTel) ? "Unknown" : callerTel;
            String acc = sipAccount, pwd = sipPwd, ip = sipIp, port = sipPort;
            sipThreadPool.submit(() -> {
                // Checked again on the worker because an INVITE may have been handled while this
                // task waited in the queue.
                if (shouldMergeIncomingXmppIntoExistingFlow()) {
                    SipCallInfo existingInfo = mergeIncomingXmppMetadata(normalizedCallerJid, selfJid, callerTel, callerName);
                    logger.info("{} [handleIncomingSipAudioCall] skip XMPP-triggered register: incoming flow already established callerJid={} callerTel={}",
                            TAG, normalizedCallerJid, callerTel);
                    if (existingInfo != null) {
                        enrichCallerInfo(existingInfo, callerTel);
                        refreshIncomingWindowIfShowing(resolveIncomingDisplayNumber(callerTel, existingInfo), existingInfo);
                    }
                    return;
                }
                // 查本地 vcard / 接口补充来电方头像和昵称
                enrichCallerInfo(info, callerTel);
                try {
                    ensureSdkInitialized();
                    String server = buildServerString(ip, port);
                    boolean ok = sipAdapter.register(acc, pwd, server);
                    logger.info("{} [handleIncomingSipAudioCall] register sent={} server={}", TAG, ok, server);
                    // Shows a window from the XMPP data only when the Mac bridge adapter is in
                    // use; for other adapters maybeShowIncomingWindowFromXmpp returns at once and
                    // the window waits for the INVITE.
                    if (ok) {
                        maybeShowIncomingWindowFromXmpp(displayNum);
                    }
                } catch (Exception e) {
                    logger.error("{} [handleIncomingSipAudioCall] register error", TAG, e);
                    // A registration failure drops the call entirely; no window is shown.
                    callState = SipCallState.IDLE;
                    currentCallInfo = null;
                }
            });
        } else {
            // 无 SIP 凭据：动态来电时通过动态接口补凭据注册；
            // 本机无固定分机时等待 SIP INVITE，其余情况直接弹出来电窗口。
            logger.warn("{} [handleIncomingSipAudioCall] no SIP credentials in XMPP message callerJid={} hasFixedRegistration={}",
                    TAG, callerJid, hasFixedRegistration);
            // Queued before the recovery task below, so on the single worker the enrichment runs
            // first.
            sipThreadPool.submit(() -> enrichCallerInfo(info, callerTel));
            if (isDynamic && !isBlank(callerJid)) {
                logger.info("{} [handleIncomingSipAudioCall] dynamic incoming XMPP without credentials, trigger fallback register callerJid={} hasFixedRegistration={}",
                        TAG, callerJid, hasFixedRegistration);
                // With a fixed registration the state becomes INCOMING and the window is shown
                // below at once; without one the state is REGISTERING, only the Mac fallback
                // window may appear, and the INVITE after the recovery registration drives the
                // rest.
                callState = hasFixedRegistration ? SipCallState.INCOMING : SipCallState.REGISTERING;
                sipThreadPool.submit(() -> tryRecoverIncomingDynamicRegistration(info, callerJid, callerTel));
                if (!hasFixedRegistration) {
                    maybeShowIncomingWindowFromXmpp(isBlank(callerTel) ? "Unknown" : callerTel);
                    logger.info("{} [handleIncomingSipAudioCall] wait for SIP INVITE after fallback register callerJid={}",
                            TAG, callerJid);
                    return;
                }
            } else {
                // Not dynamic, or no caller JID to ask the API with: the call is treated as
                // ringing from the XMPP data alone.
                callState = SipCallState.INCOMING;
            }
            String displayNum = isBlank(callerTel) ? "Unknown" : callerTel;
            // Window creation must run on the FX thread.
            Platform.runLater(() -> showIncomingCallWindow(displayNum));
        }
    }

    /**
     * Recovers credentials for a dynamic incoming call that arrived without them. It asks the API
     * for the caller and self pair, picks the caller and receiver entries, stores the caller's SIP
     * data on info and registers the receiver account, which belongs to this client, so the INVITE
     * can arrive. Every failure is logged and leaves the current state as it is.
     */
    private void tryRecoverIncomingDynamicRegistration(SipCallInfo info, String callerJid, String callerTel) {
        // Same late-message check as in handleIncomingSipAudioCall, repeated because this task may
        // run after an INVITE was handled.
        if (shouldMergeIncomingXmppIntoExistingFlow()) {
            SipCallInfo existingInfo = mergeIncomingXmppMetadata(normalizeBareJid(callerJid), normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid()), callerTel, null);
            logger.info("{} [tryRecoverIncomingDynamicRegistration] skip fallback register: incoming flow already established callerJid={} callerTel={} incomingUiShowing={} sdkObserved={}",
                    TAG, callerJid, callerTel, isIncomingWindowShowing(), sdkCallStateObserved);
            if (existingInfo != null) {
                enrichCallerInfo(existingInfo, callerTel);
                refreshIncomingWindowIfShowing(resolveIncomingDisplayNumber(callerTel, existingInfo), existingInfo);
            }
            return;
        }

        String selfJid = normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
        if (isBlank(selfJid)) {
            logger.warn("{} [tryRecoverIncomingDynamicRegistration] skip: selfJid empty", TAG);
            return;
        }
        try {
            ApiService api = buildSipApiService(resolveSipApiEnv());
            Response<JsonObject> resp = requestDynamicSipWithFallback(api, callerJid, selfJid);
            // Success requires an HTTP success status, a body and resultCode 200 in that body.
            if (!isDynamicSipResponseSuccessful(resp)) {
                logger.warn("{} [tryRecoverIncomingDynamicRegistration] requestDynamicSip failed callerJid={} selfJid={} code={} body={}",
                        TAG, callerJid, selfJid, resp == null ? -1 : resp.code(), resp != null ? resp.body() : null);
                return;
            }

            // The response must hold results.DynamicSip as an array; another shape throws and is
            // caught below.
            JsonArray dynamicArr = resp.body().getAsJsonObject("results").getAsJsonArray("DynamicSip");
            DynamicSipUser callerInfo = null;
            DynamicSipUser receiverInfo = null;
            DynamicSipUser telMatchedCaller = null;
            Gson gson = new Gson();
            DynamicSipUser[] parsedUsers = new DynamicSipUser[dynamicArr.size()];
            String normalizedCallerJid = normalizeBareJid(callerJid).toLowerCase();
            String normalizedReceiverJid = normalizeBareJid(selfJid).toLowerCase();
            String normalizedCallerUserNo = normalizeUserNo(callerJid);
            String normalizedReceiverUserNo = normalizeUserNo(selfJid);
            // Each entry is matched by username against the caller's JID or user number first,
            // then the receiver's. An unmatched entry becomes the caller if none is set yet and it
            // reports isCaller, otherwise it fills an empty receiver slot. A later match
            // overwrites an earlier one.
            for (int i = 0; i < dynamicArr.size(); i++) {
                DynamicSipUser u = gson.fromJson(dynamicArr.get(i), DynamicSipUser.class);
                parsedUsers[i] = u;
                if (u == null) {
                    continue;
                }
                // Also remembers the entry whose SIP number equals the TEL from XMPP; when several
                // match, the last one wins.
                if (!isBlank(callerTel) && callerTel.equals(u.getSipNum())) {
                    telMatchedCaller = u;
                }
                String normalizedUsername = normalizeDynamicSipUsername(u.getUsername());
                if (matchesDynamicSipUser(normalizedUsername, normalizedCallerJid, normalizedCallerUserNo)) {
                    callerInfo = u;
                } else if (matchesDynamicSipUser(normalizedUsername, normalizedReceiverJid, normalizedReceiverUserNo)) {
                    receiverInfo = u;
                } else if (callerInfo == null && u.isCaller()) {
                    callerInfo = u;
                } else if (receiverInfo == null) {
                    receiverInfo = u;
                }
            }

            // A TEL match overrides the username match. If that entry was also chosen as receiver,
            // the receiver becomes the first other non-null entry. Example: entries A with number
            // 1001 and B with 1002, TEL 1001, A matched as receiver by username, so caller is A
            // and receiver becomes B.
            if (telMatchedCaller != null) {
                callerInfo = telMatchedCaller;
                if (callerInfo == receiverInfo) {
                    receiverInfo = null;
                    for (int i = 0; i < dynamicArr.size(); i++) {
                        DynamicSipUser u = parsedUsers[i];
                        if (u != null && u != callerInfo) {
                            receiverInfo = u;
                            break;
                        }
                    }
                }
            }

            // Both roles are required to register; the response holds SIP passwords, so only the
            // entry count is logged.
            if (callerInfo == null || receiverInfo == null) {
                // 响应中含 SIP 密码，只记录条目数
                logger.warn("{} [tryRecoverIncomingDynamicRegistration] missing caller/receiver callerJid={} selfJid={} entries={}",
                        TAG, callerJid, selfJid, dynamicArr.size());
                return;
            }
            // A mismatch with the XMPP TEL is only logged; the API's caller entry is still used.
            if (!isBlank(callerTel) && !callerTel.equals(callerInfo.getSipNum())) {
                logger.warn("{} [tryRecoverIncomingDynamicRegistration] caller sip mismatch expectedTel={} apiCallerSip={} callerJid={} selfJid={}",
                        TAG, callerTel, callerInfo.getSipNum(), callerJid, selfJid);
            }

            // The call id comes from the caller entry, or from the receiver entry when the
            // caller's is blank.
            info.setCallId(StringUtils.defaultIfBlank(callerInfo.getCallId(), receiverInfo.getCallId()));
            info.setCallerJid(callerJid);
            info.setReceiverJid(selfJid);
            info.setCallerSipNum(StringUtils.defaultIfBlank(callerInfo.getSipNum(), callerTel));
            info.setReceiverSipNum(receiverInfo.getSipNum());
            info.setCallerSipAccount(callerInfo.getSipAccount());
            info.setCallerSipPwd(callerInfo.getSipPwd());
            info.setCallerSipIp(callerInfo.getSipIp());
            info.setCallerSipPort(callerInfo.getSipPort());

            // Registers the receiver entry's account, the one assigned to this client for the
            // call, not the caller's.
            ensureSdkInitialized();
            String server = buildServerString(receiverInfo.getSipIp(), receiverInfo.getSipPort());
            boolean ok = sipAdapter.register(receiverInfo.getSipAccount(), receiverInfo.getSipPwd(), server);
            logger.info("{} [tryRecoverIncomingDynamicRegistration] register sent={} callerJid={} selfJid={} callerSip={} receiverSip={} server={}",
                    TAG, ok, callerJid, selfJid, callerInfo.getSipNum(), receiverInfo.getSipNum(), server);
        } catch (Exception ex) {
            logger.error("{} [tryRecoverIncomingDynamicRegistration] failed callerJid={} callerTel={}", TAG, callerJid, callerTel, ex);
        }
    }

    /**
     * Fills in the caller's name and avatar in three steps: local sources by JID and number, the
     * local vCard table by SIP number, and, only if the avatar is still blank, the first result of
     * a remote SIP user search. Each step changes info only through applyIncomingIdentity and
     * refreshes an open incoming window when something changed. It blocks on lookups, so callers
     * run it on the worker. A blank number does nothing.
     */
    private void enrichCallerInfo(SipCallInfo info, String callerTel) {
        if (isBlank(callerTel)) return;

        enrichCallerInfoFromLocalSources(info, info == null ? null : info.getCallerJid(), callerTel);

        // (1) 查本地 vcard_info 表（按 SIP 号码）
        try {
            // Lookup errors are logged at debug level and the next step still runs.
            VCardInfoDAO.findBySipNum(callerTel).ifPresent(v -> {
                boolean updated = applyIncomingIdentity(info, StringUtils.firstNonBlank(v.getFirstname(), v.getNickname()), v.getHeadUrl(), callerTel);
                logger.info("{} [enrichCallerInfo] found in DB tel={} name={} updated={}",
                        TAG, callerTel, info.getRemoteName(), updated);
                if (updated) {
                    refreshIncomingWindowIfShowing(callerTel, info);
                }
            });
        } catch (Exception e) {
            logger.debug("{} [enrichCallerInfo] DB lookup failed tel={}", TAG, callerTel);
        }

        // Only a missing avatar triggers the remote search; a name alone does not stop it.
        if (isBlank(info.getRemoteAvatarUrl())) {
            try {
                List<UserInfo> results = BelieveAPI.getSearchSipUser(callerTel);
                if (results != null && !results.isEmpty()) {
                    UserInfo u = results.get(0);
                    boolean updated = applyIncomingIdentity(info, u.getFn(), u.getHead(), callerTel);
                    logger.info("{} [enrichCallerInfo] API found tel={} name={} head={} updated={}",
                            TAG, callerTel, u.getFn(), u.getHead(), updated);
                    if (updated) {
                        refreshIncomingWindowIfShowing(callerTel, info);
                    }
                }
            } catch (Exception e) {
                logger.debug("{} [enrichCallerInfo] API lookup failed tel={}", TAG, callerTel);
            }
        }
    }

    /**
     * Local-only enrichment: first by caller JID, using the preferred display name from
     * ContactsUtils and resolveLocalAvatarUrlByJid, then by SIP number from the vCard table while
     * the avatar is still blank. The incoming window is refreshed once at the end if anything
     * changed.
     */
    private void enrichCallerInfoFromLocalSources(SipCallInfo info, String callerJid, String callerTel) {
        if (info == null) {
            return;
        }
        boolean updated = false;
        String normalizedCallerJid = normalizeBareJid(callerJid);
        if (!isBlank(normalizedCallerJid)) {
            String preferredName = ContactsUtils.resolvePreferredDisplayName(normalizedCallerJid, callerTel);
            String avatarUrl = resolveLocalAvatarUrlByJid(normalizedCallerJid);
            // |= keeps updated true once any step has changed the info, so one refresh covers both
            // steps.
            updated |= applyIncomingIdentity(info, preferredName, avatarUrl, callerTel);
        }
        if (isBlank(info.getRemoteAvatarUrl()) && !isBlank(callerTel)) {
            try {
                Optional<VCardInfo> localBySip = VCardInfoDAO.findBySipNum(callerTel);
                if (localBySip.isPresent()) {
                    VCardInfo vCardInfo = localBySip.get();
                    updated |= applyIncomingIdentity(info,
                            StringUtils.firstNonBlank(vCardInfo.getFirstname(), vCardInfo.getNickname()),
                            vCardInfo.getHeadUrl(),
                            callerTel);
                }
            } catch (Exception e) {
                logger.debug("{} [enrichCallerInfoFromLocalSources] sip local lookup failed tel={}", TAG, callerTel, e);
            }
        }
        if (updated) {
            logger.info("{} [enrichCallerInfoFromLocalSources] callerJid={} callerTel={} name={} avatar={}",
                    TAG, normalizedCallerJid, callerTel, info.getRemoteName(), info.getRemoteAvatarUrl());
            refreshIncomingWindowIfShowing(resolveIncomingDisplayNumber(callerTel, info), info);
        }
    }

    /**
     * True when an incoming flow already exists, either shown as a window or reported by the SIP
     * stack; XMPP handlers then merge instead of starting over.
     */
    private boolean shouldMergeIncomingXmppIntoExistingFlow() {
        return isIncomingWindowShowing() || hasObservedEstablishedIncomingCall();
    }

    private boolean hasObservedEstablishedIncomingCall() {
        // Requires the SIP stack to have reported the call, so an INCOMING state set only from
        // XMPP does not count.
        return sdkCallStateObserved && (callState == SipCallState.INCOMING || callState == SipCallState.CONNECTED);
    }

    private boolean isIncomingWindowShowing() {
        return incomingStage != null && incomingStage.isShowing();
    }

    /**
     * Merges late XMPP data into currentCallInfo, creating one if none exists, without overwriting
     * established values. Blank JIDs are filled; a different caller JID replaces the stored one
     * only when both reduce to the same user number. Example: stored 1234@a, incoming 1234@b is
     * taken; incoming 5678@b is ignored.
     */
    private SipCallInfo mergeIncomingXmppMetadata(String callerJid, String selfJid, String callerTel, String callerName) {
        SipCallInfo existing = currentCallInfo;
        if (existing == null) {
            existing = new SipCallInfo();
            existing.setOwner(false);
            currentCallInfo = existing;
        }
        existing.setOwner(false);
        if (isBlank(existing.getReceiverJid()) && !isBlank(selfJid)) {
            existing.setReceiverJid(selfJid);
        }
        if (isBlank(existing.getCallerJid()) && !isBlank(callerJid)) {
            existing.setCallerJid(callerJid);
        } else if (!isBlank(callerJid) && !StringUtils.equals(existing.getCallerJid(), callerJid)) {
            String existingUserNo = normalizeUserNo(existing.getCallerJid());
            String incomingUserNo = normalizeUserNo(callerJid);
            if (!isBlank(existingUserNo) && existingUserNo.equalsIgnoreCase(incomingUserNo)) {
                logger.info("{} [mergeIncomingXmppMetadata] replace callerJid {} -> {} for same userNo={}",
                        TAG, existing.getCallerJid(), callerJid, incomingUserNo);
                existing.setCallerJid(callerJid);
            } else {
                logger.warn("{} [mergeIncomingXmppMetadata] keep existing callerJid={} ignore late callerJid={}",
                        TAG, existing.getCallerJid(), callerJid);
            }
        }
        // The "Unknown" placeholder counts as missing and is replaced by the TEL; a different real
        // number is kept and the late TEL is only logged.
        if (isBlank(existing.getCallerSipNum()) || "Unknown".equalsIgnoreCase(existing.getCallerSipNum())) {
            if (!isBlank(callerTel)) {
                existing.setCallerSipNum(callerTel);
            }
        } else if (!isBlank(callerTel) && !StringUtils.equals(existing.getCallerSipNum(), callerTel)) {
            logger.warn("{} [mergeIncomingXmppMetadata] keep existing callerSipNum={} ignore late callerTel={}",
                    TAG, existing.getCallerSipNum(), callerTel);
        }
        // An XMPP name replaces only a placeholder name: blank, "Unknown", or equal to the
        // caller's SIP number. Without a name, a blank remote name becomes the TEL.
        if (!isBlank(callerName)) {
            if (isBlank(existing.getRemoteName()) || "Unknown".equalsIgnoreCase(existing.getRemoteName())
                    || StringUtils.equals(existing.getRemoteName(), existing.getCallerSipNum())) {
                existing.setRemoteName(callerName);
            }
        } else if (isBlank(existing.getRemoteName()) && !isBlank(callerTel)) {
            existing.setRemoteName(callerTel);
        }
        // Local enrichment runs again with the merged JID and number, which may now find a contact
        // the first pass missed.
        enrichCallerInfoFromLocalSources(existing, existing.getCallerJid(), existing.getCallerSipNum());
        return existing;
    }

    /**
     * The number to show: the XMPP TEL, else the stored caller number, else "Unknown".
     */
    private String resolveIncomingDisplayNumber(String callerTel, SipCallInfo info) {
        if (!isBlank(callerTel)) {
            return callerTel;
        }
        if (info != null && !isBlank(info.getCallerSipNum())) {
            return info.getCallerSipNum();
        }
        return "Unknown";
    }

    /**
     * 对端在接听前挂断（XMPP 通知）：
     * 来电待接听或注册中时结束本地通话。
     */
    public void onCallerHungupXmpp() {
        logger.info("{} [onCallerHungupXmpp] caller hung up before answer", TAG);
        // The state check runs on the FX thread, where adapter callbacks also change callState, so
        // it sees the same order of events.
        Platform.runLater(() -> {
            // Only an unanswered call is ended; a connected call ignores this notice.
            if (shouldHandlePendingIncomingHungup()) {
                // markCurrentCallEndReason keeps the first reason, so an earlier local decline is
                // not overwritten by REMOTE_HANGUP.
                markCurrentCallEndReason(SipCallInfo.EndReason.REMOTE_HANGUP);
                handleCallEnded();
            }
        });
    }

    /**
     * 对端拒接（XMPP 通知），仅本端发起呼叫时有意义。
     */
    public void onPeerRejectedXmpp() {
        logger.info("{} [onPeerRejectedXmpp] peer rejected outgoing call", TAG);
        Platform.runLater(() -> {
            // A reject only ends a call this side started that has not connected yet.
            if (callState == SipCallState.OUTGOING || callState == SipCallState.REGISTERING) {
                markCurrentCallEndReason(SipCallInfo.EndReason.REMOTE_REJECT);
                handleCallEnded();
            }
        });
    }

    /**
     * Handles a register message: with complete credentials it prepares a dynamic incoming call
     * and registers the pushed account on the worker, waiting silently for the INVITE. Account,
     * password and IP are required; port, number and call id may be blank.
     */
    private void handleIncomingSipRegister(JsonObject json) {
        String sipAccount = getJsonString(json, "sip_account");
        String sipPwd     = getJsonString(json, "sip_pwd");
        String sipIp      = getJsonString(json, "sip_ip");
        String sipPort    = getJsonString(json, "sip_port");
        String sipNum     = getJsonString(json, "sip_num");
        String callId     = getJsonString(json, "call_id");

        if (isBlank(sipAccount) || isBlank(sipPwd) || isBlank(sipIp)) {
            logger.warn("{} [handleIncomingSipRegister] incomplete credentials account={} ip={}", TAG, sipAccount, sipIp);
            return;
        }

        logger.info("{} [handleIncomingSipRegister] account={} ip={} port={} sipNum={} callId={}",
                TAG, sipAccount, sipIp, sipPort, sipNum, callId);

        sipThreadPool.submit(() -> {
            try {
                // 准备来电信息
                SipCallInfo info = new SipCallInfo();
                info.setOwner(false);
                // Dynamic because the credentials were pushed for this call; handleCallEnded later
                // returns the extension by call id.
                info.setDynamic(true);
                info.setCallId(callId);
                info.setReceiverJid(normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid()));
                info.setReceiverSipNum(sipNum);
                // The INVITE handled by handleIncomingReceived reuses this non-null info and only
                // fills its gaps, such as the caller number.
                currentCallInfo = info;

                // 用推送的 SIP 账号注册，静默等待 SIP INVITE（不立即显示来电窗口）
                callState = SipCallState.REGISTERING;
                ensureSdkInitialized();
                String server = buildServerString(sipIp, sipPort);
                boolean ok = sipAdapter.register(sipAccount, sipPwd, server);
                logger.info("{} [handleIncomingSipRegister] register sent={} server={}", TAG, ok, server);
            } catch (Exception e) {
                logger.error("{} [handleIncomingSipRegister] error", TAG, e);
                callState = SipCallState.IDLE;
                currentCallInfo = null;
            }
        });
    }

    // ─── 提取 JSON STRING 字段中的 {...} 部分 ───
    private JsonObject extractJsonFromStringField(String body) {
        if (isBlank(body)) return null;
        try {
            String fieldValue = extractXmlField(body, "STRING");
            if (isBlank(fieldValue)) return null;
            // Takes the text from the first '{' to the last '}', so anything around the JSON is
            // ignored; for example x{"a":1}y parses as {"a":1}. Any parse failure gives null.
            int s = fieldValue.indexOf('{'), e = fieldValue.lastIndexOf('}');
            if (s < 0 || e <= s) return null;
            return new com.google.gson.Gson().fromJson(fieldValue.substring(s, e + 1), JsonObject.class);
        } catch (Exception e) {
            logger.warn("{} [extractJsonFromStringField] parse failed", TAG);
            return null;
        }
    }

    /**
     * Plain string search for the first <tag>...</tag> pair; attributes and nested tags with the
     * same name are not handled. CDATA content is returned unwrapped. Example: <TEL> 1001 </TEL>
     * gives "1001", while an empty <TEL></TEL> gives null because the end index equals the start.
     */
    private String extractXmlField(String xml, String tagName) {
        if (isBlank(xml) || isBlank(tagName)) return null;
        try {
            String open  = "<" + tagName + ">";
            String close = "</" + tagName + ">";
            int s = xml.indexOf(open);
            if (s < 0) return null;
            s += open.length();
            if (xml.startsWith("<![CDATA[", s)) {
                s += "<![CDATA[".length();
                int e = xml.indexOf("]]>", s);
                return e > s ? xml.substring(s, e).trim() : null;
            }
            int e = xml.indexOf(close, s);
            return e > s ? xml.substring(s, e).trim() : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Null when the key is absent or holds JSON null; getAsString also returns numbers and
     * booleans as text.
     */
    private String getJsonString(JsonObject json, String key) {
        return (json != null && json.has(key) && !json.get(key).isJsonNull())
                ? json.get(key).getAsString() : null;
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    //  发起呼叫
    // ═══════════════════════════════════════════════════════════════════════════════

    /**
     * 发起 SIP 呼叫（在子线程中执行，不阻塞 UI）。
     *
     * @param receiverJid    接收方 XMPP JID
     * @param remoteName     对方显示名（供呼出界面使用）
     * @param remoteAvatarUrl 对方头像 URL
     */
    public void startOutgoingCall(String receiverJid, String remoteName, String remoteAvatarUrl) {
        if (!SipFeatureToggle.isEnabled()) {
            logger.info("{} [startOutgoingCall] skipped: SIP feature disabled", TAG);
            return;
        }
        logger.info("{} [startOutgoingCall] adapter={} supported={} reason={}",
                TAG,
                getAdapterClassName(),
                sipAdapter.isSupported(),
                sipAdapter.isSupported() ? "" : sipAdapter.getUnsupportedReason());
        if (!sipAdapter.isSupported()) {
            logger.info("{} [startOutgoingCall] skipped: unsupported SIP runtime, reason={}",
                    TAG, sipAdapter.getUnsupportedReason());
            return;
        }
        // New calls start only from IDLE or REGISTERED; otherwise the already-in-call dialog is
        // shown on the FX thread.
        if (callState != SipCallState.IDLE && callState != SipCallState.REGISTERED) {
            logger.warn("{} [startOutgoingCall] already in state={}, reject new call", TAG, callState);
            Platform.runLater(() -> showError(BelieveManager.getI18nUtil().get("sip.error.alreadyInCall")));
            return;
        }

        SessionManager sm = BelieveManager.getSessionManager();
        String callerJid = normalizeBareJid(sm.getStrUserBareJid());
        // With no configured environment the API client targets "prod".
        String env = sm.getServerEnv() != null ? sm.getServerEnv() : "prod";

        // The vCard lookups run on the calling thread, before the task is queued, so the
        // fixed-or-dynamic decision uses the data as it is when the user dials.
        VCardInfo myVCard = getSelfVCard();
        VCardInfo remoteVCard = safeFindVCard(normalizeBareJid(receiverJid));
        // The fixed flow is used only when both vCards pass canUseFixedSip; anything else goes to
        // the dynamic flow.
        boolean useDynamicFlow = shouldUseDynamicFlow(myVCard, remoteVCard);

        sipThreadPool.submit(() -> {
            long t = System.currentTimeMillis();
            logger.info("{} [startOutgoingCall] caller={} receiver={} useDynamicFlow={}", TAG, callerJid, receiverJid, useDynamicFlow);
            try {
                if (!useDynamicFlow) {
                    // Returns false only when one vCard fails canUseFixedSip, and then the dynamic
                    // flow follows. Its own register or dial failures throw and reach the generic
                    // catch below.
                    boolean startedWithFixedSip = startFixedOutgoingCall(callerJid, receiverJid, remoteName, remoteAvatarUrl, myVCard, remoteVCard);
                    if (startedWithFixedSip) {
                        return;
                    }
                    logger.info("{} [startOutgoingCall] fixed SIP info missing, fallback to dynamic caller={} receiver={}", TAG, callerJid, receiverJid);
                }
                // Step 1: 调用后台获取动态 SIP
                ApiService api = buildSipApiService(env);
                // Up to four requests: two sources times two payload forms, stopping at the first
                // success.
                Response<JsonObject> resp = requestDynamicSipWithFallback(api, callerJid, receiverJid);

                if (!resp.isSuccessful() || resp.body() == null) {
                    logger.error("{} [startOutgoingCall] getDynamicSipByUser failed code={} body={}",
                            TAG, resp.code(), resp.body());
                    Platform.runLater(() -> showError(BelieveManager.getI18nUtil().get("sip.error.getDynamic")));
                    return;
                }

                JsonObject respBody = resp.body();
                // A missing resultCode is treated as -1 and fails like any value other than 200.
                int resultCode = respBody.has("resultCode") ? respBody.get("resultCode").getAsInt() : -1;
                if (resultCode != 200) {
                    logger.error("{} [startOutgoingCall] getDynamicSipByUser resultCode={} body={}",
                            TAG, resultCode, respBody);
                    Platform.runLater(() -> showError(BelieveManager.getI18nUtil().get("sip.error.getDynamic")));
                    return;
                }

                JsonArray dynamicArr = respBody.getAsJsonObject("results").getAsJsonArray("DynamicSip");
                DynamicSipUser callerInfo = null;
                DynamicSipUser receiverInfo = null;

                Gson gson = new Gson();
                DynamicSipUser[] parsedUsers = new DynamicSipUser[dynamicArr.size()];
                String normalizedCallerJid = normalizeBareJid(callerJid).toLowerCase();
                String normalizedReceiverJid = normalizeBareJid(receiverJid).toLowerCase();
                String normalizedCallerUserNo = normalizeUserNo(callerJid);
                String normalizedReceiverUserNo = normalizeUserNo(receiverJid);
                // Same role matching as in tryRecoverIncomingDynamicRegistration, with each
                // candidate logged so mismatches can be traced.
                for (int i = 0; i < dynamicArr.size(); i++) {
                    DynamicSipUser u = gson.fromJson(dynamicArr.get(i), DynamicSipUser.class);
                    parsedUsers[i] = u;
                    if (u == null) continue;
                    String normalizedUsername = normalizeDynamicSipUsername(u.getUsername());
                    logger.info("{} [startOutgoingCall] dynamic candidate index={} userType={} username={} normalizedUsername={} sipNum={}",
                            TAG, i, u.getUserType(), u.getUsername(), normalizedUsername, u.getSipNum());
                    if (matchesDynamicSipUser(normalizedUsername, normalizedCallerJid, normalizedCallerUserNo)) {
                        callerInfo = u;
                    } else if (matchesDynamicSipUser(normalizedUsername, normalizedReceiverJid, normalizedReceiverUserNo)) {
                        receiverInfo = u;
                    } else if (callerInfo == null && u.isCaller()) {
                        callerInfo = u;
                    } else if (receiverInfo == null) {
                        receiverInfo = u;
                    }
                }

                // With exactly two entries and only one role matched, the other entry takes the
                // other role. Example: entry A matched the receiver by username and entry B
                // matched nothing and is not flagged as caller, so B becomes the caller.
                if ((callerInfo == null || receiverInfo == null) && dynamicArr.size() == 2) {
                    if (callerInfo == null && receiverInfo != null) {
                        for (int i = 0; i < dynamicArr.size(); i++) {
                            DynamicSipUser u = parsedUsers[i];
                            if (u != null && u != receiverInfo) {
                                callerInfo = u;
                                break;
                            }
                        }
                    } else if (receiverInfo == null && callerInfo != null) {
                        for (int i = 0; i < dynamicArr.size(); i++) {
                            DynamicSipUser u = parsedUsers[i];
                            if (u != null && u != callerInfo) {
                                receiverInfo = u;
                                break;
                            }
                        }
                    }
                }

                // A missing dynamic entry can be replaced by fixed vCard data: the caller side
                // needs account, password and domain, while the receiver side needs a full
                // canUseFixedSip vCard.
                if (callerInfo == null && canUseCallerRegistrationFallback(myVCard)) {
                    logger.info("{} [startOutgoingCall] fallback caller to fixed SIP account={} sipNum={}",
                            TAG, myVCard != null ? myVCard.getSipAccount() : null,
                            myVCard != null ? myVCard.getSipNum() : null);
                }
                if (receiverInfo == null && canUseFixedSip(remoteVCard)) {
                    logger.info("{} [startOutgoingCall] fallback receiver to fixed SIP account={} sipNum={}",
                            TAG, remoteVCard != null ? remoteVCard.getSipAccount() : null,
                            remoteVCard != null ? remoteVCard.getSipNum() : null);
                }

                // The call is abandoned when a role has neither a dynamic entry nor a usable fixed
                // vCard.
                if ((callerInfo == null && !canUseCallerRegistrationFallback(myVCard))
                        || (receiverInfo == null && !canUseFixedSip(remoteVCard))) {
                    // 响应中含 SIP 密码，只记录条目数
                    logger.error("{} [startOutgoingCall] missing caller/receiver in DynamicSip entries={}",
                            TAG, dynamicArr.size());
                    Platform.runLater(() -> showError(BelieveManager.getI18nUtil().get("sip.error.getDynamic")));
                    return;
                }

                // Step 2: 填充 currentCallInfo
                SipCallInfo info = new SipCallInfo();
                // The call id comes from the caller entry, then the receiver entry, then a random
                // UUID.
                info.setCallId(callerInfo != null ? callerInfo.getCallId()
                        : (receiverInfo != null ? receiverInfo.getCallId() : UUID.randomUUID().toString()));
                info.setCallerJid(callerJid);
                info.setReceiverJid(receiverJid);
                info.setCallerSipNum(callerInfo != null ? callerInfo.getSipNum() : resolveCallerSipNum(myVCard));
                info.setReceiverSipNum(receiverInfo != null ? receiverInfo.getSipNum() : remoteVCard.getSipNum());
                info.setCallerSipAccount(callerInfo != null ? callerInfo.getSipAccount() : (myVCard != null ? myVCard.getSipAccount() : ""));
                info.setCallerSipPwd(callerInfo != null ? callerInfo.getSipPwd() : (myVCard != null ? myVCard.getSipPwd() : ""));
                info.setCallerSipIp(callerInfo != null ? callerInfo.getSipIp() : (myVCard != null ? myVCard.getSipDomain() : ""));
                info.setCallerSipPort(callerInfo != null ? callerInfo.getSipPort() : (myVCard != null ? myVCard.getSipPort() : ""));
                info.setReceiverSipIp(receiverInfo != null ? receiverInfo.getSipIp() : remoteVCard.getSipDomain());
                info.setRemoteName(remoteName);
                info.setRemoteAvatarUrl(remoteAvatarUrl);
                info.setOwner(true);
                // Dynamic when at least one side came from DynamicSip; handleCallEnded returns the
                // extension by call id only for dynamic calls.
                info.setDynamic(callerInfo != null || receiverInfo != null);
                currentCallInfo = info;
                logger.info("{} [callInfo][outgoing_init] owner={} dynamic={} callId={} callerJid={} receiverJid={} callerSipNum={} receiverSipNum={} callerSipAccount={} remoteName={}",
                        TAG, info.isOwner(), info.isDynamic(), info.getCallId(), info.getCallerJid(), info.getReceiverJid(),
                        info.getCallerSipNum(), info.getReceiverSipNum(), info.getCallerSipAccount(), info.getRemoteName());
                // OUTGOING and the calling window are set before register and dial; the generic
                // catch below closes the window if either fails.
                callState = SipCallState.OUTGOING;
                Platform.runLater(() -> showActiveCallWindow(false));

                logger.info("{} [startOutgoingCall] got callId={} callerSip={} receiverSip={} cost={}ms",
                        TAG, info.getCallId(), info.getCallerSipNum(), info.getReceiverSipNum(),
                        System.currentTimeMillis() - t);
                logger.info("{} [startOutgoingCall] callerStatus code={} username={} sipAccount={} receiverStatus code={} username={} sipAccount={}",
                        TAG,
                        callerInfo != null ? callerInfo.getStatusCode() : 200,
                        callerInfo != null ? callerInfo.getUsername() : callerJid,
                        callerInfo != null ? callerInfo.getSipAccount() : (myVCard != null ? myVCard.getSipAccount() : ""),
                        receiverInfo != null ? receiverInfo.getStatusCode() : 200,
                        receiverInfo != null ? receiverInfo.getUsername() : receiverJid,
                        receiverInfo != null ? receiverInfo.getSipAccount() : remoteVCard.getSipAccount());

                // makeCall follows register directly in this task, without waiting for the
                // onRegistrationStateChanged callback.
                ensureSdkInitialized();
                String registerIp = callerInfo != null ? callerInfo.getSipIp() : (myVCard != null ? myVCard.getSipDomain() : "");
                String registerPort = callerInfo != null ? callerInfo.getSipPort() : (myVCard != null ? myVCard.getSipPort() : "");
                String registerAccount = callerInfo != null ? callerInfo.getSipAccount() : (myVCard != null ? myVCard.getSipAccount() : "");
                String registerPwd = callerInfo != null ? callerInfo.getSipPwd() : (myVCard != null ? myVCard.getSipPwd() : "");
                String server = buildServerString(registerIp, registerPort);
                boolean registerResult = sipAdapter.register(registerAccount, registerPwd, server);
                logger.info("{} [startOutgoingCall] dynamic registerResult={} account={} server={}",
                        TAG, registerResult, registerAccount, server);

                // Builds number@host or number@host:port, for example 1002@host:5060, from the
                // receiver entry or the remote vCard.
                String target = buildDialTarget(
                        receiverInfo != null ? receiverInfo.getSipNum() : remoteVCard.getSipNum(),
                        receiverInfo != null ? receiverInfo.getSipIp() : remoteVCard.getSipDomain(),
                        receiverInfo != null ? receiverInfo.getSipPort() : remoteVCard.getSipPort());
                logger.info("{} [startOutgoingCall] makeCall target={}", TAG, target);
                sipAdapter.makeCall(target);

            } catch (IOException e) {
                // Network errors from the dynamic extension request leave the state at REGISTERED
                // and show the dynamic-extension error.
                logger.error("{} [startOutgoingCall] network error", TAG, e);
                Platform.runLater(() -> showError(BelieveManager.getI18nUtil().get("sip.error.getDynamic")));
                callState = SipCallState.REGISTERED;
            } catch (Exception e) {
                logger.error("{} [startOutgoingCall] unexpected error", TAG, e);
                currentCallInfo = null;
                // Other failures clear the call, return to REGISTERED only when a fixed primary
                // registration exists, and close the calling window.
                callState = hasPrimaryFixedRegistration() ? SipCallState.REGISTERED : SipCallState.IDLE;
                Platform.runLater(this::closeActiveCallWindow);
                Platform.runLater(() -> showError(BelieveManager.getI18nUtil().get("sip.call.failed")));
            }
        });
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    //  通话控制
    // ═══════════════════════════════════════════════════════════════════════════════

    /** 接听来电（由来电弹窗触发，内部异步） */
    public void answerCall() {
        if (!SipFeatureToggle.isEnabled()) {
            logger.info("{} [answerCall] skipped: SIP feature disabled", TAG);
            return;
        }
        // The token is taken on the calling thread, so a decline or hangup pressed afterwards
        // invalidates it even before this task runs.
        int token = pendingAnswerToken.incrementAndGet();
        sipThreadPool.submit(() -> {
            try {
                logger.info("{} [answerCall]", TAG);
                ensureSdkInitialized();
                // On the Mac bridge the user can press answer before the bridge has reported the
                // INVITE. The token is stored so the INCOMING_RECEIVED callback can auto-answer,
                // while this task polls for the call meanwhile.
                if (isMacBridgeAdapter() && !sdkCallStateObserved) {
                    logger.info("{} [answerCall] mac bridge: INVITE not yet observed, storing token={} for auto-answer", TAG, token);
                    pendingBridgeAnswerToken = token;
                    MacBridgeAnswerWaitResult waitResult = waitForMacBridgeIncomingCall(token);
                    // Only CALL_READY answers from here. CALLBACK_OWNED means
                    // handleCallStateChanged took the token and answers itself, CANCELLED means a
                    // later user action won, and a timeout resets the pending answer UI only if
                    // this token is still the current one.
                    if (waitResult != MacBridgeAnswerWaitResult.CALL_READY) {
                        if (waitResult == MacBridgeAnswerWaitResult.TIMED_OUT
                                && pendingAnswerToken.get() == token) {
                            pendingBridgeAnswerToken = -1;
                            logger.warn("{} [answerCall] mac bridge: timed out waiting for INVITE/currentCall token={}", TAG, token);
                            Platform.runLater(() -> setIncomingAnswerPending(false));
                        }
                        return;
                    }
                    // Cleared so the INCOMING_RECEIVED callback does not answer a second time.
                    pendingBridgeAnswerToken = -1;
                }

                sipAdapter.answerCall();
            } catch (Exception e) {
                // Any failure re-enables the answer control in the incoming window.
                Platform.runLater(() -> setIncomingAnswerPending(false));
                logger.error("{} [answerCall] error", TAG, e);
            }
        });
    }

    /** 拒接来电 */
    public void declineCall() {
        if (!SipFeatureToggle.isEnabled()) {
            logger.info("{} [declineCall] skipped: SIP feature disabled", TAG);
            return;
        }
        // Invalidates any answer still waiting for the Mac bridge INVITE.
        pendingAnswerToken.incrementAndGet();
        sipThreadPool.submit(() -> {
            try {
                logger.info("{} [declineCall]", TAG);
                // Declined before the SIP stack saw the call: an INVITE from this caller within
                // the next 5 seconds is hung up on arrival. Example: decline at time t, INVITE
                // from the same number at t+3s is hung up, at t+6s it rings normally.
                if (!sdkCallStateObserved && (callState == SipCallState.INCOMING || callState == SipCallState.REGISTERING)) {
                    ignoreIncomingInviteUntilMs = System.currentTimeMillis() + MAC_BRIDGE_LATE_INVITE_IGNORE_MS;
                    ignoreIncomingInviteCallerSipNum = currentCallInfo == null ? null : currentCallInfo.getCallerSipNum();
                    logger.info("{} [declineCall] suppress late INVITE until={}", TAG, ignoreIncomingInviteUntilMs);
                }
                // The reason is recorded before the hangup, so the RELEASED callback's
                // handleCallEnded sees LOCAL_DECLINE.
                markCurrentCallEndReason(SipCallInfo.EndReason.LOCAL_DECLINE);
                // Tells the peer over XMPP that the call was rejected, independent of the SIP
                // hangup.
                sendXmppSipControlMessage("reject");
                // When no hangup reached the adapter (no call context, unsupported runtime or
                // hangup error), cleanup runs locally; otherwise the RELEASED callback runs
                // handleCallEnded.
                if (!requestSdkHangup("declineCall")) {
                    Platform.runLater(this::handleCallEnded);
                }
            } catch (Throwable e) {
                logger.error("{} [declineCall] error", TAG, e);
                Platform.runLater(this::handleCallEnded);
            }
        });
    }

    /** 挂断当前通话 */
    public void hangupCall() {
        if (!SipFeatureToggle.isEnabled()) {
            logger.info("{} [hangupCall] skipped: SIP feature disabled", TAG);
            return;
        }
        // Invalidates any answer still waiting for the Mac bridge INVITE.
        pendingAnswerToken.incrementAndGet();
        sipThreadPool.submit(() -> {
            try {
                logger.info("{} [hangupCall]", TAG);
                // Recorded first so a later ERROR or RELEASED callback cannot replace LOCAL_HANGUP
                // as the end reason.
                markCurrentCallEndReason(SipCallInfo.EndReason.LOCAL_HANGUP);
                if (!requestSdkHangup("hangupCall")) {
                    Platform.runLater(this::handleCallEnded);
                }
            } catch (Throwable e) {
                logger.error("{} [hangupCall] error", TAG, e);
                Platform.runLater(this::handleCallEnded);
            }
        });
    }

    // 适配层不支持时静音操作不生效，异常只记录日志
    public void setMicrophoneMuted(boolean muted) {
        // The adapter is only reached through currentDelegate, so muting has no effect before an
        // adapter exists.
        sipThreadPool.submit(() -> {
            try {
                if (sipAdapter.isSupported()) {
                    sipAdapter.setMicrophoneMuted(muted);
                }
            } catch (Exception e) {
                logger.error("{} [setMicrophoneMuted] error", TAG, e);
            }
        });
    }

    public boolean isInCall() {
        // False before the adapter has been created.
        return sipAdapter.isInCall();
    }

    public SipCallState getCallState() { return callState; }

    public boolean isRuntimeSupported() {
        return SipFeatureToggle.isEnabled() && sipAdapter.isSupported();
    }

    public boolean isPlatformRuntimeSupported() {
        return sipAdapter.isSupported();
    }

    /**
     * Recognised only by the adapter's reason text starting with "Unsupported Windows build ".
     */
    public boolean isUnsupportedOperatingSystem() {
        String reason = getRuntimeUnsupportedReason();
        return reason != null && reason.startsWith("Unsupported Windows build ");
    }

    public String getRuntimeUnsupportedReason() {
        // The feature toggle is checked first, so a disabled feature reports that reason even on
        // an unsupported runtime.
        if (!SipFeatureToggle.isEnabled()) {
            return "SIP feature disabled";
        }
        return sipAdapter.getUnsupportedReason();
    }

    public String getLastRegistrationMessage() {
        return lastRegistrationMessage;
    }

    public String getLastCallMessage() {
        return lastCallMessage;
    }

    public SipRegistrationState getRegistrationState() {
        return registrationState;
    }

    /**
     * Validation errors are thrown on the calling thread; the registration itself runs on the
     * worker and reports through lastRegistrationMessage.
     */
    public void registerManual(String account, String password, String serverHost, String port) {
        if (!SipFeatureToggle.isEnabled()) {
            throw new UnsupportedOperationException("SIP feature disabled");
        }
        if (!sipAdapter.isSupported()) {
            throw new UnsupportedOperationException(sipAdapter.getUnsupportedReason());
        }
        if (isBlank(account) || isBlank(password) || isBlank(serverHost)) {
            throw new IllegalArgumentException("請先完整輸入 SIP 註冊資訊。");
        }

        // Stored as the primary account so getSelfVCard and restorePrimaryRegistrationAfterCall
        // use it after later calls; the state stays OTHER until a callback arrives.
        primaryRegisteredVCard = buildManualPrimaryRegistration(account, password, serverHost, port);
        updateRegistrationMessage("註冊中");
        updateCallMessage("");
        registrationState = SipRegistrationState.OTHER;

        sipThreadPool.submit(() -> {
            try {
                ensureSdkInitialized();
                callState = SipCallState.REGISTERING;
                String server = buildServerString(serverHost, port);
                boolean ok = sipAdapter.register(account, password, server);
                logger.info("{} [registerManual] registerResult={} account={} server={}", TAG, ok, account, server);
                // False from register means the request was not sent, so no registration callback
                // is expected and the state returns to IDLE here.
                if (!ok) {
                    callState = SipCallState.IDLE;
                    updateRegistrationMessage("送出註冊請求失敗");
                }
            } catch (Exception e) {
                logger.error("{} [registerManual] error account={} serverHost={} port={}", TAG, account, serverHost, port, e);
                callState = SipCallState.IDLE;
                updateRegistrationMessage("註冊失敗：" + resolveStatusMessage(e.getMessage(), "請稍後再試"));
            }
        });
    }

    public void unregisterManual() {
        if (!SipFeatureToggle.isEnabled()) {
            logger.info("{} [unregisterManual] skipped: SIP feature disabled", TAG);
            return;
        }
        if (!sipAdapter.isSupported()) {
            throw new UnsupportedOperationException(sipAdapter.getUnsupportedReason());
        }
        sipThreadPool.submit(() -> {
            try {
                // Any active call is hung up before unregistering.
                if (hasActiveCallContext()) {
                    requestSdkHangup("unregisterManual");
                }
                sipAdapter.unregister();
                sdkCallStateObserved = false;
                // Cleared so the next SIP operation initializes the adapter again.
                sdkInitialized = false;
                registrationState = SipRegistrationState.OTHER;
                callState = SipCallState.IDLE;
                currentCallInfo = null;
                // Dropping the primary account stops restorePrimaryRegistrationAfterCall from
                // registering it again after later calls.
                primaryRegisteredVCard = null;
                updateRegistrationMessage("已註銷");
                updateCallMessage("");
                Platform.runLater(() -> {
                    closeIncomingWindow();
                    closeActiveCallWindow();
                });
            } catch (Exception e) {
                // On failure the earlier state fields are left as they were; only the status
                // message changes.
                logger.error("{} [unregisterManual] error", TAG, e);
                updateRegistrationMessage("註銷失敗：" + resolveStatusMessage(e.getMessage(), "請稍後再試"));
            }
        });
    }

    /**
     * Validation throws on the calling thread. The number is passed to makeCall exactly as
     * entered, unlike the number@host targets built by buildDialTarget.
     */
    public void startManualCall(String dialNumber) {
        if (!SipFeatureToggle.isEnabled()) {
            throw new UnsupportedOperationException("SIP feature disabled");
        }
        if (!sipAdapter.isSupported()) {
            throw new UnsupportedOperationException(sipAdapter.getUnsupportedReason());
        }
        if (isBlank(dialNumber)) {
            throw new IllegalArgumentException("請先輸入撥號號碼。");
        }

        updateCallMessage("撥號中：" + dialNumber);
        sipThreadPool.submit(() -> {
            try {
                ensureSdkInitialized();
                currentCallInfo = buildManualCallInfo(dialNumber);
                callState = SipCallState.OUTGOING;
                sdkCallStateObserved = false;
                Platform.runLater(() -> showActiveCallWindow(false));
                sipAdapter.makeCall(dialNumber);
            } catch (Exception e) {
                logger.error("{} [startManualCall] error dialNumber={}", TAG, dialNumber, e);
                // Failure returns to REGISTERED and closes the calling window.
                callState = SipCallState.REGISTERED;
                updateCallMessage("撥號失敗：" + resolveStatusMessage(e.getMessage(), "請稍後再試"));
                Platform.runLater(this::closeActiveCallWindow);
            }
        });
    }

    /**
     * Builds the record for a manual dial. The number is cleaned for records, so sip:1001@host
     * becomes 1001, and the peer JID is looked up by that number, empty if none. A start time of 0
     * lets STREAMS_RUNNING set the real connect time.
     */
    private SipCallInfo buildManualCallInfo(String dialNumber) {
        String sanitizedDial = sanitizeSipNumberForLog(dialNumber);
        String selfJid = normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
        VCardInfo selfVCard = getSelfVCard();
        String resolvedPeerJid = resolvePeerJidBySipNum(sanitizedDial);
        SipCallInfo info = new SipCallInfo();
        info.setCallId(UUID.randomUUID().toString());
        info.setOwner(true);
        info.setDynamic(false);
        info.setCallerJid(selfJid);
        info.setReceiverJid(resolvedPeerJid);
        info.setCallerSipNum(resolveCallerSipNum(selfVCard));
        info.setReceiverSipNum(sanitizedDial);
        info.setRemoteName(StringUtils.defaultIfBlank(sanitizedDial, dialNumber));
        info.setStartTimeMs(0L);
        return info;
    }

    /** Call state as seen by a user-started dial; the source tag only goes to the log. */
    public SipCallState getCallStateForUserDial(String source) {
        logger.info("{} [getCallStateForUserDial] source={} state={} registration={}", TAG, source, callState, registrationState);
        return callState;
    }

    public CompletableFuture<Void> startManualCallAsync(String dialNumber) {
        // The one-argument form uses call type 1.
        return startManualCallAsync(dialNumber, 1);
    }

    /**
     * Like startManualCall, but the future completes when the dial has been handed to the adapter,
     * or exceptionally when starting it failed.
     */
    public CompletableFuture<Void> startManualCallAsync(String dialNumber, int callType) {
        // Same steps as startManualCall, but on sipThreadPool through runAsync. Argument errors
        // still throw on the calling thread; dial errors complete the future exceptionally.
        if (!SipFeatureToggle.isEnabled()) {
            throw new UnsupportedOperationException("SIP feature disabled");
        }
        if (!sipAdapter.isSupported()) {
            throw new UnsupportedOperationException(sipAdapter.getUnsupportedReason());
        }
        if (isBlank(dialNumber)) {
            throw new IllegalArgumentException("請先輸入撥號號碼。");
        }
        updateCallMessage("撥號中：" + dialNumber);
        return CompletableFuture.runAsync(() -> {
            try {
                ensureSdkInitialized();
                SipCallInfo info = buildManualCallInfo(dialNumber);
                info.setCallType(callType);
                currentCallInfo = info;
                callState = SipCallState.OUTGOING;
                sdkCallStateObserved = false;
                Platform.runLater(() -> showActiveCallWindow(false));
                sipAdapter.makeCall(dialNumber);
            } catch (Exception e) {
                logger.error("{} [startManualCallAsync] error dialNumber={}", TAG, dialNumber, e);
                callState = SipCallState.REGISTERED;
                updateCallMessage("撥號失敗：" + resolveStatusMessage(e.getMessage(), "請稍後再試"));
                Platform.runLater(this::closeActiveCallWindow);
                // Wrapping in CompletionException makes the future complete exceptionally with e
                // as its cause.
                throw new CompletionException(e);
            }
        }, sipThreadPool);
    }

    /** Starts a conference with this side as owner; contacts are dialled by their SIP number. */
    public void startOutgoingConferenceCallTargets(List<MultiCallInviteTarget> targets, String displayName,
                                                   String remoteAvatarUrl) {
        // Unlike startOutgoingCall, the state, the call info and the window request are set on the
        // calling thread; only the invites go to the worker.
        if (!SipFeatureToggle.isEnabled() || !sipAdapter.isSupported()) {
            logger.info("{} [startOutgoingConferenceCallTargets] skipped: SIP unavailable", TAG);
            return;
        }
        if (callState != SipCallState.IDLE && callState != SipCallState.REGISTERED) {
            Platform.runLater(() -> showError(BelieveManager.getI18nUtil().get("sip.error.alreadyInCall")));
            return;
        }
        VCardInfo selfVCard = getSelfVCard();
        SipCallInfo info = new SipCallInfo();
        info.setCallId(UUID.randomUUID().toString());
        info.setOwner(true);
        info.setCallerJid(normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid()));
        info.setCallerSipNum(resolveCallerSipNum(selfVCard));
        info.setRemoteName(displayName);
        info.setRemoteAvatarUrl(remoteAvatarUrl);
        // Owner call with no receiver yet; addConferenceInviteTargets sets receiverSipNum to the
        // first dial target.
        currentCallInfo = info;
        callState = SipCallState.OUTGOING;
        sdkCallStateObserved = false;
        Platform.runLater(() -> showActiveCallWindow(false));
        addConferenceInviteTargets(targets);
    }

    /** Invites the targets into the current call's conference. */
    public void addConferenceInviteTargets(List<MultiCallInviteTarget> targets) {
        SipCallInfo info = currentCallInfo;
        if (info == null || targets == null || targets.isEmpty()) {
            return;
        }
        List<String> dialTargets = new ArrayList<>();
        for (MultiCallInviteTarget target : targets) {
            // Contact targets are resolved to a SIP number through their vCard; other targets
            // already hold the number. Targets without a number are skipped.
            String jid = target.isContact() ? normalizeBareJid(target.getValue()) : "";
            VCardInfo vCard = target.isContact() ? safeFindVCard(jid) : null;
            String sipNum = target.isContact() ? (vCard == null ? "" : vCard.getSipNum()) : target.getValue();
            if (isBlank(sipNum)) {
                logger.warn("{} [addConferenceInviteTargets] no SIP number target={}", TAG, target.getValue());
                continue;
            }
            SipCallInfo.ConferenceParticipant participant = new SipCallInfo.ConferenceParticipant();
            participant.setUserJid(jid);
            participant.setSipNum(sipNum);
            participant.setDialTarget(sipNum);
            // Each participant is added to both the live list and the history;
            // removeConferenceMember only removes from the live list, so the history keeps
            // everyone invited.
            info.getConferenceParticipants().add(participant);
            info.getConferenceParticipantHistory().add(participant);
            dialTargets.add(sipNum);
        }
        if (isBlank(info.getReceiverSipNum()) && !dialTargets.isEmpty()) {
            info.setReceiverSipNum(dialTargets.get(0));
        }
        Platform.runLater(() -> {
            if (activeCallController != null) {
                activeCallController.updateConferenceParticipants(info);
            }
        });
        // One inviteConference call covers all numbers collected above; it is still sent when
        // every target was skipped.
        sipThreadPool.submit(() -> {
            try {
                ensureSdkInitialized();
                sipAdapter.inviteConference(dialTargets);
            } catch (Exception e) {
                logger.error("{} [addConferenceInviteTargets] error targets={}", TAG, dialTargets, e);
                updateCallMessage("撥號失敗：" + resolveStatusMessage(e.getMessage(), "請稍後再試"));
            }
        });
    }

    /** Drops the participant with this JID from the current conference. */
    public void removeConferenceMember(String participantJid) {
        SipCallInfo info = currentCallInfo;
        if (info == null || isBlank(participantJid)) {
            return;
        }
        // Iterates over a copy so removing from the live list does not disturb the loop. Every
        // member whose bare JID matches ignoring case is removed and gets its own adapter removal.
        for (SipCallInfo.ConferenceParticipant member : List.copyOf(info.getConferenceParticipants())) {
            if (participantJid.equalsIgnoreCase(normalizeBareJid(member.getUserJid()))) {
                info.getConferenceParticipants().remove(member);
                String target = StringUtils.defaultIfBlank(member.getDialTarget(), member.getSipNum());
                runAdapterAction("removeConferenceMember", () -> sipAdapter.removeConferenceParticipant(target));
            }
        }
        Platform.runLater(() -> {
            if (activeCallController != null) {
                activeCallController.updateConferenceParticipants(info);
            }
        });
    }

    /** Sends an in-call DTMF digit and keeps it as the post-dial part of the call's callback number. */
    public void sendInteractiveDtmf(char digit) {
        SipCallInfo info = currentCallInfo;
        if (info != null) {
            // Keeps a callback number in the form peer number, comma, digits. Example: peer 1001,
            // digits 2 then 3 give 1001,2 and then 1001,23.
            String peerSipNum = info.isOwner() ? info.getReceiverSipNum() : info.getCallerSipNum();
            info.setRecordCallbackSipNum(StringUtils.defaultIfBlank(info.getRecordCallbackSipNum(),
                    StringUtils.defaultString(peerSipNum) + ",") + digit);
        }
        runAdapterAction("sendInteractiveDtmf", () -> sipAdapter.sendDtmf(digit));
    }

    /**
     * Drops the post-dial digits collected by sendInteractiveDtmf for the current call.
     */
    public void clearInteractivePostDialDigitsForCurrentCall() {
        SipCallInfo info = currentCallInfo;
        if (info != null) {
            info.setRecordCallbackSipNum(null);
        }
    }

    public List<SipAudioDevice> getAudioDevices() {
        return audioDevices;
    }

    /** Reads the output and input device lists off the FX thread and pushes them to the call window. */
    public void refreshAudioDevices() {
        sipThreadPool.submit(() -> {
            // Skipped until the adapter is initialized, so it never forces initialization.
            if (!sdkInitialized) {
                return;
            }
            try {
                List<SipAudioDevice> outputs = sipAdapter.getAudioDevices();
                List<SipAudioDevice> inputs = sipAdapter.getAudioInputDevices();
                // Only output devices are cached for getAudioDevices; the input list is passed
                // straight to the window.
                audioDevices = outputs == null ? List.of() : List.copyOf(outputs);
                Platform.runLater(() -> {
                    if (activeCallController != null) {
                        activeCallController.updateAudioDevices(audioDevices);
                        activeCallController.updateAudioInputDevices(inputs == null ? List.of() : inputs);
                    }
                });
            } catch (Exception e) {
                logger.warn("{} [refreshAudioDevices] error", TAG, e);
            }
        });
    }

    public void selectAudioDevice(String deviceToken) {
        runAdapterAction("selectAudioDevice", () -> sipAdapter.setAudioDevice(deviceToken));
    }

    public void selectAudioInputDevice(String deviceToken) {
        runAdapterAction("selectAudioInputDevice", () -> sipAdapter.setAudioInputDevice(deviceToken));
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so adapter methods can be passed as
     * lambdas.
     */
    private interface AdapterAction {
        void run() throws Exception;
    }

    /**
     * Queues the action on the SIP worker; any exception is logged as a warning and not rethrown.
     */
    private void runAdapterAction(String name, AdapterAction action) {
        sipThreadPool.submit(() -> {
            try {
                action.run();
            } catch (Exception e) {
                logger.warn("{} [{}] error", TAG, name, e);
            }
        });
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    //  SDK 调用生命周期
    // ═══════════════════════════════════════════════════════════════════════════════

    /** 应用退出时注销 SIP */
    public void shutdown() {
        // Unregisters only if an adapter was created. The finally block resets state even when
        // unregister fails, but the windows and primaryRegisteredVCard are left alone.
        sipThreadPool.submit(() -> {
            try {
                logger.info("{} [shutdown] unregister", TAG);
                sipAdapter.unregister();
            } catch (Exception e) {
                logger.error("{} [shutdown] error", TAG, e);
            } finally {
                sdkInitialized = false;
                registrationState = SipRegistrationState.OTHER;
                callState = SipCallState.IDLE;
                currentCallInfo = null;
                updateRegistrationMessage("");
                updateCallMessage("");
            }
        });
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    //  SDK 回调 → 转发到 JavaFX 主线程
    // ═══════════════════════════════════════════════════════════════════════════════

    private SipPlatformAdapter.SipPlatformCallback buildCallback() {
        // Adapter callbacks may arrive on adapter threads; each one that changes state defers the
        // work to the FX thread with Platform.runLater.
        return new SipPlatformAdapter.SipPlatformCallback() {

            @Override
            public void onRegistrationStateChanged(SipRegistrationState state, String msg) {
                logger.info("{} [onRegistrationStateChanged] state={} msg={}", TAG, state, msg);
                Platform.runLater(() -> {
                    registrationState = state;
                    if (state == SipRegistrationState.OK) {
                        updateRegistrationMessage(resolveStatusMessage(msg, "註冊成功"));
                        // Only REGISTERING moves to REGISTERED, so a call already in progress
                        // keeps its state.
                        if (callState == SipCallState.REGISTERING) {
                            callState = SipCallState.REGISTERED;
                        }
                        logger.info("{} [onRegistrationStateChanged] registered OK", TAG);
                    } else if (state == SipRegistrationState.FAILED) {
                        updateRegistrationMessage(resolveStatusMessage(msg, "註冊失敗"));
                        logger.warn("{} [onRegistrationStateChanged] register FAILED msg={}", TAG, msg);
                        if (callState == SipCallState.REGISTERING) {
                            callState = SipCallState.IDLE;
                        }
                    } else {
                        updateRegistrationMessage(resolveStatusMessage(msg, state.name()));
                        // Other registration states drop to IDLE only when there is no call
                        // context and no registration in progress.
                        if (!hasActiveCallContext() && callState != SipCallState.REGISTERING) {
                            callState = SipCallState.IDLE;
                        }
                    }
                });
            }

            @Override
            public void onCallStateChanged(SipPlatformCallState state, String message, String remoteAddress) {
                logger.info("{} [onCallStateChanged] state={} msg={}", TAG, state, message);
                // State handling runs on the FX thread; handleCallStateChanged reads the remote
                // address from the adapter itself.
                Platform.runLater(() -> handleCallStateChanged(state, message));
            }

            @Override
            public void onAudioDeviceChanged(String deviceName) {
                logger.info("{} [onAudioDeviceChanged] device={}", TAG, deviceName);
            }

            @Override
            public void onMessageReceived(String fromJid, String message) {
                logger.info("{} [onMessageReceived] from={}", TAG, fromJid);
            }
        };
    }

    /**
     * Turns adapter call states into manager state, window changes and call messages. It runs only
     * on the FX thread, reached through the callback's runLater. END only updates the message;
     * cleanup waits for RELEASED or ERROR.
     */
    private void handleCallStateChanged(SipPlatformCallState state, String message) {
        switch (state) {
            case INCOMING_RECEIVED:
                // The number is parsed before anything else so the decline suppression window can
                // be checked against it.
                String incomingNumber = "Unknown";
                try {
                    String remoteUri = sipAdapter.getCurrentRemoteAddress();
                    if (!isBlank(remoteUri)) {
                        incomingNumber = extractSipNum(remoteUri);
                    }
                } catch (Exception e) {
                    logger.warn("{} [handleCallStateChanged] parse late incoming number error", TAG, e);
                }
                // Inside the suppression window and for the suppressed caller, or for any caller
                // when no number was stored, the INVITE is hung up instead of ringing.
                if (System.currentTimeMillis() < ignoreIncomingInviteUntilMs
                        && (isBlank(ignoreIncomingInviteCallerSipNum)
                            || StringUtils.equals(ignoreIncomingInviteCallerSipNum, incomingNumber))) {
                    // Marked observed so XMPP fallbacks do not reopen a window for this call; the
                    // hangup runs on the worker.
                    sdkCallStateObserved = true;
                    updateCallMessage(resolveStatusMessage(message, "來電已拒接"));
                    logger.info("{} [handleCallStateChanged] ignoring late INCOMING_RECEIVED within suppression window until={} incomingNumber={} suppressedCallerSipNum={}",
                            TAG, ignoreIncomingInviteUntilMs, incomingNumber, ignoreIncomingInviteCallerSipNum);
                    sipThreadPool.submit(() -> {
                        try {
                            sipAdapter.hangupCall();
                        } catch (Exception e) {
                            logger.warn("{} [handleCallStateChanged] failed to hangup late INVITE", TAG, e);
                        }
                    });
                    break;
                }
                sdkCallStateObserved = true;
                updateCallMessage(resolveStatusMessage(message, "來電中"));

                // Read once: an auto-answer happens only when the stored token is still the
                // current one, meaning no decline or hangup followed the answer press. Otherwise
                // the normal incoming window opens.
                int bridgeAnswerToken = pendingBridgeAnswerToken;
                if (bridgeAnswerToken >= 0 && pendingAnswerToken.get() == bridgeAnswerToken) {
                    pendingBridgeAnswerToken = -1;
                    logger.info("{} [handleCallStateChanged] INCOMING_RECEIVED with pending answer token={}, auto-answering", TAG, bridgeAnswerToken);
                    sipThreadPool.submit(() -> {
                        try {
                            sipAdapter.answerCall();
                        } catch (Exception e) {
                            logger.error("{} [auto-answer] error", TAG, e);
                            Platform.runLater(this::handleCallEnded);
                        }
                    });
                } else {
                    handleIncomingReceived();
                }
                break;

            case OUTGOING_INIT:
            case OUTGOING_PROGRESS:
            case OUTGOING_RINGING:
                // Any outgoing progress state marks the call as seen and ensures the calling
                // window; showActiveCallWindow returns at once when it is already showing.
                sdkCallStateObserved = true;
                callState = SipCallState.OUTGOING;
                updateCallMessage(resolveStatusMessage(message, "撥號中"));
                showActiveCallWindow(false);
                break;

            case STREAMS_RUNNING:
                sdkCallStateObserved = true;
                callState = SipCallState.CONNECTED;
                updateCallMessage(resolveStatusMessage(message, "通話中"));
                // The start time is set only on the first STREAMS_RUNNING, so later media
                // renegotiation does not reset the call's duration.
                if (currentCallInfo != null && currentCallInfo.getStartTimeMs() == 0L) {
                    currentCallInfo.setStartTimeMs(System.currentTimeMillis());
                }
                if (activeCallController != null) {
                    activeCallController.onCallConnected();
                }
                // The incoming window closes and, when no calling window is open, one opens in
                // connected mode.
                closeIncomingWindow();
                if (activeStage == null || !activeStage.isShowing()) {
                    showActiveCallWindow(true);
                }
                break;

            case END:
                updateCallMessage(resolveStatusMessage(message, "通話已結束"));
                break;

            case RELEASED:
                updateCallMessage(resolveStatusMessage(message, "通話已結束"));
                handleCallEnded();
                break;

            // ERROR is recorded as the end reason unless one was already set, then the call ends.
            case ERROR:
                logger.warn("{} [onCallStateChanged] Error msg={}", TAG, message);
                updateCallMessage(resolveStatusMessage(message, "通話失敗"));
                markCurrentCallEndReason(SipCallInfo.EndReason.ERROR);
                handleCallEnded();
                break;

            default:
                break;
        }
    }

    // SIP 来电：补充来电信息并弹出来电窗口
    private void handleIncomingReceived() {
        // Runs on the FX thread for a SIP INVITE. It reuses info prepared from XMPP, filling only
        // its gaps. Example: remote "Front Desk" <sip:1001@host> gives number 1001 and display
        // name Front Desk.
        callState = SipCallState.INCOMING;
        String incomingNumber = "Unknown";
        String incomingDisplayName = null;
        String selfJid = normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
        try {
            String remoteUri = sipAdapter.getCurrentRemoteAddress();
            if (!isBlank(remoteUri)) {
                incomingNumber = extractSipNum(remoteUri);
                incomingDisplayName = extractSipDisplayName(remoteUri);
            }
        } catch (Exception e) {
            logger.warn("{} [handleIncomingReceived] parse number error", TAG, e);
        }
        if (currentCallInfo == null) {
            currentCallInfo = new SipCallInfo();
            currentCallInfo.setOwner(false);
            currentCallInfo.setReceiverJid(selfJid);
            currentCallInfo.setCallerSipNum(incomingNumber);
            currentCallInfo.setRemoteName(resolveIncomingRemoteName(incomingDisplayName, incomingNumber));
        } else if (isBlank(currentCallInfo.getReceiverJid())) {
            currentCallInfo.setReceiverJid(selfJid);
        }
        if (isBlank(currentCallInfo.getCallerSipNum()) || "Unknown".equalsIgnoreCase(currentCallInfo.getCallerSipNum())) {
            currentCallInfo.setCallerSipNum(incomingNumber);
        }
        if (isBlank(currentCallInfo.getCallerJid())) {
            // Without a caller JID from XMPP, the peer is looked up by SIP number in contacts,
            // roster and vCards.
            currentCallInfo.setCallerJid(resolvePeerJidBySipNum(incomingNumber));
        }
        if (shouldReplaceIncomingRemoteName(currentCallInfo.getRemoteName(), currentCallInfo.getCallerSipNum())) {
            currentCallInfo.setRemoteName(resolveIncomingRemoteName(incomingDisplayName, incomingNumber));
        }
        String displayNum = incomingNumber;
        logger.info("{} [handleIncomingReceived] from={}", TAG, displayNum);
        // Enrichment is queued only for a real number, never for "Unknown".
        if (!isBlank(displayNum) && !"Unknown".equalsIgnoreCase(displayNum)) {
            SipCallInfo info = currentCallInfo;
            sipThreadPool.submit(() -> enrichCallerInfo(info, displayNum));
        }
        // An incoming window opened from XMPP stays, so the user does not see it reopen.
        if (incomingStage != null && incomingStage.isShowing()) {
            logger.info("{} [handleIncomingReceived] incoming window already open, skip re-open", TAG);
            return;
        }
        showIncomingCallWindow(displayNum);
    }

    /**
     * Mac bridge only: shows the incoming window from XMPP data while the SIP stack has not seen
     * the call. The check runs inside runLater, so an INVITE handled first on the FX thread wins.
     */
    private void maybeShowIncomingWindowFromXmpp(String fromNumber) {
        if (!isMacBridgeAdapter()) {
            return;
        }
        Platform.runLater(() -> {
            if (sdkCallStateObserved) {
                logger.info("{} [maybeShowIncomingWindowFromXmpp] skip fallback: SDK call state already observed", TAG);
                return;
            }
            callState = SipCallState.INCOMING;
            if (incomingStage != null && incomingStage.isShowing()) {
                logger.info("{} [maybeShowIncomingWindowFromXmpp] incoming window already open", TAG);
                return;
            }
            logger.info("{} [maybeShowIncomingWindowFromXmpp] show fallback incoming window for mac bridge from={}", TAG, fromNumber);
            showIncomingCallWindow(fromNumber);
        });
    }

    /**
     * Besides INCOMING and REGISTERING, a REGISTERED state with call info counts when the SIP
     * stack never reported the call, as happens when a registration OK callback moved REGISTERING
     * to REGISTERED before any INVITE.
     */
    private boolean shouldHandlePendingIncomingHungup() {
        if (callState == SipCallState.INCOMING || callState == SipCallState.REGISTERING) {
            return true;
        }
        return !sdkCallStateObserved
                && currentCallInfo != null
                && callState == SipCallState.REGISTERED;
    }

    // 通话结束：清理 UI，并在子线程中写聊天记录、保存通话记录、归还动态分机
    private void handleCallEnded() {
        // Runs on the FX thread in every path here. It stamps the end time, resets call state,
        // closes both windows and moves reporting to a background thread.
        logger.info("{} [handleCallEnded] state was={}", TAG, callState);
        SipCallInfo finishedInfo = currentCallInfo;
        if (finishedInfo != null) {
            long endedAt = System.currentTimeMillis();
            // A call that never set a start time gets start equal to end.
            if (finishedInfo.getStartTimeMs() <= 0L) {
                finishedInfo.setStartTimeMs(endedAt);
            }
            finishedInfo.setEndTimeMs(endedAt);
        }
        // Reset so the next call starts unobserved and no stale answer token auto-answers it.
        sdkCallStateObserved = false;
        pendingBridgeAnswerToken = -1;
        // 有可恢复的主分机注册时回到 REGISTERED，否则回到 IDLE
        callState = hasRestorablePrimaryRegistration() ? SipCallState.REGISTERED : SipCallState.IDLE;

        // 关闭弹窗
        closeIncomingWindow();
        closeActiveCallWindow();

        if (finishedInfo != null) {
            SipCallInfo infoToReport = finishedInfo;
            // Cleared before the post-call thread starts, so a new call can begin while the
            // finished one is still being reported; the thread keeps its own reference.
            currentCallInfo = null;

            // A separate daemon thread, not sipThreadPool, so blocking HTTP and database work does
            // not hold up the SIP worker. Order: chat message, call log, dynamic extension return,
            // then registration restore.
            Thread t = new Thread(() -> {
                persistChatCallMessage(infoToReport);
                // 1. 保存通话记录到 API/本地
                saveCallLog(infoToReport);
                // 2. 归还动态分机（仅动态模式）
                if (infoToReport.isDynamic() && infoToReport.getCallId() != null) {
                    returnDynamicSip(infoToReport.getCallId());
                }
                // 3. 可恢复时重新注册主分机，否则注销
                restorePrimaryRegistrationAfterCall();
            });
            t.setDaemon(true);
            t.setName("sip-post-call");
            t.start();
        } else {
            currentCallInfo = null;
            // No call was tracked: only the registration is restored or dropped.
            restorePrimaryRegistrationAfterCall();
        }
    }

    /**
     * Keeps the first reason recorded. Example: hangupCall records LOCAL_HANGUP, and a later ERROR
     * callback does not replace it.
     */
    private void markCurrentCallEndReason(SipCallInfo.EndReason reason) {
        SipCallInfo info = currentCallInfo;
        if (info == null || reason == null) {
            return;
        }
        if (info.getEndReason() == null) {
            info.setEndReason(reason);
            logger.info("{} [callInfo][end_reason] reason={} owner={} callId={}",
                    TAG, reason, info.isOwner(), info.getCallId());
        }
    }

    private void persistChatCallMessage(SipCallInfo info) {
        if (info == null) {
            return;
        }

        // resolveChatRoomId also writes the resolved peer JID back into info, and saveCallLog,
        // which runs after this method, uses that corrected JID.
        String roomId = MessageOwnershipResolver.canonicalizeRoomId(resolveChatRoomId(info));
        String selfJid = MessageOwnershipResolver.canonicalizeParticipantJid(normalizeBareJid(
                BelieveManager.getSessionManager().getStrUserBareJid()));
        if (isBlank(roomId) || isBlank(selfJid)) {
            logger.warn("{} [persistChatCallMessage] skip invalid room/self roomId={} selfJid={} owner={} callerJid={} receiverJid={} callerSipNum={} receiverSipNum={}",
                    TAG, roomId, selfJid, info.isOwner(), info.getCallerJid(), info.getReceiverJid(),
                    info.getCallerSipNum(), info.getReceiverSipNum());
            return;
        }

        String status = resolveChatCallStatus(info);
        // Only a completed call gets a duration text; missed and cancelled calls send an empty
        // one.
        String duration = "completed".equals(status)
                ? formatCallDuration(info.getDurationSeconds())
                : "";
        long endTime = info.getEndTimeMs() > 0L ? info.getEndTimeMs() : System.currentTimeMillis();
        Timestamp timestamp = new Timestamp(endTime);
        String effectiveCallId = StringUtils.defaultIfBlank(info.getCallId(), UUID.randomUUID().toString());
        // The message id is derived from the call id, so the same call always yields the same id.
        String msgId = "sip_call_" + effectiveCallId;

        // Direction follows ownership: an outgoing call is written from self to peer, an incoming
        // one from peer to self.
        String msgFrom = MessageOwnershipResolver.canonicalizeParticipantJid(info.isOwner() ? selfJid : roomId);
        String msgTo = MessageOwnershipResolver.canonicalizeParticipantJid(info.isOwner() ? roomId : selfJid);
        logger.info("{} [callInfo][persist] owner={} status={} callId={} callerJid={} receiverJid={} roomId={} selfJid={} msgFrom={} msgTo={} callerSipNum={} receiverSipNum={}",
                TAG, info.isOwner(), status, info.getCallId(), info.getCallerJid(), info.getReceiverJid(), roomId, selfJid, msgFrom, msgTo,
                info.getCallerSipNum(), info.getReceiverSipNum());

        CivetRosterItem rosterItem = null;
        try {
            rosterItem = BelieveManager.getSessionManager().getCivetRosterItem(JidCreate.bareFrom(roomId));
        } catch (Exception ex) {
            logger.debug("{} [persistChatCallMessage] roster lookup failed roomId={}", TAG, roomId, ex);
        }

        ChatChannel chatChannel = ChatPersist.saveCallMessage(
                roomId,
                msgId,
                msgFrom,
                msgTo,
                status,
                duration,
                timestamp,
                rosterItem);

        // When the peer's chat window is open, the call bubble is added to it directly.
        ChatRoomHandler handler = resolveChatRoomHandler(roomId);

        if (handler != null) {
            // Incoming calls prefer the roster name, then the remote name, then the room id;
            // outgoing calls use the remote name or the room id.
            String nickName = info.isOwner()
                    ? StringUtils.defaultIfBlank(info.getRemoteName(), roomId)
                    : StringUtils.defaultIfBlank(rosterItem != null ? rosterItem.getFn() : null,
                    StringUtils.defaultIfBlank(info.getRemoteName(), roomId));
            handler.addCallMessage(
                    msgId,
                    roomId,
                    nickName,
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(endTime)),
                    info.isOwner(),
                    status,
                    duration,
                    false,
                    false);
        }

        if (chatChannel != null) {
            ChatBelieve.updateChannelUI(chatChannel, info.isOwner(), false);
        }

        logger.info("{} [persistChatCallMessage] roomId={} status={} duration={} owner={}",
                TAG, roomId, status, duration, info.isOwner());
    }

    /**
     * Exact key first, then a case-insensitive scan of the open rooms; null when no room matches.
     */
    private ChatRoomHandler resolveChatRoomHandler(String roomId) {
        ChatManagers chatManagers = ChatManagers.getInstance();
        ChatRoomHandler exact = chatManagers.getChatRoom(roomId);
        if (exact != null || isBlank(roomId)) {
            return exact;
        }

        Map<String, ChatRoomHandler> openRooms = chatManagers.getChatRooms();
        if (openRooms == null || openRooms.isEmpty()) {
            return null;
        }

        for (Map.Entry<String, ChatRoomHandler> entry : openRooms.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(roomId)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * The room is the peer's bare JID: the receiver for an owner call, else the caller. The
     * canonical JID from resolveCanonicalPeerJid is tried first, then a lookup by the peer's SIP
     * number. Empty when both fail.
     */
    private String resolveChatRoomId(SipCallInfo info) {
        if (info == null) {
            return "";
        }

        String fallbackSipNum = info.isOwner() ? info.getReceiverSipNum() : info.getCallerSipNum();
        String primaryRoomId = resolveCanonicalPeerJid(
                info.isOwner() ? info.getReceiverJid() : info.getCallerJid(),
                fallbackSipNum);
        if (!isBlank(primaryRoomId)) {
            if (info.isOwner()) {
                info.setReceiverJid(primaryRoomId);
            } else {
                info.setCallerJid(primaryRoomId);
            }
            return primaryRoomId;
        }

        String resolvedBySipNum = resolvePeerJidBySipNum(fallbackSipNum);
        if (!isBlank(resolvedBySipNum)) {
            if (info.isOwner()) {
                info.setReceiverJid(resolvedBySipNum);
            } else {
                info.setCallerJid(resolvedBySipNum);
            }
            logger.info("{} [resolveChatRoomId] recovered roomId={} from sipNum={} owner={}",
                    TAG, resolvedBySipNum, fallbackSipNum, info.isOwner());
            return resolvedBySipNum;
        }

        return "";
    }

    /**
     * Completed when the call has any talk time; otherwise cancelled for owner calls and missed
     * for incoming calls.
     */
    private String resolveChatCallStatus(SipCallInfo info) {
        if (info != null && info.getDurationSeconds() > 0L) {
            return "completed";
        }
        return info != null && info.isOwner() ? "cancelled" : "missed";
    }

    /**
     * Formats as mm:ss. Example: 125 seconds gives 02:05, negatives give 00:00, and minutes are
     * not capped, so 3700 gives 61:40.
     */
    private String formatCallDuration(long durationSeconds) {
        long safeDuration = Math.max(0L, durationSeconds);
        long minutes = safeDuration / 60;
        long seconds = safeDuration % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    //  弹窗管理
    // ═══════════════════════════════════════════════════════════════════════════════

    private void showIncomingCallWindow(String fromNumber) {
        // Loads the incoming window; every caller runs this on the FX thread and checks for an
        // open window first. Errors are logged and leave incomingStage unset.
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/sip/IncomingCall.fxml"));
            javafx.scene.Parent root = loader.load();
            com.zentaria.f914.sip.ui.IncomingCallController ctrl = loader.getController();
            // The controller gets the currentCallInfo object itself, so later enrichment changes
            // the same object it displays.
            ctrl.initIncoming(fromNumber, currentCallInfo, this);
            incomingCallController = ctrl;

            javafx.stage.Stage stage = new javafx.stage.Stage();
            stage.initStyle(javafx.stage.StageStyle.TRANSPARENT);
            stage.setAlwaysOnTop(true);
            javafx.scene.Scene scene = new javafx.scene.Scene(root, 360, 188);
            applySipSceneStyle(scene);
            stage.setScene(scene);
            stage.setResizable(false);
            // 右下角定位
            javafx.geometry.Rectangle2D bounds = javafx.stage.Screen.getPrimary().getVisualBounds();
            // Bottom-right with a 20 px margin. Example: visual bounds ending at 1920 by 1040
            // place the window at x 1540 and y 832.
            stage.setX(bounds.getMaxX() - 360 - 20);
            stage.setY(bounds.getMaxY() - 188 - 20);
            incomingStage = stage;
            stage.show();
        } catch (Exception e) {
            logger.error("{} [showIncomingCallWindow] error", TAG, e);
        }
    }

    private void showActiveCallWindow(boolean isConnected) {
        try {
            // At most one calling window at a time; a second request is ignored.
            if (activeStage != null && activeStage.isShowing()) {
                return;
            }

            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/sip/ActiveCall.fxml"));
            javafx.scene.Parent root = loader.load();
            com.zentaria.f914.sip.ui.ActiveCallController ctrl = loader.getController();
            ctrl.initCall(currentCallInfo, this, isConnected);
            activeCallController = ctrl;

            javafx.stage.Stage stage = new javafx.stage.Stage();
            stage.initStyle(javafx.stage.StageStyle.TRANSPARENT);
            stage.setAlwaysOnTop(true);
            stage.setResizable(false);
            javafx.scene.Scene scene = new javafx.scene.Scene(root, 320, 360);
            applySipSceneStyle(scene);
            stage.setScene(scene);
            // 通话窗口禁止关闭（只能通过按钮挂断）
            stage.setOnCloseRequest(e -> e.consume());

            javafx.geometry.Rectangle2D bounds = javafx.stage.Screen.getPrimary().getVisualBounds();
            // Centred horizontally, with the top at a third of the spare height but at least 48 px
            // down. Example: a 1040 px high screen gives (1040 - 360) / 3, about 227 px.
            stage.setX(bounds.getMinX() + (bounds.getWidth() - 320) / 2);
            stage.setY(bounds.getMinY() + Math.max(48, (bounds.getHeight() - 360) / 3));
            activeStage = stage;
            stage.show();
        } catch (Exception e) {
            logger.error("{} [showActiveCallWindow] error", TAG, e);
        }
    }

    private void closeIncomingWindow() {
        // The controller reference is cleared before closing, so refreshIncomingWindowIfShowing
        // stops updating it.
        incomingCallController = null;
        if (incomingStage != null) {
            incomingStage.close();
            incomingStage = null;
        }
    }

    private void closeActiveCallWindow() {
        if (activeCallController != null) {
            // The controller is told the call ended before its stage closes.
            activeCallController.onCallEnded();
            activeCallController = null;
        }
        if (activeStage != null) {
            activeStage.close();
            activeStage = null;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    //  API 辅助方法（在子线程中调用）
    // ═══════════════════════════════════════════════════════════════════════════════

    /** 保存通话记录（通话结束后，在子线程中调用，异常静默） */
    private void saveCallLog(SipCallInfo info) {
        // Saves the finished call to the local record table and then posts it to
        // saveLogVoiceCalls. Every failure is logged and swallowed, and a local save failure does
        // not stop the API post.
        try {
            if (info == null) return;

            SessionManager sm = BelieveManager.getSessionManager();
            String env = sm.getServerEnv() != null ? sm.getServerEnv() : "prod";
            String myJid = sm.getStrUserBareJid();
            String loginJid = normalizeBareJid(myJid);
            if (isBlank(loginJid)) {
                logger.warn("{} [saveCallLog] skipped: login jid is blank", TAG);
                return;
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // A missing end time uses now, and a missing start time uses the end time.
            long endTimeMs = info.getEndTimeMs() > 0L ? info.getEndTimeMs() : System.currentTimeMillis();
            long startTimeMs = info.getStartTimeMs() > 0L ? info.getStartTimeMs() : endTimeMs;
            String startTime = sdf.format(new Date(startTimeMs));
            String endTime = sdf.format(new Date(endTimeMs));
            String createDate = startTime;
            // The record id is normalizeUserNo of the login JID plus "_" plus the call id; it also
            // serves as room_id.
            String recordId = buildCallRecordId(loginJid, info);
            String roomId = recordId;

            // Clamped into int range, with negatives becoming 0.
            int durationSeconds = (int) Math.min(Integer.MAX_VALUE, Math.max(0L, info.getDurationSeconds()));
            int recordStatus = resolveCallRecordStatus(info);
            String acceptDescribe = resolveCallAcceptDescribe(recordStatus);
            String callerJid = normalizeBareJid(info.getCallerJid());
            String receiverJid = normalizeBareJid(info.getReceiverJid());
            String callerSipNum = sanitizeSipNumberForLog(info.getCallerSipNum());
            String receiverSipNum = sanitizeSipNumberForLog(info.getReceiverSipNum());

            // The record is skipped only when both numbers are blank.
            if (isBlank(callerSipNum)) {
                if (isBlank(receiverSipNum)) {
                    logger.warn("{} [saveCallLog] skipped: caller/receiver sip number both blank callId={}", TAG, info.getCallId());
                    return;
                }
            }

            // Two contact entries: the caller with is_owner 1 and the receiver with 0.
            JsonArray contactsArr = new JsonArray();
            contactsArr.add(buildCallContactJson(recordId, callerSipNum, callerJid, info.getCallType(), 1,
                    resolveContactDynamicFlag(info, true, loginJid)));
            contactsArr.add(buildCallContactJson(recordId, receiverSipNum, receiverJid, info.getCallType(), 0,
                    resolveContactDynamicFlag(info, false, loginJid)));

            SipCallRecordInfo recordInfo = buildLocalCallRecordInfo(recordId, roomId, callerSipNum, callerJid,
                    receiverSipNum, receiverJid, startTime, endTime, durationSeconds, recordStatus, acceptDescribe, info, loginJid);
            try {
                // If no owner scope can be built, orElseThrow throws and the inner catch logs it,
                // so the API post still runs.
                SipCallRecordDAO.saveOne(SipCallRecordOwnerScope.from(BelieveManager.getSessionManager().getServerEnv(),
                        loginJid, BelieveManager.getSessionManager().getUsername()).orElseThrow(), recordInfo);
            } catch (Exception e) {
                logger.warn("{} [saveCallLog] local cache save failed recordId={}", TAG, recordId, e);
            }

            JsonObject body = new JsonObject();
            body.addProperty("room_id", roomId);
            body.addProperty("create_date", createDate);
            body.addProperty("record_id", recordId);
            body.addProperty("start_time", startTime);
            body.addProperty("duration_time", durationSeconds);
            body.addProperty("creator", loginJid);
            body.addProperty("sip_num", callerSipNum);
            body.add("contactsArr", contactsArr);
            body.addProperty("username", loginJid);
            body.addProperty("end_time", endTime);
            body.addProperty("accept_desc", acceptDescribe);
            body.addProperty("record_status", recordStatus);

            ApiService api = buildSipApiService(env);
            Response<JsonObject> resp = api.saveLogVoiceCalls(
                    BelieveManager.getSessionManager().getCurApiLanguage(),
                    API_SOURCE,
                    API_DEBUG,
                    RequestBody.create(JSON, body.toString()))
                    .execute();

            logger.info("{} [saveCallLog] done code={} recordId={} status={} body={}",
                    TAG, resp.code(), recordId, recordStatus, body);
        } catch (Exception e) {
            logger.error("{} [saveCallLog] silent fail", TAG, e); // 通话记录保存失败不影响正常流程
        }
    }

    private String buildCallRecordId(String loginJid, SipCallInfo info) {
        // A blank user number becomes "desktop", and a blank call id becomes a random UUID.
        String owner = normalizeUserNo(loginJid);
        String callId = StringUtils.defaultIfBlank(info.getCallId(), UUID.randomUUID().toString());
        return StringUtils.defaultIfBlank(owner, "desktop") + "_" + callId;
    }

    private JsonObject buildCallContactJson(String recordId,
                                            String sipNum,
                                            String userJid,
                                            int callType,
                                            int isOwner,
                                            int isDynamic) {
        JsonObject obj = new JsonObject();
        obj.addProperty("sip_num", StringUtils.defaultString(sipNum));
        obj.addProperty("record_id", recordId);
        obj.addProperty("username", normalizeBareJid(userJid));
        obj.addProperty("call_type", callType);
        obj.addProperty("is_owner", isOwner);
        obj.addProperty("is_dynamic", isDynamic);
        return obj;
    }

    /**
     * Cleans a SIP number for records. Example: sip:1001@host;transport=udp becomes 1001. When
     * parsing yields "Unknown", quotes are stripped from the raw text instead, and "Unknown"
     * itself becomes "".
     */
    private String sanitizeSipNumberForLog(String rawSipNum) {
        String raw = StringUtils.trimToEmpty(rawSipNum);
        if (isBlank(raw)) {
            return "";
        }
        String parsed = extractSipNum(raw);
        if (!isBlank(parsed) && !"Unknown".equalsIgnoreCase(parsed)) {
            return parsed;
        }
        String compact = raw.replace("\"", "").replace("'", "").trim();
        return "Unknown".equalsIgnoreCase(compact) ? "" : compact;
    }

    /**
     * Builds the local copy of the record posted by saveCallLog, with the same two contact
     * entries.
     */
    private SipCallRecordInfo buildLocalCallRecordInfo(String recordId,
                                                       String roomId,
                                                       String callerSipNum,
                                                       String callerJid,
                                                       String receiverSipNum,
                                                       String receiverJid,
                                                       String startTime,
                                                       String endTime,
                                                       int durationSeconds,
                                                       int recordStatus,
                                                       String acceptDescribe,
                                                       SipCallInfo info,
                                                       String loginJid) {
        SipCallRecordInfo recordInfo = new SipCallRecordInfo();
        recordInfo.setRecordId(recordId);
        recordInfo.setRoomId(roomId);
        recordInfo.setPromoter(callerSipNum);
        recordInfo.setStarTimeStr(startTime);
        recordInfo.setEndTimeStr(endTime);
        recordInfo.setDurationTime(durationSeconds);
        recordInfo.setRecordStatus(recordStatus);
        recordInfo.setAcceptDescribe(acceptDescribe);

        // 主叫与被叫各一条联系人记录
        List<SipCallContactInfo> contacts = new ArrayList<>();
        contacts.add(buildCallContactInfo(recordId, callerSipNum, callerJid, info.getCallType(), 1,
                resolveContactDynamicFlag(info, true, loginJid)));
        contacts.add(buildCallContactInfo(recordId, receiverSipNum, receiverJid, info.getCallType(), 0,
                resolveContactDynamicFlag(info, false, loginJid)));
        recordInfo.setContactsArr(contacts);
        return recordInfo;
    }

    private SipCallContactInfo buildCallContactInfo(String recordId,
                                                    String sipNum,
                                                    String userJid,
                                                    int callType,
                                                    int isOwner,
                                                    int isDynamic) {
        SipCallContactInfo contact = new SipCallContactInfo();
        // The contact's room id is the record id, and both JID fields get the same bare JID.
        contact.setRoomId(recordId);
        contact.setSipNum(StringUtils.defaultString(sipNum));
        contact.setUserJid(normalizeBareJid(userJid));
        contact.setUserJidDomain(normalizeBareJid(userJid));
        contact.setCallType(callType);
        contact.setIsOwner(isOwner);
        contact.setIs_dynamic(isDynamic);
        return contact;
    }

    /**
     * For dynamic calls each side is marked 1, except the signed-in user's own side when that user
     * has a fixed SIP number or account.
     */
    private int resolveContactDynamicFlag(SipCallInfo info, boolean callerContact, String loginJid) {
        if (info == null || !info.isDynamic()) {
            return 0;
        }
        String contactJid = normalizeBareJid(callerContact ? info.getCallerJid() : info.getReceiverJid());
        // 如果本端拥有固定分机，不能把自己的记录误标成动态分机。
        if (StringUtils.equalsIgnoreCase(contactJid, loginJid) && hasSelfFixedSipNumber()) {
            return 0;
        }
        return 1;
    }

    /**
     * Looser than canUseFixedSip: a SIP number or an account alone is enough.
     */
    private boolean hasSelfFixedSipNumber() {
        VCardInfo selfVCard = getSelfVCard();
        return selfVCard != null && (!isBlank(selfVCard.getSipNum()) || !isBlank(selfVCard.getSipAccount()));
    }

    /**
     * Codes for outgoing calls: 0 answered, 2 remote reject, 1 local hangup or decline, 3 error or
     * anything else. Codes for incoming calls: 300 answered, 302 local decline, 303 error, 301
     * anything else. Example: an unanswered incoming call ended by REMOTE_HANGUP gives 301.
     */
    private int resolveCallRecordStatus(SipCallInfo info) {
        boolean answered = info != null && info.getDurationSeconds() > 0;
        boolean outgoing = info != null && info.isOwner();
        SipCallInfo.EndReason reason = info == null ? null : info.getEndReason();

        if (answered) {
            return outgoing ? 0 : 300;
        }

        if (outgoing) {
            if (reason == SipCallInfo.EndReason.REMOTE_REJECT) {
                return 2;
            }
            if (reason == SipCallInfo.EndReason.ERROR) {
                return 3;
            }
            if (reason == SipCallInfo.EndReason.LOCAL_HANGUP || reason == SipCallInfo.EndReason.LOCAL_DECLINE) {
                return 1;
            }
            return 3;
        }

        if (reason == SipCallInfo.EndReason.LOCAL_DECLINE) {
            return 302;
        }
        if (reason == SipCallInfo.EndReason.ERROR) {
            return 303;
        }
        return 301;
    }

    /**
     * Maps each record status code to its fixed description text; unknown codes give an empty
     * string.
     */
    private String resolveCallAcceptDescribe(int recordStatus) {
        switch (recordStatus) {
            case 0:
                return "播出的電話，並且對方接聽了";
            case 1:
                return "播出的電話，未接聽時自己取消";
            case 2:
                return "播出的電話，對方點擊了拒絕";
            case 3:
                return "播出的電話，對方一直未接聽 超時後自動結束";
            case 4:
                return "播出的電話，對方忙線中";
            case 300:
                return "收到打進來的電話，接聽";
            case 301:
                return "收到打進來的電話，未接聽時對方取消";
            case 302:
                return "收到打進來的電話，點擊了拒絕";
            case 303:
                return "收到打進來的電話，一直不接聽，超時後自動結束";
            case 304:
                return "收到打進來的電話，本人忙線中";
            default:
                return "";
        }
    }

    /** 归还动态分机（在子线程中调用，异常静默） */
    private void returnDynamicSip(String callId) {
        // Posts the call id so the dynamic extension is released; failures are logged and
        // swallowed.
        try {
            SessionManager sm = BelieveManager.getSessionManager();
            String env = sm.getServerEnv() != null ? sm.getServerEnv() : "prod";

            JsonObject body = new JsonObject();
            body.addProperty("call_id", callId);

            ApiService api = buildSipApiService(env);
            Response<JsonObject> resp = api.returnDynamicSip(
                            BelieveManager.getSessionManager().getCurApiLanguage(),
                            API_SOURCE,
                            API_DEBUG,
                            RequestBody.create(JSON, body.toString()))
                    .execute();
            logger.info("{} [returnDynamicSip] callId={} code={}", TAG, callId, resp.code());
        } catch (Exception e) {
            logger.error("{} [returnDynamicSip] silent fail callId={}", TAG, callId, e); // 归还失败不影响正常流程
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    //  工具方法
    // ═══════════════════════════════════════════════════════════════════════════════

    private String buildServerString(String ip, String port) {
        // Joins host and port as host:port; a blank port leaves the host alone. Example: ("host",
        // "5060") gives host:5060.
        if (isBlank(port)) {
            return ip;
        }
        return ip + ":" + port;
    }

    private void updateRegistrationMessage(String message) {
        lastRegistrationMessage = normalizeStatusMessage(message);
    }

    private void updateCallMessage(String message) {
        lastCallMessage = normalizeStatusMessage(message);
    }

    /**
     * The adapter's own message wins when it has text; otherwise the fallback is used.
     */
    private String resolveStatusMessage(String message, String fallback) {
        if (!isBlank(message)) {
            return message.trim();
        }
        return normalizeStatusMessage(fallback);
    }

    private String normalizeStatusMessage(String message) {
        return message == null ? "" : message.trim();
    }

    private String buildDialTarget(String sipNum, String sipServer, String sipPort) {
        String server = buildServerString(sipServer, sipPort);
        return sipNum + "@" + server;
    }

    /**
     * Builds a new ApiService for each request, with a bearer token when one exists and the
     * desktop user agent.
     */
    private ApiService buildSipApiService(String env) {
        Map<String, String> headers = new HashMap<>();
        String accessToken = BelieveManager.getSessionManager().getSsoAccessToken();
        if (!isBlank(accessToken)) {
            headers.put("Authorization", "Bearer " + accessToken);
        }
        headers.put("User-Agent", UserAgentUtils.getDesktopUserAgent());
        return RetrofitClient.getClient(env, headers).create(ApiService.class);
    }

    private String resolveSipApiEnv() {
        String env = BelieveManager.getSessionManager().getServerEnv();
        return env != null ? env : "prod";
    }

    private void applySipSceneStyle(javafx.scene.Scene scene) {
        // The transparent fill matches the transparent stage style; the stylesheet is added only
        // once.
        scene.setFill(javafx.scene.paint.Color.TRANSPARENT);
        String css = getClass().getResource("/sip/sip-call.css").toExternalForm();
        if (!scene.getStylesheets().contains(css)) {
            scene.getStylesheets().add(css);
        }
    }

    /**
     * Returns true only when the adapter's hangup returned without error; false tells the caller
     * to clean up locally. The hangup is still attempted when the SIP stack has not reported the
     * call.
     */
    private boolean requestSdkHangup(String action) {
        if (!hasActiveCallContext()) {
            logger.info("{} [{}] skip SDK hangup: no active call context", TAG, action);
            return false;
        }
        if (!sipAdapter.isSupported()) {
            logger.warn("{} [{}] skip SDK hangup: runtime adapter unsupported", TAG, action);
            return false;
        }
        if (!sdkCallStateObserved) {
            logger.info("{} [{}] no SDK call state observed yet, attempting best-effort SDK hangup anyway", TAG, action);
        }
        try {
            sipAdapter.hangupCall();
            return true;
        } catch (NullPointerException e) {
            logger.warn("{} [{}] SDK core not ready during hangup, fallback to local cleanup", TAG, action, e);
        } catch (IllegalStateException e) {
            logger.warn("{} [{}] SDK state invalid during hangup, fallback to local cleanup", TAG, action, e);
        } catch (UnsupportedOperationException e) {
            logger.warn("{} [{}] adapter hangup unsupported, fallback to local cleanup", TAG, action, e);
        } catch (Exception e) {
            logger.warn("{} [{}] adapter hangup failed, fallback to local cleanup", TAG, action, e);
        }
        return false;
    }

    /**
     * A call counts as active when info exists or the state is OUTGOING, INCOMING or CONNECTED.
     */
    private boolean hasActiveCallContext() {
        return currentCallInfo != null || callState == SipCallState.OUTGOING || callState == SipCallState.INCOMING
                || callState == SipCallState.CONNECTED;
    }

    /**
     * Outcomes of the Mac bridge answer wait: ready to answer here, answered by the callback,
     * superseded or interrupted, or timed out.
     */
    private enum MacBridgeAnswerWaitResult {
        CALL_READY,
        CALLBACK_OWNED,
        CANCELLED,
        TIMED_OUT
    }

    /**
     * Polls until the deadline. Each round checks, in order, whether the token was superseded,
     * whether the SIP stack reported the call, and whether the adapter shows a remote address or
     * an active call. Poll errors are ignored and the loop continues.
     */
    private MacBridgeAnswerWaitResult waitForMacBridgeIncomingCall(int token) {
        long deadline = System.currentTimeMillis() + MAC_BRIDGE_ANSWER_WAIT_MS;
        while (System.currentTimeMillis() < deadline) {
            if (pendingAnswerToken.get() != token) {
                logger.info("{} [waitForMacBridgeIncomingCall] token changed while waiting current={} expected={}",
                        TAG, pendingAnswerToken.get(), token);
                return MacBridgeAnswerWaitResult.CANCELLED;
            }
            if (sdkCallStateObserved) {
                // The callback sets pendingBridgeAnswerToken to -1 when it takes over, so a
                // mismatch means it is already answering.
                if (pendingBridgeAnswerToken != token) {
                    logger.info("{} [waitForMacBridgeIncomingCall] callback already owns answer token={}", TAG, token);
                    return MacBridgeAnswerWaitResult.CALLBACK_OWNED;
                }
                logger.info("{} [waitForMacBridgeIncomingCall] SDK call state observed while waiting token={}", TAG, token);
                return MacBridgeAnswerWaitResult.CALL_READY;
            }

            try {
                String remoteAddress = sipAdapter.getCurrentRemoteAddress();
                if (!isBlank(remoteAddress) || sipAdapter.isInCall()) {
                    logger.info("{} [waitForMacBridgeIncomingCall] currentCall became available token={} remote={}",
                            TAG, token, remoteAddress);
                    return MacBridgeAnswerWaitResult.CALL_READY;
                }
                Thread.sleep(MAC_BRIDGE_ANSWER_POLL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.warn("{} [waitForMacBridgeIncomingCall] interrupted token={}", TAG, token, e);
                return MacBridgeAnswerWaitResult.CANCELLED;
            } catch (Exception e) {
                logger.debug("{} [waitForMacBridgeIncomingCall] poll error token={}", TAG, token, e);
            }
        }
        return MacBridgeAnswerWaitResult.TIMED_OUT;
    }

    /**
     * Callers reach this through Platform.runLater; it does nothing when no incoming window
     * exists.
     */
    private void setIncomingAnswerPending(boolean pending) {
        if (incomingCallController != null) {
            incomingCallController.setAnswerPending(pending);
        }
    }

    /**
     * Runs on the FX thread and does nothing unless the incoming window is open.
     */
    private void refreshIncomingWindowIfShowing(String fromNumber, SipCallInfo callInfo) {
        Platform.runLater(() -> {
            if (incomingCallController == null || incomingStage == null || !incomingStage.isShowing()) {
                return;
            }
            incomingCallController.refreshIncomingInfo(fromNumber, callInfo);
        });
    }

    /**
     * Sends a control message to the peer over XMPP. The JSON payload (type, voiptype, callout)
     * sits in a CDATA STRING element inside a content envelope, and the same generated id is used
     * for MSGID and SENDID. It is skipped without call info or own JID, and send errors are
     * logged.
     */
    private void sendXmppSipControlMessage(String type) {
        SipCallInfo info = currentCallInfo;
        String selfJid = normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
        if (info == null || isBlank(type) || isBlank(selfJid)) {
            logger.info("{} [sendXmppSipControlMessage] skipped type={} hasInfo={} selfJid={}",
                    TAG, type, info != null, selfJid);
            return;
        }
        // The peer is the receiver for an owner call and the caller otherwise.
        String targetJid = normalizeBareJid(info.isOwner() ? info.getReceiverJid() : info.getCallerJid());
        String calloutJid = selfJid;
        if (isBlank(targetJid) || isBlank(calloutJid)) {
            logger.warn("{} [sendXmppSipControlMessage] skipped type={} reason=empty_target_or_callout targetJid={} calloutJid={}",
                    TAG, type, targetJid, calloutJid);
            return;
        }
        try {
            JsonObject payload = new JsonObject();
            payload.addProperty("type", type);
            payload.addProperty("voiptype", "sip");
            payload.addProperty("callout", calloutJid);
            String payloadJson = XMLUtils.escapeForCData(payload.toString());
            String messageId = BelieveManager.getSessionManager().getUsername() + "_" + UUID.randomUUID();
            String tel = "";
            String body =
                    "<content>"
                            + "<TYPE>webrtc</TYPE>"
                            + "<LEVEL>0</LEVEL>"
                            + "<STRING><![CDATA[" + payloadJson + "]]></STRING>"
                            + "<MSGID>" + messageId + "</MSGID>"
                            + "<SENDID>" + messageId + "</SENDID>"
                            + "<CALL_TYPE></CALL_TYPE>"
                            + "<TEL>" + StringUtils.defaultString(tel) + "</TEL>"
                            + "</content>";
            org.jivesoftware.smack.packet.Message message = new org.jivesoftware.smack.packet.Message();
            message.setType(org.jivesoftware.smack.packet.Message.Type.normal);
            message.setTo(JidCreate.entityBareFrom(targetJid));
            message.setBody(body);
            BelieveManager.getConnection().sendStanza(message);
            logger.info("{} [sendXmppSipControlMessage] sent type={} owner={} from={} to={} callout={} tel={} msgId={} callerJid={} receiverJid={} body={}",
                    TAG,
                    type,
                    info.isOwner(),
                    selfJid,
                    targetJid,
                    calloutJid,
                    tel,
                    messageId,
                    info.getCallerJid(),
                    info.getReceiverJid(),
                    body);
        } catch (Exception e) {
            logger.warn("{} [sendXmppSipControlMessage] failed type={} target={}", TAG, type, targetJid, e);
        }
    }

    /**
     * Debug-only log of the self vCard fields that decide fixed SIP use.
     */
    private void logFixedRegistrationState(String source) {
        VCardInfo selfVCard = getSelfVCard();
        logger.debug("{} [{}] fixed SIP unavailable selfJid={} vcardExists={} phoneLevel={} sipAccount={} sipDomain={} sipNum={}",
                TAG, source,
                normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid()),
                selfVCard != null,
                selfVCard != null ? selfVCard.getPhoneLevel() : null,
                selfVCard != null ? selfVCard.getSipAccount() : null,
                selfVCard != null ? selfVCard.getSipDomain() : null,
                selfVCard != null ? selfVCard.getSipNum() : null);
    }

    /**
     * Registers the own fixed account and dials the remote fixed number on the worker. It returns
     * false only when a vCard fails canUseFixedSip; register or dial failures throw
     * IllegalStateException to startOutgoingCall's catch, which closes the window.
     */
    private boolean startFixedOutgoingCall(String callerJid, String receiverJid, String remoteName,
                                           String remoteAvatarUrl, VCardInfo myVCard, VCardInfo remoteVCard) {
        if (!canUseFixedSip(myVCard) || !canUseFixedSip(remoteVCard)) {
            return false;
        }

        ensureSdkInitialized();

        SipCallInfo info = new SipCallInfo();
        info.setCallId(UUID.randomUUID().toString());
        info.setCallerJid(callerJid);
        info.setReceiverJid(receiverJid);
        info.setCallerSipNum(myVCard.getSipNum());
        info.setReceiverSipNum(remoteVCard.getSipNum());
        info.setCallerSipAccount(myVCard.getSipAccount());
        info.setCallerSipPwd(myVCard.getSipPwd());
        info.setCallerSipIp(myVCard.getSipDomain());
        info.setCallerSipPort(myVCard.getSipPort());
        info.setReceiverSipIp(remoteVCard.getSipDomain());
        info.setRemoteName(remoteName);
        info.setRemoteAvatarUrl(remoteAvatarUrl);
        info.setOwner(true);
        info.setDynamic(false);
        currentCallInfo = info;
        // The window request is queued before register, so the user sees the call starting at
        // once.
        Platform.runLater(() -> showActiveCallWindow(false));

        String server = buildServerString(myVCard.getSipDomain(), myVCard.getSipPort());
        callState = SipCallState.OUTGOING;
        try {
            boolean registerResult = sipAdapter.register(myVCard.getSipAccount(), myVCard.getSipPwd(), server);
            logger.info("{} [startFixedOutgoingCall] registerResult={} account={} server={}",
                    TAG, registerResult, myVCard.getSipAccount(), server);
        } catch (Exception e) {
            throw new IllegalStateException("Fixed SIP registration failed", e);
        }

        String target = buildDialTarget(remoteVCard.getSipNum(), remoteVCard.getSipDomain(), remoteVCard.getSipPort());
        logger.info("{} [startFixedOutgoingCall] makeCall target={}", TAG, target);
        try {
            sipAdapter.makeCall(target);
        } catch (Exception e) {
            throw new IllegalStateException("Fixed SIP makeCall failed", e);
        }
        return true;
    }

    /**
     * Since canUseFixedSip already requires phoneLevel 1, the result is true unless both vCards
     * pass canUseFixedSip.
     */
    private boolean shouldUseDynamicFlow(VCardInfo myVCard, VCardInfo remoteVCard) {
        return !canUseFixedSip(myVCard)
                || !canUseFixedSip(remoteVCard)
                || (myVCard != null && myVCard.getPhoneLevel() == 0)
                || (remoteVCard != null && remoteVCard.getPhoneLevel() == 0);
    }

    /**
     * Enough data to register the caller's own account: account, password and domain, with no
     * phoneLevel or number needed.
     */
    private boolean canUseCallerRegistrationFallback(VCardInfo vCardInfo) {
        return vCardInfo != null
                && !isBlank(vCardInfo.getSipAccount())
                && !isBlank(vCardInfo.getSipPwd())
                && !isBlank(vCardInfo.getSipDomain());
    }

    /**
     * Uses the vCard's number, else normalizeUserNo of the signed-in JID.
     */
    private String resolveCallerSipNum(VCardInfo vCardInfo) {
        if (vCardInfo != null && !isBlank(vCardInfo.getSipNum())) {
            return vCardInfo.getSipNum();
        }
        String selfJid = normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
        return normalizeUserNo(selfJid);
    }

    /** Static form of canUseFixedSip for callers without a SipManager. */
    public static boolean canUseFixedSipRegistration(VCardInfo vCardInfo) {
        // Same conditions as canUseFixedSip.
        return vCardInfo != null && vCardInfo.getPhoneLevel() == 1 && StringUtils.isNoneBlank(
                vCardInfo.getSipAccount(), vCardInfo.getSipPwd(), vCardInfo.getSipDomain(), vCardInfo.getSipNum());
    }

    /**
     * A complete fixed extension: phoneLevel 1 and non-blank account, password, domain and number.
     */
    private boolean canUseFixedSip(VCardInfo vCardInfo) {
        return vCardInfo != null
                && vCardInfo.getPhoneLevel() == 1
                && !isBlank(vCardInfo.getSipAccount())
                && !isBlank(vCardInfo.getSipPwd())
                && !isBlank(vCardInfo.getSipDomain())
                && !isBlank(vCardInfo.getSipNum());
    }

    /**
     * Registration can be redone with account, password and domain; phoneLevel and number are not
     * required.
     */
    private boolean canRestoreRegistration(VCardInfo vCardInfo) {
        return vCardInfo != null
                && !isBlank(vCardInfo.getSipAccount())
                && !isBlank(vCardInfo.getSipPwd())
                && !isBlank(vCardInfo.getSipDomain());
    }

    private boolean hasPrimaryFixedRegistration() {
        return canUseFixedSip(getSelfVCard());
    }

    /**
     * registrationState reflects the last registration callback, whichever account was registered.
     */
    private boolean hasActivePrimaryRegistration() {
        return hasRestorablePrimaryRegistration() && registrationState == SipRegistrationState.OK;
    }

    private boolean hasRestorablePrimaryRegistration() {
        return canRestoreRegistration(getSelfVCard());
    }

    /**
     * Uses safeFindVCard first, which itself tries the database, the session cache and the primary
     * copy, then the primary copy again. It returns a copy, so changes by callers do not alter the
     * stored primary.
     */
    private VCardInfo getSelfVCard() {
        String selfJid = normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
        VCardInfo fromDb = safeFindVCard(selfJid);
        if (fromDb != null) {
            return fromDb;
        }
        if (primaryRegisteredVCard != null
                && selfJid.equalsIgnoreCase(normalizeBareJid(primaryRegisteredVCard.getJid()))) {
            logger.info("{} [getSelfVCard] fallback to primaryRegisteredVCard selfJid={} phoneLevel={} sipAccount={} sipNum={}",
                    TAG, selfJid, primaryRegisteredVCard.getPhoneLevel(), primaryRegisteredVCard.getSipAccount(),
                    primaryRegisteredVCard.getSipNum());
            return cloneVCardInfo(primaryRegisteredVCard);
        }
        return null;
    }

    /**
     * Full fixed data re-runs initAndRegister; account data without a full fixed extension
     * registers directly on the worker; otherwise the account is unregistered.
     */
    private void restorePrimaryRegistrationAfterCall() {
        VCardInfo selfVCard = getSelfVCard();
        if (canRestoreRegistration(selfVCard)) {
            logger.info("{} [restorePrimaryRegistrationAfterCall] restore primary registration account={} domain={} port={}",
                    TAG, selfVCard.getSipAccount(), selfVCard.getSipDomain(), selfVCard.getSipPort());
            if (canUseFixedSip(selfVCard)) {
                initAndRegister(selfVCard);
                return;
            }
            sipThreadPool.submit(() -> {
                try {
                    ensureSdkInitialized();
                    String server = buildServerString(selfVCard.getSipDomain(), selfVCard.getSipPort());
                    boolean registerResult = sipAdapter.register(selfVCard.getSipAccount(), selfVCard.getSipPwd(), server);
                    logger.info("{} [restorePrimaryRegistrationAfterCall] manual restore registerResult={} account={} server={}",
                            TAG, registerResult, selfVCard.getSipAccount(), server);
                } catch (Exception e) {
                    logger.warn("{} [restorePrimaryRegistrationAfterCall] manual restore failed", TAG, e);
                }
            });
            return;
        }

        sipThreadPool.submit(() -> {
            try {
                sipAdapter.unregister();
            } catch (Exception e) {
                logger.warn("{} [restorePrimaryRegistrationAfterCall] unregister failed", TAG, e);
            }
        });
    }

    private String normalizeUserNo(String jid) {
        // Lowercased, so comparisons of user numbers ignore case.
        return StringCUtils.jidRemoveSuffix(normalizeBareJid(jid)).toLowerCase();
    }

    /**
     * Tries source civet then winDesktop, each with the user-number payload first and the bare-JID
     * payload second, returning the first success. If all four fail, the last response comes back;
     * an IOException stops at once and propagates.
     */
    private Response<JsonObject> requestDynamicSipWithFallback(ApiService api, String callerJid, String receiverJid) throws IOException {
        Response<JsonObject> lastResponse = null;
        String[] sources = {API_SOURCE, API_SOURCE_DESKTOP};
        boolean[] payloadModes = {true, false};

        for (String source : sources) {
            for (boolean useUserNoPayload : payloadModes) {
                lastResponse = requestDynamicSip(api, callerJid, receiverJid, useUserNoPayload, source);
                if (isDynamicSipResponseSuccessful(lastResponse)) {
                    logger.info("{} [requestDynamicSipWithFallback] success source={} useUserNoPayload={}", TAG, source, useUserNoPayload);
                    return lastResponse;
                }
                logger.warn("{} [requestDynamicSipWithFallback] failed source={} useUserNoPayload={} code={} body={}",
                        TAG, source, useUserNoPayload, lastResponse == null ? -1 : lastResponse.code(),
                        lastResponse != null ? lastResponse.body() : null);
            }
        }

        return lastResponse;
    }

    private Response<JsonObject> requestDynamicSip(ApiService api, String callerJid, String receiverJid,
                                                   boolean useUserNoPayload, String source) throws IOException {
        // The body is {caller, receiver}, as lowercased user numbers or as lowercased bare JIDs.
        JsonObject body = new JsonObject();
        if (useUserNoPayload) {
            body.addProperty("caller", normalizeUserNo(callerJid));
            body.addProperty("receiver", normalizeUserNo(receiverJid));
        } else {
            body.addProperty("caller", normalizeBareJid(callerJid).toLowerCase());
            body.addProperty("receiver", normalizeBareJid(receiverJid).toLowerCase());
        }
        logger.info("{} [requestDynamicSip] source={} useUserNoPayload={} body={}", TAG, source, useUserNoPayload, body);
        return api.getDynamicSipByUser(
                BelieveManager.getSessionManager().getCurApiLanguage(),
                source,
                API_DEBUG,
                RequestBody.create(JSON, body.toString())).execute();
    }

    private boolean isDynamicSipResponseSuccessful(Response<JsonObject> response) {
        // Success requires an HTTP success status, a body, and resultCode 200 in that body.
        if (response == null || !response.isSuccessful() || response.body() == null) {
            return false;
        }
        JsonObject body = response.body();
        return body.has("resultCode") && body.get("resultCode").getAsInt() == 200;
    }

    /**
     * Lowercases the API username and, when it has no '@', appends the signed-in user's domain.
     * Example: 1234 with self 5678@host gives 1234@host.
     */
    private String normalizeDynamicSipUsername(String username) {
        String normalized = normalizeBareJid(username).toLowerCase();
        if (isBlank(normalized)) {
            return "";
        }
        if (normalized.contains("@")) {
            return normalized;
        }
        String selfJid = normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid()).toLowerCase();
        int atIndex = selfJid.indexOf('@');
        if (atIndex >= 0) {
            return normalized + selfJid.substring(atIndex);
        }
        return normalized;
    }

    /**
     * Matches either the full JID or, after jidRemoveSuffix, the user number, both ignoring case;
     * a blank username never matches.
     */
    private boolean matchesDynamicSipUser(String normalizedUsername, String expectedJid, String expectedUserNo) {
        if (isBlank(normalizedUsername)) {
            return false;
        }
        return normalizedUsername.equalsIgnoreCase(expectedJid)
                || StringCUtils.jidRemoveSuffix(normalizedUsername).equalsIgnoreCase(expectedUserNo);
    }

    /**
     * Trims the JID and drops any resource after the first '/'. Example: " a@b/desk " gives a@b;
     * null gives "".
     */
    private String normalizeBareJid(String jid) {
        if (jid == null) {
            return "";
        }
        String normalized = jid.trim();
        int slashIndex = normalized.indexOf('/');
        if (slashIndex >= 0) {
            normalized = normalized.substring(0, slashIndex);
        }
        return normalized;
    }

    /**
     * Looks up a vCard by bare JID in the vCard table, then in the session cache, then in the
     * primary registration copy. Lookup errors are logged and the next source is tried; null when
     * all fail.
     */
    private VCardInfo safeFindVCard(String bareJid) {
        if (isBlank(bareJid)) return null;
        try {
            VCardInfo dbInfo = VCardInfoDAO.findByJid(bareJid);
            if (dbInfo != null) {
                return dbInfo;
            }
        } catch (Exception e) {
            logger.warn("{} [safeFindVCard] failed bareJid={}", TAG, bareJid, e);
        }

        try {
            JsonObject cachedInfo = BelieveManager.getSessionManager().getBelieveInfo(bareJid);
            if (cachedInfo != null && cachedInfo.size() > 0) {
                VCardInfo  dbFallback = VCardInfoDAO.fromJsonObject(bareJid,cachedInfo);
                logger.info("{} [safeFindVCard] fallback to SessionManager cache bareJid={} phoneLevel={} sipAccount={} sipNum={}",
                        TAG, bareJid, dbFallback.getPhoneLevel(), dbFallback.getSipAccount(), dbFallback.getSipNum());
                return dbFallback;
            }
        } catch (Exception cacheEx) {
            logger.warn("{} [safeFindVCard] SessionManager fallback failed bareJid={}", TAG, bareJid, cacheEx);
        }

        if (primaryRegisteredVCard != null && bareJid.equalsIgnoreCase(normalizeBareJid(primaryRegisteredVCard.getJid()))) {
            logger.info("{} [safeFindVCard] fallback to primaryRegisteredVCard bareJid={} phoneLevel={} sipAccount={} sipNum={}",
                    TAG, bareJid, primaryRegisteredVCard.getPhoneLevel(), primaryRegisteredVCard.getSipAccount(), primaryRegisteredVCard.getSipNum());
            return cloneVCardInfo(primaryRegisteredVCard);
        }
        return null;
    }

    /**
     * Field-by-field copy, so the stored primary registration and the vCards handed out are
     * separate objects.
     */
    private VCardInfo cloneVCardInfo(VCardInfo source) {
        if (source == null) {
            return null;
        }
        VCardInfo copy = new VCardInfo();
        copy.setJid(source.getJid());
        copy.setOrganization(source.getOrganization());
        copy.setOrganizationunit(source.getOrganizationunit());
        copy.setIntroduction(source.getIntroduction());
        copy.setFirstname(source.getFirstname());
        copy.setNickname(source.getNickname());
        copy.setSex(source.getSex());
        copy.setArea(source.getArea());
        copy.setContactmobile(source.getContactmobile());
        copy.setContactemail(source.getContactemail());
        copy.setSupernotesemail(source.getSupernotesemail());
        copy.setPoints(source.getPoints());
        copy.setIsVip(source.getIsVip());
        copy.setVipUser(source.getVipUser());
        copy.setHeadUrl(source.getHeadUrl());
        copy.setCivetId(source.getCivetId());
        copy.setHasPtt(source.getHasPtt());
        copy.setUpdateTime(source.getUpdateTime());
        copy.setClazz(source.getClazz());
        copy.setTitle(source.getTitle());
        copy.setGrade(source.getGrade());
        copy.setSuborg(source.getSuborg());
        copy.setJobStatus(source.getJobStatus());
        copy.setHiredate(source.getHiredate());
        copy.setLeavedate(source.getLeavedate());
        copy.setCostCode(source.getCostCode());
        copy.setGradeDepart(source.getGradeDepart());
        copy.setCountry(source.getCountry());
        copy.setSipAccount(source.getSipAccount());
        copy.setSipPwd(source.getSipPwd());
        copy.setSipDomain(source.getSipDomain());
        copy.setSipPort(source.getSipPort());
        copy.setSipNum(source.getSipNum());
        copy.setPhonePwd(source.getPhonePwd());
        copy.setPhoneLevel(source.getPhoneLevel());
        copy.setPhoneArea(source.getPhoneArea());
        copy.setSipAreaCode(source.getSipAreaCode());
        copy.setDataVersion(source.getDataVersion());
        copy.setUpdatedAt(source.getUpdatedAt());
        return copy;
    }

    /**
     * Only the JID and SIP connection fields are set; with no SIP number, canUseFixedSip rejects
     * it, so restores after calls register it directly.
     */
    private VCardInfo buildManualPrimaryRegistration(String account, String password, String serverHost, String port) {
        VCardInfo manual = new VCardInfo();
        manual.setJid(normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid()));
        manual.setSipAccount(account);
        manual.setSipPwd(password);
        manual.setSipDomain(serverHost);
        manual.setSipPort(port);
        return manual;
    }

    private boolean isBlank(String s) {
        return StringUtils.isBlank(s);
    }

    /**
     * Takes the part inside < > when present, drops the sip: scheme, any ;parameters and
     * everything from '@'. Example: "Front Desk" <sip:1001@host;transport=udp> gives 1001. Blank
     * results give "Unknown".
     */
    private String extractSipNum(String uri) {
        String addressPart = extractSipAddressPart(uri);
        if (addressPart == null) {
            return "Unknown";
        }
        String s = StringUtils.trimToEmpty(addressPart);
        int schemeIndex = s.indexOf("sip:");
        if (schemeIndex >= 0) {
            s = s.substring(schemeIndex + 4);
        }
        int paramsIndex = s.indexOf(';');
        if (paramsIndex >= 0) {
            s = s.substring(0, paramsIndex);
        }
        int atIndex = s.indexOf('@');
        if (atIndex >= 0) {
            s = s.substring(0, atIndex);
        }
        s = stripWrappingQuotes(StringUtils.trimToEmpty(s));
        return isBlank(s) ? "Unknown" : s;
    }

    /**
     * The display name is the unquoted text before '<'. It is null when that text is blank,
     * contains sip:, is "Unknown" or equals the number.
     */
    private String extractSipDisplayName(String uri) {
        if (isBlank(uri)) {
            return null;
        }
        String trimmed = uri.trim();
        int ltIndex = trimmed.indexOf('<');
        String candidate = ltIndex >= 0 ? trimmed.substring(0, ltIndex) : trimmed;
        candidate = stripWrappingQuotes(StringUtils.trimToEmpty(candidate));
        if (isBlank(candidate) || candidate.toLowerCase().contains("sip:")) {
            return null;
        }
        String sipNum = extractSipNum(uri);
        if ("Unknown".equalsIgnoreCase(candidate) || StringUtils.equals(candidate, sipNum)) {
            return null;
        }
        return candidate;
    }

    /**
     * Returns the text between the first '<' and the following '>', or the whole trimmed URI when
     * there is no such pair.
     */
    private String extractSipAddressPart(String uri) {
        if (isBlank(uri)) {
            return null;
        }
        String trimmed = uri.trim();
        int ltIndex = trimmed.indexOf('<');
        int gtIndex = trimmed.indexOf('>', ltIndex + 1);
        if (ltIndex >= 0 && gtIndex > ltIndex) {
            return trimmed.substring(ltIndex + 1, gtIndex).trim();
        }
        return trimmed;
    }

    /**
     * Removes one pair of surrounding double quotes; a lone quote is kept.
     */
    private String stripWrappingQuotes(String value) {
        String trimmed = StringUtils.trimToEmpty(value);
        if (trimmed.length() >= 2 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1).trim();
        }
        return trimmed;
    }

    /**
     * Prefers the SIP display name, then the number, then "Unknown".
     */
    private String resolveIncomingRemoteName(String sipDisplayName, String incomingNumber) {
        if (!isBlank(sipDisplayName)) {
            return sipDisplayName;
        }
        return isBlank(incomingNumber) ? "Unknown" : incomingNumber;
    }

    /**
     * Placeholder names that may be replaced: blank, "Unknown", the SIP number itself, or raw text
     * that still looks like a SIP URI.
     */
    private boolean shouldReplaceIncomingRemoteName(String remoteName, String sipNum) {
        if (isBlank(remoteName) || "Unknown".equalsIgnoreCase(remoteName)) {
            return true;
        }
        if (!isBlank(sipNum) && StringUtils.equals(remoteName, sipNum)) {
            return true;
        }
        String normalized = StringUtils.trimToEmpty(remoteName).toLowerCase();
        return normalized.contains("<sip:") || normalized.startsWith("sip:");
    }

    /**
     * Updates the name when isBetterIncomingRemoteName accepts it and the avatar when a normalized
     * URL differs from the current one; true when either changed.
     */
    private boolean applyIncomingIdentity(SipCallInfo info, String candidateName, String candidateAvatarUrl, String callerTel) {
        if (info == null) {
            return false;
        }
        boolean updated = false;
        if (isBetterIncomingRemoteName(candidateName, info.getRemoteName(), callerTel)) {
            info.setRemoteName(candidateName.trim());
            updated = true;
        }
        String normalizedAvatarUrl = normalizeAvatarUrl(candidateAvatarUrl);
        if (!isBlank(normalizedAvatarUrl) && !StringUtils.equals(info.getRemoteAvatarUrl(), normalizedAvatarUrl)) {
            info.setRemoteAvatarUrl(normalizedAvatarUrl);
            updated = true;
        }
        return updated;
    }

    /**
     * A non-blank candidate replaces only a placeholder name, or a name equal to the caller's
     * number when the candidate differs from it; an established real name is kept.
     */
    private boolean isBetterIncomingRemoteName(String candidateName, String currentName, String callerTel) {
        String candidate = StringUtils.trimToEmpty(candidateName);
        if (candidate.isEmpty()) {
            return false;
        }
        String current = StringUtils.trimToEmpty(currentName);
        if (shouldReplaceIncomingRemoteName(current, callerTel)) {
            return true;
        }
        if (StringUtils.equals(current, candidate)) {
            return false;
        }
        return StringUtils.equals(current, callerTel) && !StringUtils.equals(candidate, callerTel);
    }

    /**
     * Avatar lookup order: contact list, the session cache's HEAD field, the vCard table, then the
     * roster. Each hit is normalized by ContactsUtils; null when none has one.
     */
    private String resolveLocalAvatarUrlByJid(String jid) {
        String normalizedJid = normalizeBareJid(jid);
        if (isBlank(normalizedJid)) {
            return null;
        }

        ContactItem localContact = findContactByJid(normalizedJid);
        if (localContact != null && !isBlank(localContact.getAvatarPath())) {
            return normalizeAvatarUrl(localContact.getAvatarPath());
        }

        JsonObject cached = BelieveManager.getSessionManager().getBelieveInfo(normalizedJid);
        if (cached != null) {
            String head = JsonUtils.getString(cached, "HEAD");
            if (!isBlank(head)) {
                return normalizeAvatarUrl(head);
            }
        }

        try {
            VCardInfo vCardInfo = VCardInfoDAO.findByJid(normalizedJid);
            if (vCardInfo != null && !isBlank(vCardInfo.getHeadUrl())) {
                return normalizeAvatarUrl(vCardInfo.getHeadUrl());
            }
        } catch (Exception ex) {
            logger.debug("{} [resolveLocalAvatarUrlByJid] VCard lookup failed jid={}", TAG, normalizedJid, ex);
        }

        try {
            CivetRosterItem rosterItem = BelieveManager.getSessionManager().getCivetRosterItem(normalizedJid);
            if (rosterItem != null && !isBlank(rosterItem.getHead())) {
                return normalizeAvatarUrl(rosterItem.getHead());
            }
        } catch (Exception ex) {
            logger.debug("{} [resolveLocalAvatarUrlByJid] roster lookup failed jid={}", TAG, normalizedJid, ex);
        }

        return null;
    }

    /**
     * Linear search of the session contact list by bare JID, ignoring case.
     */
    private ContactItem findContactByJid(String jid) {
        if (isBlank(jid)) {
            return null;
        }
        List<ContactItem> contactList = BelieveManager.getSessionManager().getContactList();
        if (contactList == null || contactList.isEmpty()) {
            return null;
        }
        for (ContactItem contact : contactList) {
            if (contact == null) {
                continue;
            }
            String contactJid = normalizeBareJid(contact.getStrJid());
            if (StringUtils.equalsIgnoreCase(contactJid, jid)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Finds a peer by exact trimmed SIP number in the contact list, then the roster, then the
     * vCard table; empty when none matches.
     */
    private String resolvePeerJidBySipNum(String sipNum) {
        if (isBlank(sipNum)) {
            return "";
        }

        List<ContactItem> contactList = BelieveManager.getSessionManager().getContactList();
        if (contactList != null) {
            for (ContactItem contact : contactList) {
                if (contact == null) {
                    continue;
                }
                if (StringUtils.equals(StringUtils.trimToEmpty(contact.getSip_num()), sipNum)) {
                    return normalizeBareJid(contact.getStrJid());
                }
            }
        }

        Map<BareJid, CivetRosterItem> rosterItems = BelieveManager.getSessionManager().getRosterItemMap();
        if (rosterItems != null) {
            for (CivetRosterItem rosterItem : rosterItems.values()) {
                if (rosterItem == null) {
                    continue;
                }
                if (StringUtils.equals(StringUtils.trimToEmpty(rosterItem.getSip_num()), sipNum)) {
                    return normalizeBareJid(rosterItem.getJid());
                }
            }
        }

        try {
            Optional<VCardInfo> bySipNum = VCardInfoDAO.findBySipNum(sipNum);
            if (bySipNum.isPresent()) {
                return normalizeBareJid(bySipNum.get().getJid());
            }
        } catch (Exception ex) {
            logger.debug("{} [resolvePeerJidBySipNum] vcard lookup failed sipNum={}", TAG, sipNum, ex);
        }

        return "";
    }

    /**
     * Prefers the given JID, but switches to the JID found by SIP number when both reduce to the
     * same user number. Example: preferred 1234@a with lookup 1234@b gives 1234@b; a different
     * user number keeps the preferred JID.
     */
    private String resolveCanonicalPeerJid(String preferredJid, String sipNum) {
        String normalizedPreferredJid = normalizeBareJid(preferredJid);
        String resolvedBySipNum = resolvePeerJidBySipNum(sipNum);
        if (isBlank(normalizedPreferredJid)) {
            return resolvedBySipNum;
        }
        if (isBlank(resolvedBySipNum)) {
            return normalizedPreferredJid;
        }
        if (StringUtils.equalsIgnoreCase(normalizedPreferredJid, resolvedBySipNum)) {
            return normalizedPreferredJid;
        }

        String preferredUserNo = normalizeUserNo(normalizedPreferredJid);
        String resolvedUserNo = normalizeUserNo(resolvedBySipNum);
        if (!isBlank(preferredUserNo) && preferredUserNo.equalsIgnoreCase(resolvedUserNo)) {
            logger.info("{} [resolveCanonicalPeerJid] canonicalize peerJid {} -> {} by sipNum={}", TAG,
                    normalizedPreferredJid, resolvedBySipNum, sipNum);
            return resolvedBySipNum;
        }
        return normalizedPreferredJid;
    }

    /**
     * Blank URLs give null, so callers can treat a missing avatar uniformly.
     */
    private String normalizeAvatarUrl(String avatarUrl) {
        if (isBlank(avatarUrl)) {
            return null;
        }
        return ContactsUtils.getComAvatarPath(avatarUrl);
    }

    /** Tells the user no fixed SIP number is assigned yet and offers to open the application guide. */
    public void showSipApplicationGuideDialog() {
        // The guide link opens only when the user confirms; failures to open it are logged.
        boolean darkMode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
        if (DialogUtils.showConfirmDialog(BelieveManager.getI18nUtil().get("sip.application.guide"),
                BelieveManager.getI18nUtil().get("sip.application.guide.message"), null, darkMode)) {
            try {
                BrowserUtils.openLink(BelieveAppUrlSupport.buildSipRequestAccountGuideUrl());
            } catch (Exception ex) {
                logger.warn("{} [showSipApplicationGuideDialog] open guide failed", TAG, ex);
            }
        }
    }

    /**
     * Callable from any thread: it runs directly on the FX thread and is posted there otherwise.
     */
    private void showError(String msg) {
        Runnable showTask = () -> {
            logger.warn("{} [showError] {}", TAG, msg);
            boolean darkMode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
            DialogUtils.showWarningDialog(msg, darkMode);
        };
        if (Platform.isFxApplicationThread()) {
            showTask.run();
        } else {
            Platform.runLater(showTask);
        }
    }
}
