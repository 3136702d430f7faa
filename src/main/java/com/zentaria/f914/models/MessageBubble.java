/*
 * Holds the display state of one chat message bubble: who sent it, its content and type, plus
 * extra state for media, files, quotes, delivery, translation, audio transcripts and AI summary
 * and hazard panels. Each constructor fixes messageType, such as "text", "doc"/"sdoc", "html",
 * "reply", "audio" or "vcard", and reuses the file fields to hold data for that type. Lombok
 * generates the accessors. Helper methods sort a URL by extension and pick a bundled icon stream,
 * and setMediaPreview keeps the image flags in step with the preview image.
 */
package com.zentaria.f914.models;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.Image;

import lombok.Data;

@Data
public class MessageBubble {
    /**
     * Delivery states are compared ignoring case by isPendingDelivery; deliveryState starts as
     * DELIVERY_SENT, so a bubble is not pending unless a caller sets it.
     */
    public static final String DELIVERY_SENT = "sent";
    public static final String DELIVERY_PENDING = "pending";
    String msgId;
    String msgKey;
    String jid;
    String sender;
    String content;
    String timestamp;
    boolean isSelf;
    String messageType;
    /**
     * Set together with the three flags below by setMediaPreview; hasDirectImage reads only this
     * field.
     */
    Image imageContent;
    boolean mediaPreviewReady;
    boolean imageResolved;
    boolean imageResolving;
    String avatarUrl;
    /**
     * Besides a document title, this holds the contact nickname for "vcard" bubbles.
     */
    String fileTitle;
    /**
     * Meaning depends on type: a file size for documents, the duration for "audio" and the contact
     * jid for "vcard".
     */
    String fileSize;
    /**
     * Holds the document uuid, the content string for documents built from plain strings, or the
     * contact head URL for "vcard".
     */
    String fileUrl;
    int fileWatermark;
    /**
     * Only the "html" constructor sets this; other bubbles keep 0.
     */
    int wViewHeight;
    String quotedSender;
    String quotedContent;
    String replyTargetMsgId;
    String replyTargetMsgKey;
    String deliveryState = DELIVERY_SENT;
    String translationText;
    String translationLanguageCode;
    boolean showingTranslation;
    String audioTranscript;
    CompositeMessage compositeMessage;
    boolean audioTranscriptCollapsed;
    boolean audioTranscriptRecognizing;
    /** AI 智能总结：是否展示摘要面板 */
    boolean showAiSummary;
    /** AI 智能总结：摘要条目列表 */
    List<AiSummaryItem> aiSummaryItems = new ArrayList<>();
    /** AI 隐患确认：是否已提交 */
    boolean aiHazardSubmitted;
    /** AI 隐患确认：已选中的选项 id */
    List<String> aiHazardSelectedOptionIds;

    public MessageBubble() {
    }

    /**
     * Resolves to the (jid, sender, content, timestamp, isSelf, messageType) constructor below, so
     * msgId stays null and the type is "text".
     */
    public MessageBubble(final String jid, final String sender, final String content, final String timestamp, final boolean isSelf) {
        this(jid, sender, content, timestamp, isSelf, "text");
    }

    public MessageBubble(final String msgId, final String jid, final String sender, final String content, final String timestamp, final boolean isSelf) {
        this.msgId = msgId;
        this.jid = jid;
        this.sender = sender;
        this.content = content;
        this.timestamp = timestamp;
        this.isSelf = isSelf;
        this.messageType = "text";
    }

    public MessageBubble(final String jid, final String sender, String content, final String timestamp, final boolean isSelf, final String messageType) {
        this.jid = jid;
        this.sender = sender;
        this.content = content;
        this.timestamp = timestamp;
        this.isSelf = isSelf;
        this.messageType = messageType;
    }

    /**
     * The type comes from resolveDocMessageType, so a document whose type is "sdoc" in any case
     * becomes "sdoc" and all others become "doc".
     */
    public MessageBubble(final String jid, final String sender, String content, final String timestamp, MsgDocContent msgDocContent, final boolean isSelf) {
        this.jid = jid;
        this.sender = sender;
        this.content = content;
        this.timestamp = timestamp;
        this.messageType = resolveDocMessageType(msgDocContent);
        this.fileTitle = msgDocContent.getTitle();
        this.fileSize = msgDocContent.getFileSize();
        this.fileUrl = msgDocContent.getUuid();
        this.fileWatermark = msgDocContent.getWatermark();
        this.isSelf = isSelf;
    }

