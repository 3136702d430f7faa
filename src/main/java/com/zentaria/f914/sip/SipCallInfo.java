/*
 * Mutable Lombok data holder for one SIP call. It carries both sides' JIDs and SIP numbers, the
 * caller's credentials and addresses, start and end times, the end reason, and conference
 * membership. The duration is derived from the two timestamps. Both participant lists start empty,
 * so callers can add to them without null checks.
 */
package com.zentaria.f914.sip;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 通话信息模型。
 */
@Data
public class SipCallInfo {

    private String callId;
    private String callerJid;
    private String receiverJid;
    /**
     * 本机 SIP 号码。
     */
    private String callerSipNum;
    /**
     * 对端 SIP 号码。
     */
    private String receiverSipNum;
    /**
     * 发起方实际拨号使用的目标号码。
     */
    private String receiverDialTargetSipNum;
    /**
     * 通话记录中的回拨号码。
     */
    private String recordCallbackSipNum;
    /**
     * 通话记录中显示的号码。
     */
    private String recordDisplaySipNum;
    /**
     * 呼叫方 SIP 账号。
     */
    private String callerSipAccount;
    private String callerSipPwd;
    private String callerSipIp;
    private String callerSipPort;
    private String receiverSipIp;
    private long startTimeMs;
    private long endTimeMs;
    private boolean dynamic;
    /** 是否为会议主持人。 */
    private boolean owner;
    private String remoteName;
    private String remoteAvatarUrl;
    /** 通话类型（默认 1） */
    private int callType = 1;

    private EndReason endReason;

    /** 会议参与者列表 */
    private List<ConferenceParticipant> conferenceParticipants = new ArrayList<>();
    /**
     * 主通话对端的成员状态。
     */
    private MemberState primaryMemberState;
    /** 通话期间出现过的成员全集。 */
    private List<ConferenceParticipant> conferenceParticipantHistory = new ArrayList<>();
    private boolean skipChatPersist;

    /**
     * Returns whole seconds, truncated. It gives 0 when either timestamp is unset (≤0) or the end
     * precedes the start; for example, start 1000 and end 3500 give 2500/1000 = 2.
     */
    public long getDurationSeconds() {
        if (startTimeMs <= 0 || endTimeMs <= 0) return 0;
        return Math.max(0, (endTimeMs - startTimeMs) / 1000L);
    }

    /**
     * Shared by the primary peer's state and each conference participant's state.
     */
    public enum MemberState {
        PENDING, CONNECTED
    }

    public enum EndReason {
        LOCAL_HANGUP, LOCAL_DECLINE, REMOTE_HANGUP, REMOTE_REJECT, ACCEPTED_ELSEWHERE, ERROR
    }

    /**
     * 会议参与者信息。
     */
    @Data
    public static class ConferenceParticipant {
        private String userJid;
        private String sipNum;
        private boolean dynamic;
        private String dynamicCallId;
        private String dialTarget;
        /**
         * Every new participant starts as PENDING until code marks it CONNECTED.
         */
        private MemberState memberState = MemberState.PENDING;
    }
}
