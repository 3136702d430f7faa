package com.zentaria.f914.sip.ui;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.sip.SipCallInfo;
import com.zentaria.f914.sip.SipManager;
import com.zentaria.f914.util.ContactsUtils;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 来电弹出窗口控制器 显示来电方信息，提供接听、拒绝操作 支持头像的异步加载和本地缓存（通过 SessionManager 缓存机制）
 */
public class IncomingCallController {

    private static final Logger logger = LoggerFactory.getLogger(IncomingCallController.class);

    /**
     * The call is declined automatically 45 seconds after the popup is shown, unless it is
     * answered or declined first.
     */
    private static final int AUTO_DECLINE_SECONDS = 45;

    @FXML private VBox rootContainer;
    @FXML private Circle avatarCircle;
    @FXML private Label avatarInitial;
    @FXML private ImageView avatarImageView;
    @FXML private Label callerNameLabel;
    @FXML private Label callerNumLabel;
    @FXML private Label incomingLabel;
    @FXML private Button answerBtn;
    @FXML private Button declineBtn;

    private SipManager sipManager;
    private Timer autoDeclineTimer;
    // 保存当前通话信息
    private SipCallInfo currentCallInfo;
    /**
     * Keeps the last values passed to init or refresh.
     */
    private String currentFromNumber;

    // 每次刷新头像递增，用于丢弃过期的异步加载结果
    private int avatarLoadGeneration;

    @FXML
    public void initialize() {
        // 头像矩形裁剪（圆角）
        Rectangle avatarClip = new Rectangle(56, 56);
        // An 18px arc on the 56×56 clip gives rounded corners; the size matches the 56×56 avatar
        // load below.
        avatarClip.setArcWidth(18);
        avatarClip.setArcHeight(18);
        avatarImageView.setClip(avatarClip);
        SipWindowDragSupport.install(rootContainer);
    }

    /** 传入来电信息 */
    public void initIncoming(String fromNumber, SipCallInfo callInfo, SipManager manager) {
        this.sipManager = manager;
        this.currentFromNumber = fromNumber;
        this.currentCallInfo = callInfo;

        // 初始化 i18n 文本
        incomingLabel.setText(BelieveManager.getI18nUtil().get("sip.call.incoming"));
        answerBtn.setText(BelieveManager.getI18nUtil().get("sip.call.answer"));
        declineBtn.setText(BelieveManager.getI18nUtil().get("sip.call.decline"));

        applyCallInfo(fromNumber, callInfo);

        startAutoDeclineTimer();
        logger.info("[BelieveTrace][IncomingCallController][init] from={} displayName={}", fromNumber, callerNameLabel.getText());
    }

    /**
     * 刷新来电显示信息
     */
    public void refreshIncomingInfo(String fromNumber, SipCallInfo callInfo) {
        this.currentFromNumber = fromNumber;
        this.currentCallInfo = callInfo;

        applyCallInfo(fromNumber, callInfo);

        logger.info("[BelieveTrace][IncomingCallController][refresh] from={} displayName={}", fromNumber, callerNameLabel.getText());
    }

    private void applyCallInfo(String fromNumber, SipCallInfo callInfo) {
        // Bumping the generation first makes any avatar still loading for the previous caller be
        // discarded when it finishes.
        int avatarGeneration = ++avatarLoadGeneration;
        avatarImageView.setImage(null);
        avatarInitial.setVisible(true);

        String displayNum = sanitizeIncomingNumber(fromNumber);
        String displayName = displayNum;
        if (callInfo != null) {
            if (StringUtils.isNotBlank(callInfo.getCallerSipNum())) {
                // The SIP number in the call info takes precedence over the fromNumber argument.
                displayNum = sanitizeIncomingNumber(callInfo.getCallerSipNum());
            }
            displayName = resolvePreferredRemoteName(callInfo, displayNum);
        }
        callerNameLabel.setText(displayName);
        callerNumLabel.setText(displayNum);

        // The first character of the name becomes the placeholder initial; an empty name shows
        // "?".
        String initial = displayName.length() > 0 ? String.valueOf(displayName.charAt(0)).toUpperCase() : "?";
        avatarInitial.setText(initial);

        if (callInfo != null) {
            String peerJid = resolveIncomingPeerJid(callInfo);
            if (StringUtils.isNotBlank(callInfo.getRemoteAvatarUrl()) || StringUtils.isNotBlank(peerJid)) {
                loadAvatar(peerJid, callInfo.getRemoteAvatarUrl(), avatarGeneration);
            }
        }
    }

