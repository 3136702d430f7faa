package com.zentaria.f914.chat;

import java.sql.Timestamp;

import org.jivesoftware.smack.packet.Message;

/**
 * Immutable carrier that keeps one received message together with its message id, a key fixed for
 * that message, the channel ingress evaluation, and the reply room and time. Everything is
 * package-private, and no field is checked for null.
 */
final class OfflineSafeMessageEnvelope {

    private final String stableKey;
    private final String msgId;
    private final Message message;
    private final ChatOffline.ChannelIngressEvaluation channelIngress;
    private final String replyRoomId;
    private final Timestamp replyAt;

    OfflineSafeMessageEnvelope(String stableKey,
                               String msgId,
                               Message message,
                               ChatOffline.ChannelIngressEvaluation channelIngress,
                               String replyRoomId,
                               Timestamp replyAt) {
        this.stableKey = stableKey;
        this.msgId = msgId;
        this.message = message;
        this.channelIngress = channelIngress;
        this.replyRoomId = replyRoomId;
        this.replyAt = replyAt;
    }

    String getStableKey() {
        return stableKey;
    }

    String getMsgId() {
        return msgId;
    }

    Message getMessage() {
        return message;
    }

    ChatOffline.ChannelIngressEvaluation getChannelIngress() {
        return channelIngress;
    }

    String getReplyRoomId() {
        return replyRoomId;
    }

    Timestamp getReplyAt() {
        return replyAt;
    }
}