    /**
     * fileUrl is given the same value as content, so a document built this way has no separate
     * uuid.
     */
    public MessageBubble(final String jid, final String sender, final String content, final String timestamp, final String fileTitle, final String fileSize, final boolean isSelf) {
        this.jid = jid;
        this.sender = sender;
        this.content = content;
        this.timestamp = timestamp;
        this.messageType = "doc";
        this.fileTitle = fileTitle;
        this.fileSize = fileSize;
        this.fileUrl = content;
        this.isSelf = isSelf;
    }

    /**
     * This is the only constructor that takes a height, and it always sets the type to "html".
     */
    public MessageBubble(final String msgId, final String jid, final String sender, final String content, final String timestamp, final boolean isSelf, int wViewHeight) {
        this.msgId = msgId;
        this.jid = jid;
        this.sender = sender;
        this.content = content;
        this.timestamp = timestamp;
        this.isSelf = isSelf;
        this.wViewHeight = wViewHeight;
        this.messageType = "html";
    }

    /**
     * Most constructors that take a msgId chain through this one and then set the extra fields for
     * their type.
     */
    public MessageBubble(final String msgId, final String jid, final String sender, final String content, final String timestamp, final boolean isSelf, final String messageType) {
        this.msgId = msgId;
        this.jid = jid;
        this.sender = sender;
        this.content = content;
        this.timestamp = timestamp;
        this.isSelf = isSelf;
        this.messageType = messageType;
    }

    /**
     * replyTargetMsgKey is not set here and stays null until a setter fills it.
     */
    public MessageBubble(final String msgId, final String jid, final String sender, final String content, final String timestamp, final boolean isSelf, final String quotedSender, final String quotedContent, final String replyTargetMsgId) {
        this(msgId, jid, sender, content, timestamp, isSelf, "reply");
        this.quotedSender = quotedSender;
        this.quotedContent = quotedContent;
        this.replyTargetMsgId = replyTargetMsgId;
    }

    /**
     * Same as the constructor without msgId: title, size, uuid and watermark come from the
     * document, and the type is resolved before the chained call.
     */
    public MessageBubble(final String msgId, final String jid, final String sender, final String content, final String timestamp, final MsgDocContent doc, final boolean isSelf) {
        this(msgId, jid, sender, content, timestamp, isSelf, resolveDocMessageType(doc));
        this.fileTitle = doc.getTitle();
        this.fileSize = doc.getFileSize();
        this.fileUrl = doc.getUuid();
        this.fileWatermark = doc.getWatermark();
    }

    public MessageBubble(final String msgId, final String jid, final String sender, final String content, final String timestamp, final String fileTitle, final String fileSize, final boolean isSelf) {
        this(msgId, jid, sender, content, timestamp, isSelf, "doc");
        this.fileTitle = fileTitle;
        this.fileSize = fileSize;
        this.fileUrl = content;
    }

    public boolean isDocument(String url) {
        return url.matches("(?i)^https?://.*\\.(txt|docx|pdf|ppt|pptx|xlsx|xls|doc|txte|docxe|pdfe|pptxe|ppte|xlsxe|xlse|doce)$");
    }

    /**
     * The same whole-string rule applies: the match ignores case, needs http or https, and a query
     * or fragment after the extension makes it fail.
     */
    public boolean isImage(String url) {
        return url.matches("(?i)^https?://.*\\.(png|jpg|jpeg|gif|bmp)$");
    }

    public boolean isAudio(String url) {
        return url.matches("(?i)^https?://.*\\.(mp3|wav|ogg)$");
    }

    public boolean isVideo(String url) {
        return url.matches("(?i)^https?://.*\\.(mp4|webm|avi|mov|3gp|m4v)$");
    }