    private String resolvePreferredRemoteName(SipCallInfo callInfo, String fallbackNumber) {
        String normalizedPeerJid = resolveIncomingPeerJid(callInfo);
        // Fallback order: cleaned remote name, caller SIP number, passed number, bare peer JID,
        // and finally "Unknown"; the contacts lookup may still prefer a saved name for the JID.
        String fallback = StringUtils.firstNonBlank(
                sanitizeDisplayName(callInfo == null ? null : callInfo.getRemoteName()),
                sanitizeIncomingNumber(callInfo == null ? null : callInfo.getCallerSipNum()),
                sanitizeIncomingNumber(fallbackNumber),
                normalizedPeerJid,
                "Unknown");
        return ContactsUtils.resolvePreferredDisplayName(normalizedPeerJid, fallback);
    }

    private String sanitizeDisplayName(String value) {
        String trimmed = StringUtils.trimToEmpty(value);
        // A display name that is really a SIP URI is reduced to its user part so the raw URI is
        // not shown.
        if (trimmed.toLowerCase().contains("<sip:") || trimmed.toLowerCase().startsWith("sip:")) {
            return sanitizeIncomingNumber(trimmed);
        }
        return StringUtils.defaultIfBlank(trimmed, null);
    }

    /**
     * When this side owns the call the peer is the receiver, falling back to the caller JID if the
     * receiver is blank; otherwise the peer is the caller.
     */
    static String resolveIncomingPeerJid(SipCallInfo callInfo) {
        if (callInfo == null) return "";
        String peerJid = callInfo.isOwner()
                ? StringUtils.defaultIfBlank(callInfo.getReceiverJid(), callInfo.getCallerJid())
                : callInfo.getCallerJid();
        return normalizeBareJidValue(peerJid);
    }

    /**
     * Reduces a SIP address to its user part, e.g. "\"Bob\" <sip:1001@host;transport=udp>" gives
     * "1001"; blank or fully stripped input gives "Unknown".
     */
    private String sanitizeIncomingNumber(String value) {
        String trimmed = StringUtils.trimToEmpty(value);
        if (trimmed.isEmpty()) {
            return "Unknown";
        }

        int ltIndex = trimmed.indexOf('<');
        int gtIndex = trimmed.indexOf('>', ltIndex + 1);
        // Only the first "<...>" pair is used; a "<" with no later ">" leaves the text unchanged.
        if (ltIndex >= 0 && gtIndex > ltIndex) {
            trimmed = trimmed.substring(ltIndex + 1, gtIndex).trim();
        }

        int sipIndex = trimmed.indexOf("sip:");
        if (sipIndex >= 0) {
            trimmed = trimmed.substring(sipIndex + 4);
        }

        int paramsIndex = trimmed.indexOf(';');
        if (paramsIndex >= 0) {
            trimmed = trimmed.substring(0, paramsIndex);
        }

        int atIndex = trimmed.indexOf('@');
        if (atIndex >= 0) {
            trimmed = trimmed.substring(0, atIndex);
        }

        trimmed = stripQuotes(trimmed.trim());
        return trimmed.isEmpty() ? "Unknown" : trimmed;
    }

    private String normalizeBareJid(String jid) {
        return StringUtils.defaultIfBlank(normalizeBareJidValue(jid), null);
    }

    private static String normalizeBareJidValue(String jid) {
        String trimmed = StringUtils.trimToEmpty(jid);
        // Removes the resource part after the first "/", e.g. "a@b/phone" gives "a@b"; null gives
        // "".
        int slashIndex = trimmed.indexOf('/');
        if (slashIndex >= 0) {
            trimmed = trimmed.substring(0, slashIndex);
        }
        return trimmed;
    }

