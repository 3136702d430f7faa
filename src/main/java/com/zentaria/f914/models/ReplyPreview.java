/*
 * A Lombok data holder for rendering a reply: its own text, the quoted sender and text, and the
 * target message id and key.
 */
package com.zentaria.f914.models;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ReplyPreview {
    private String replyText;
    private String quotedSender;
    private String quotedText;
    private String targetMsgId;
    private String targetMsgKey;

    /**
     * Convenience form for callers without a target key; targetMsgKey is left null.
     */
    public ReplyPreview(String replyText, String quotedSender, String quotedText, String targetMsgId) {
        this(replyText, quotedSender, quotedText, targetMsgId, null);
    }
}
