/*
 * Callback contract through which a chat room receives messages, avatar refreshes, removals,
 * recalls and call records.
 */
package com.zentaria.f914.messages;

import java.sql.Timestamp;
import java.util.function.Consumer;

import org.jivesoftware.smack.packet.Message;

public interface ChatRoomHandler {

    /**
     * ✅ 通知聊天室處理收到的訊息
     */
    void onMessageReceived(Message message);

    /**
     * Runs the one-argument handler synchronously, then reports TRUE to a non-null completion, so
     * this default never reports false.
     */
    default void onMessageReceived(Message message, Consumer<Boolean> completion) {
        onMessageReceived(message);
        if (completion != null) {
            completion.accept(Boolean.TRUE);
        }
    }

    void refreshMessageAvatars();

    void removeMessageByMsgId(String msgId);

    void recallMessageByMsgId(String msgId, String senderJid, Timestamp messageTimestamp);

    void addCallMessage(String msgId, String senderJid, String receiverJid, String content,
                        boolean isVideoCall, String timestamp, String callType, boolean outgoing, boolean missed);
}
