package com.zentaria.f914.models;

import java.sql.Timestamp;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One row of the local Messages table. fileTitle/fileSize carry per-type extras
 * (file title and size, quoted sender and text of a reply, call status and duration, ...).
 */
@Data
@NoArgsConstructor
public class MessageBelieveModel {
    private String msgId;
    private String roomId;
    private String msgto;
    private String msgfrom;
    private String body;
    private String msgType;
    private String fileTitle;
    private String fileSize;
    private Timestamp date;
    private String source;
    private String msgKey;

    public MessageBelieveModel(String msgId, String roomId, String msgto, String msgfrom, String body,
                               String msgType, Timestamp date, String source, String msgKey) {
        this(msgId, roomId, msgto, msgfrom, body, msgType, null, null, date, source, msgKey);
    }

    public MessageBelieveModel(String msgId, String roomId, String msgto, String msgfrom, String body,
                               String msgType, String fileTitle, String fileSize, Timestamp date,
                               String source, String msgKey) {
        this.msgId = msgId;
        this.roomId = roomId;
        this.msgto = msgto;
        this.msgfrom = msgfrom;
        this.body = body;
        this.msgType = msgType;
        this.fileTitle = fileTitle;
        this.fileSize = fileSize;
        this.date = date;
        this.source = source;
        this.msgKey = msgKey;
    }
}
