package com.zentaria.f914.models;

import com.zentaria.f914.util.XMLUtils;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Document (file) message content.
 * <content><TYPE>doc|sdoc</TYPE><LEVEL>0</LEVEL><TITLE>name</TITLE><UUID>url</UUID>
 * <FILESIZE>bytes</FILESIZE><watermark>0|1</watermark><MSGID>id</MSGID><SENDID>id</SENDID></content>
 */
@Data
@NoArgsConstructor
public class MsgDocContent {
    private String type = "doc";
    private String title;
    private String uuid;
    /** Display size, e.g. "1.50 MB". */
    private String fileSize;
    /** Size in bytes as sent in FILESIZE. */
    private long fileSizeBytes;
    private int watermark;
    private String msgId;

    public MsgDocContent(String uuid, long fileSizeBytes, String fileSize, String title, String msgId) {
        this.uuid = uuid;
        this.fileSizeBytes = fileSizeBytes;
        this.fileSize = fileSize;
        this.title = title;
        this.msgId = msgId;
    }

    public String toXML() {
        return "<content>"
                + "<TYPE>" + type + "</TYPE>"
                + "<LEVEL>0</LEVEL>"
                + "<TITLE><![CDATA[" + XMLUtils.escapeForCData(title) + "]]></TITLE>"
                + "<UUID><![CDATA[" + XMLUtils.escapeForCData(uuid) + "]]></UUID>"
                + "<FILESIZE>" + fileSizeBytes + "</FILESIZE>"
                + "<watermark>" + watermark + "</watermark>"
                + "<MSGID>" + msgId + "</MSGID>"
                + "<SENDID>" + msgId + "</SENDID>"
                + "</content>";
    }
}