    public InputStream getIcon(String url) {
        String iconSource = url == null ? "" : url.trim();
        int queryIndex = iconSource.indexOf('?');
        if (queryIndex >= 0) {
            iconSource = iconSource.substring(0, queryIndex);
        }
        int fragmentIndex = iconSource.indexOf('#');
        if (fragmentIndex >= 0) {
            iconSource = iconSource.substring(0, fragmentIndex);
        }
        int lastDotIndex = iconSource.lastIndexOf('.');
        if (lastDotIndex != -1) {
            String extension = iconSource.substring(lastDotIndex + 1);
            if ("doc".equalsIgnoreCase(extension)
                || "docx".equalsIgnoreCase(extension)
                || "doce".equalsIgnoreCase(extension)
                || "docxe".equalsIgnoreCase(extension)) {
                return getClass().getResourceAsStream("/images/file/format_doc.png");
            }
            if ("pdf".equalsIgnoreCase(extension) || "pdfe".equalsIgnoreCase(extension)) {
                return getClass().getResourceAsStream("/images/file/format_pdf.png");
            }
            if ("ppt".equalsIgnoreCase(extension)
                || "pptx".equalsIgnoreCase(extension)
                || "ppte".equalsIgnoreCase(extension)
                || "pptxe".equalsIgnoreCase(extension)) {
                return getClass().getResourceAsStream("/images/file/format_ppt.png");
            }
            if ("xls".equalsIgnoreCase(extension)
                || "xlsx".equalsIgnoreCase(extension)
                || "xlse".equalsIgnoreCase(extension)
                || "xlsxe".equalsIgnoreCase(extension)) {
                return getClass().getResourceAsStream("/images/file/format_xls.png");
            }
            // Plain text shares the generic icon used as the final fallback.
            if ("txt".equalsIgnoreCase(extension) || "txte".equalsIgnoreCase(extension)) {
                return getClass().getResourceAsStream("/images/file/format_file.png");
            }
            if ("rar".equalsIgnoreCase(extension) || "rare".equalsIgnoreCase(extension)) {
                return getClass().getResourceAsStream("/images/file/format_rar.png");
            }
            if ("zip".equalsIgnoreCase(extension) || "zipe".equalsIgnoreCase(extension)) {
                return getClass().getResourceAsStream("/images/file/format_zip.png");
            }
            if ("mp3".equalsIgnoreCase(extension) || "mp3e".equalsIgnoreCase(extension)) {
                return getClass().getResourceAsStream("/images/file/format_mp3.png");
            }
            if ("mp4".equalsIgnoreCase(extension) || "mp4e".equalsIgnoreCase(extension)) {
                return getClass().getResourceAsStream("/images/file/format_mp4.png");
            }
        }
        return getClass().getResourceAsStream("/images/file/format_file.png");
    }

    /**
     * content carries the local audio path, and the duration is stored in fileSize.
     */
    public MessageBubble(final String msgId, final String jid, final String sender, final String localPath, final String timestamp, final String duration, final boolean isSelf, final boolean isAudioMarker) {
        this(msgId, jid, sender, localPath, timestamp, isSelf, "audio");
        this.fileSize = duration;
    }

    /**
     * A null vcard leaves the title, size and URL fields null while the type is still "vcard".
     */
    public MessageBubble(final String msgId, final String jid, final String sender, final String content, final String timestamp, final VcardMsgContent vcard, final boolean isSelf) {
        this(msgId, jid, sender, content, timestamp, isSelf, "vcard");
        if (vcard != null) {
            this.fileTitle = vcard.getNickname();
            this.fileSize = vcard.getJid();
            this.fileUrl = vcard.getHeadUrl();
        }
    }

    public boolean hasDirectImage() {
        return imageContent != null;
    }

    /**
     * A non-null preview marks the preview ready, and a null one clears it. Both resolution flags
     * are reset either way, so any earlier resolve state no longer applies to the new image.
     */
    public void setMediaPreview(Image preview) {
        this.imageContent = preview;
        this.mediaPreviewReady = preview != null;
        this.imageResolved = false;
        this.imageResolving = false;
    }

    /**
     * A null deliveryState gives false, since equalsIgnoreCase(null) returns false.
     */
    public boolean isPendingDelivery() {
        return DELIVERY_PENDING.equalsIgnoreCase(deliveryState);
    }

    /**
     * Static so constructors can call it inside their this(...) call, before the instance exists;
     * a null document falls back to "doc".
     */
    private static String resolveDocMessageType(MsgDocContent docContent) {
        if (docContent == null) {
            return "doc";
        }
        String rawType = docContent.getType();
        if ("sdoc".equalsIgnoreCase(rawType)) {
            return "sdoc";
        }
        return "doc";
    }
}
