/*
 * Immutable holder for one chat message: sender, body, whether it is the local user's own, and a
 * long timestamp, all stored as given without checks.
 */
package com.zentaria.f914.messages;

/**
 * 단순 채팅 메시지 DTO.
 */
public class ChatMessage {
    private final String from;
    private final String body;
    private final boolean mine;
    private final long timestamp;

    public ChatMessage(String from, String body, boolean mine, long timestamp) {
        this.from = from;
        this.body = body;
        this.mine = mine;
        this.timestamp = timestamp;
    }

    public String getFrom() {
        return from;
    }

    public String getBody() {
        return body;
    }

    public boolean isMine() {
        return mine;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