    private String stripQuotes(String value) {
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1).trim();
        }
        return value;
    }

    /** 接听按钮 */
    @FXML
    private void onAnswerClicked() {
        logger.info("[BelieveTrace][IncomingCallController][answer] clicked");
        // The timer is cancelled before answering so a late timeout cannot decline the call being
        // answered.
        cancelAutoDeclineTimer();
        answerBtn.setDisable(true);
        answerBtn.setText(BelieveManager.getI18nUtil().get("sip.call.connecting"));

        // 通知外部处理接听逻辑
        sipManager.answerCall();
    }

    /** 拒绝按钮 */
    @FXML
    private void onDeclineClicked() {
        logger.info("[BelieveTrace][IncomingCallController][decline] clicked");
        cancelAutoDeclineTimer();
        sipManager.declineCall();
    }

    private void startAutoDeclineTimer() {
        cancelAutoDeclineTimer();
        // A daemon timer does not keep the JVM alive if the window is never disposed.
        autoDeclineTimer = new Timer(true);
        autoDeclineTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                logger.info("[BelieveTrace][IncomingCallController][autoDecline] " + AUTO_DECLINE_SECONDS + "s timeout");
                // The timeout fires on the timer thread, so the decline is posted back to the FX
                // thread.
                Platform.runLater(() -> sipManager.declineCall());
            }
        }, AUTO_DECLINE_SECONDS * 1000L);
    }

    private void cancelAutoDeclineTimer() {
        if (autoDeclineTimer != null) {
            autoDeclineTimer.cancel();
            autoDeclineTimer = null;
        }
    }

    /** 设置接听按钮的等待状态 */
    public void setAnswerPending(boolean pending) {
        if (pending) {
            answerBtn.setDisable(true);
            answerBtn.setText(BelieveManager.getI18nUtil().get("sip.call.connecting"));
        } else {
            answerBtn.setDisable(false);
            answerBtn.setText(BelieveManager.getI18nUtil().get("sip.call.answer"));
        }
    }

    /** 释放资源 */
    public void dispose() {
        // Bumping the generation makes pending avatar loads drop their results after the window is
        // disposed.
        avatarLoadGeneration++;
        cancelAutoDeclineTimer();
    }

    /**
     * 异步加载头像 - 1. 如果有 peerJid 优先尝试从本地缓存读取（SessionManager.getCacheImageIcon） 2.
     * 缓存命中直接显示 3. 缓存未命中则使用 URL 加载（按头像尺寸缩放）
     */
    private void loadAvatar(String peerJid, String url, int generation) {
        // A relative avatar path is prefixed with the session's base head URL; a value already
        // starting with "http" is used as is.
        String fullUrl = (url != null && !url.startsWith("http"))
            ? BelieveManager.getSessionManager().getBaseHeadUrl() + url : url;

        Thread t = new Thread(() -> {
            try {
                Image img = null;

                // 如果有 peerJid，优先从本地缓存读取
                if (StringUtils.isNotBlank(peerJid)) {
                    if (StringUtils.isNotBlank(fullUrl)) {
                        img = BelieveManager.getSessionManager().getCacheImageIcon(peerJid, fullUrl);
                    } else {
                        img = BelieveManager.getSessionManager().getCacheImageIcon(peerJid);
                    }
                }

                // 缓存未命中，尝试加载 URL（按头像尺寸缩放）
                if (img == null && StringUtils.isNotBlank(fullUrl)) {
                    // The image is loaded synchronously on this worker thread, scaled to fit 56×56
                    // with smooth filtering and the aspect ratio kept.
                    img = new Image(fullUrl, 56, 56, true, true, false);
                }

                // Failed or missing images leave the initial showing.
                if (img != null && !img.isError()) {
                    Image resolvedImg = img;

                    Platform.runLater(() -> {
                        if (generation != avatarLoadGeneration) {
                            logger.debug("[BelieveTrace][IncomingCallController][loadAvatar] skip stale avatar peerJid={}", peerJid);
                            return;
                        }
                        avatarImageView.setImage(resolvedImg);
                        avatarInitial.setVisible(false);
                    });
                }
            } catch (Exception e) {
                logger.warn("[BelieveTrace][IncomingCallController][loadAvatar] error url={}", fullUrl, e);
                // 失败保持默认显示
            }
        });
        t.setDaemon(true);
        t.start();
    }
}
