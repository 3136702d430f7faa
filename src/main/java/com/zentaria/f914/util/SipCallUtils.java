/*
 * Static pass-throughs to the SipManager singleton for call state, answering, declining, hanging
 * up and microphone mute. The three call actions write a trace log line before delegating. Each
 * method looks the singleton up again, so nothing is cached here.
 */
package com.zentaria.f914.util;

import com.zentaria.f914.sip.SipCallState;
import com.zentaria.f914.sip.SipManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SIP电话工具类
 * 作为SipManager的简单包装，提供便捷的电话相关方法
 */
public class SipCallUtils {
    
    private static final Logger logger = LoggerFactory.getLogger(SipCallUtils.class);
    
    private SipCallUtils() {
        // 工具类，私有构造
    }
    
    /**
     * 检查是否处于通话中
     */
    public static boolean isInCall() {
        return SipManager.getInstance().isInCall();
    }
    
    /**
     * 获取当前通话状态
     */
    public static SipCallState getCallState() {
        return SipManager.getInstance().getCallState();
    }
    
    /**
     * 接听来电
     */
    public static void answerCall() {
        logger.info("[BelieveTrace][SipCallUtils][answerCall]");
        SipManager.getInstance().answerCall();
    }

    /**
     * 拒绝/挂断来电
     */
    public static void declineCall() {
        logger.info("[BelieveTrace][SipCallUtils][declineCall]");
        SipManager.getInstance().declineCall();
    }
    
    /**
     * 挂断通话
     */
    public static void hangupCall() {
        logger.info("[BelieveTrace][SipCallUtils][hangupCall]");
        SipManager.getInstance().hangupCall();
    }
    
    /**
     * 设置麦克风静音
     */
    public static void setMute(boolean muted) {
        // Unlike the call actions, mute changes are not logged here.
        SipManager.getInstance().setMicrophoneMuted(muted);
    }
}
