/*
 * A mutable record of an outgoing message waiting to be sent, with reply-quote details and retry
 * bookkeeping (attempt count and last attempt time). It derives two classifications from its
 * stored strings.
 */
package com.zentaria.f914.models;

import java.sql.Timestamp;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class PendingOutgoingMessage {
    private String stanzaId;
    private String roomId;
    private String msgTo;
    private String body;
    private String plainText;
    private String messageType;
    private String quotedSender;
    private String quotedContent;
    private String replyTargetMsgId;
    private String replyTargetMsgKey;
    private Timestamp createdAt;
    private int attemptCount;
    private Timestamp lastAttemptAt;

    public boolean isReplyMessage() {
        // Case-insensitive, and a null messageType yields false rather than throwing.
        return "reply".equalsIgnoreCase(messageType);
    }

    public boolean isGroupMessage() {
        // True only when roomId contains "@conference."; a null roomId counts as not a group.
        return roomId != null && roomId.contains("@conference.");
    }
}
