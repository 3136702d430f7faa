/*
 * Turns a stored favorite into a chat MessageBubble for forwarding. buildForwardBubble repairs the
 * stored content and settles a message type, folding several aliases into "normal". It then picks
 * fallbacks for sender, timestamp and id, and hands off to one builder per type. Each builder
 * parses the content through shared chat helpers and returns null when a required field is
 * missing. Any exception while building is logged and becomes null, so callers get either a bubble
 * or null. Small helpers for text decoding, regex extraction, size formatting and URL prefixing
 * serve the builders.
 */
package com.zentaria.f914.settings.mycollection;

import com.zentaria.f914.chat.ChatImgAtt;
import com.zentaria.f914.chat.CompositeMessageSupport;
import com.zentaria.f914.dao.FavoriteUtils;
import com.zentaria.f914.models.CompositeMessage;
import com.zentaria.f914.models.Favorite;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.MsgAudioContent;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.models.MsgVcardContent;
import com.zentaria.f914.models.MsgVideoContent;
import com.zentaria.f914.models.VcardMsgContent;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.UnicodeUtils;

import javafx.scene.image.Image;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FavoriteForwardSupport {

    private static final Logger logger = LoggerFactory.getLogger(FavoriteForwardSupport.class);
    private static final String MEDIA_HOST = "https://files.example/";

    private FavoriteForwardSupport() {
    }

    public static MessageBubble buildForwardBubble(Favorite favorite, String fallbackType) {
        if (favorite == null) {
            return null;
        }
        // The type and message id are both read from the repaired content, not the raw stored
        // text, so the repair has to run first.
        String repaired = FavoriteUtils.repairLegacyContent(favorite.getMycontent(), fallbackType, favorite.getFavoriteId());
        String messageType = normalizeType(FavoriteUtils.extractType(repaired), fallbackType);
        String fromJid = StringUtils.defaultString(favorite.getFromjid()).trim();
        // Prefers the send date, then the favorite's date, then the current epoch millis as text.
        String timeStamp = firstNonBlank(favorite.getSenddate(), favorite.getDate(), String.valueOf(System.currentTimeMillis()));
        // Falls back from the MSGID element to the favorite id, then to "favorite_" plus the
        // current millis, so the id is never blank.
        String messageId = firstNonBlank(
                extractValue(repaired, "<MSGID>([\\s\\S]*?)</MSGID>"),
                favorite.getFavoriteId(), "favorite_" + System.currentTimeMillis());
        // A blank body gives null for every type, even though the type, sender and id were already
        // worked out above.
        if (StringUtils.isBlank(repaired)) {
            return null;
        }
        // Only the image, audio, video, doc and vcard builders read this Message; text, composite
        // and map work from the repaired string.
        Message message = new Message();
        message.setBody(repaired);
        try {
            switch (messageType) {
                case "normal":
                    return buildTextBubble(repaired, messageId, fromJid, timeStamp);
                case "composite":
                    return buildCompositeBubble(repaired, messageId, fromJid, timeStamp);
                case "image":
                case "gif":
                    return buildImageBubble(message, messageId, fromJid, timeStamp, messageType);
                case "audio":
                    return buildAudioBubble(message, messageId, fromJid, timeStamp);
                case "video":
                    return buildVideoBubble(message, messageId, fromJid, timeStamp);
                case "doc":
                case "sdoc":
                    return buildDocumentBubble(message, messageId, fromJid, timeStamp);
                case "map":
                    // Map bubbles carry the repaired content as is, without parsing.
                    return new MessageBubble(messageId, fromJid, fromJid, repaired, timeStamp, false, "map");
                case "vcard":
                    return buildVcardBubble(message, messageId, fromJid, timeStamp);
                // Any type not handled above, including an alias that normalizeType does not fold,
                // yields no bubble.
                default:
                    return null;
            }
        }
        catch (Exception ex) {
            // An exception from any builder is logged with the favorite id and type, then
            // swallowed into a null result.
            logger.warn("build favorite forward bubble failed favoriteId={} type={}", favorite.getFavoriteId(), messageType, ex);
            return null;
        }
    }

    /**
     * Uses the decoded STRING element, and decodes the whole raw content instead when that element
     * is missing or decodes to blank.
     */
    private static MessageBubble buildTextBubble(String rawContent, String messageId, String fromJid, String timeStamp) {
        String text = decodeText(extractValue(rawContent, "<STRING>([\\s\\S]*?)</STRING>"));
        if (StringUtils.isBlank(text)) {
            text = decodeText(rawContent);
        }
        return new MessageBubble(messageId, fromJid, fromJid, text, timeStamp, false, "normal");
    }

    /**
     * A null message, a null item list or an empty item list gives null; the bubble keeps the raw
     * content as its text, with the parsed structure attached.
     */
    private static MessageBubble buildCompositeBubble(String rawContent, String messageId, String fromJid, String timeStamp) {
        CompositeMessage compositeMessage = CompositeMessageSupport.parse(rawContent);
        if (compositeMessage == null || compositeMessage.getItems() == null || compositeMessage.getItems().isEmpty()) {
            return null;
        }
        MessageBubble bubble = new MessageBubble(messageId, fromJid, fromJid, rawContent, timeStamp, false, "composite");
        bubble.setCompositeMessage(compositeMessage);
        return bubble;
    }

    private static MessageBubble buildDocumentBubble(Message message, String messageId, String fromJid, String timeStamp) {
        MsgDocContent documentContent = ChatImgAtt.getMsgDocContent(message);
        if (documentContent == null) {
            return null;
        }
        // The document uuid becomes the bubble's content, and the parsed document object goes in
        // through this constructor overload.
        return new MessageBubble(messageId, fromJid, fromJid, documentContent.getUuid(), timeStamp, documentContent, false);
    }

    /**
     * Image and gif share this path, and messageType is passed through so the bubble records which
     * one it is. No image id means null, while a missing preview still gives a bubble, just
     * without image content.
     */
    private static MessageBubble buildImageBubble(Message message, String messageId, String fromJid, String timeStamp, String messageType) {
        String imageId = ChatImgAtt.getValFromRevImagMsg(message);
        if (StringUtils.isBlank(imageId)) {
            return null;
        }
        MessageBubble bubble = new MessageBubble(messageId, fromJid, fromJid, imageId, timeStamp, false, messageType);
        Image preview = ChatImgAtt.getPreviewImageFromRevImagMsg(message);
        if (preview != null) {
            bubble.setImageContent(preview);
        }
        return bubble;
    }

    private static MessageBubble buildVideoBubble(Message message, String messageId, String fromJid, String timeStamp) {
        MsgVideoContent videoContent = MsgVideoContent.getVideoMsgContent(message);
        // A video without a uuid is dropped.
        if (videoContent == null || StringUtils.isBlank(videoContent.getUuid())) {
            return null;
        }
        MessageBubble bubble = new MessageBubble(messageId, fromJid, fromJid, videoContent.getUuid(), timeStamp, false, "video");
        bubble.setFileSize(formatFileSize(videoContent.getFileSize()));
        if (StringUtils.isNotBlank(videoContent.getBinval())) {
            // A preview that fails to decode is only logged at debug level, and the bubble is
            // still returned without an image.
            try {
                bubble.setImageContent(ImageFromUrl.base64ToFxImage(videoContent.getBinval()));
            }
            catch (Exception ex) {
                logger.debug("decode favorite video preview failed msgId={}", messageId, ex);
            }
        }
        return bubble;
    }

    private static MessageBubble buildAudioBubble(Message message, String messageId, String fromJid, String timeStamp) {
        MsgAudioContent audioContent = MsgAudioContent.getAudioMsgContent(message);
        if (audioContent == null) {
            return null;
        }
        // Prefers the uuid. Both arguments are evaluated before the call, so saveAudioToLocalFile
        // runs even when a uuid is present.
        String audioSource = firstNonBlank(
                audioContent.getUuid(),
                MsgAudioContent.saveAudioToLocalFile(audioContent));
        if (StringUtils.isBlank(audioSource)) {
            return null;
        }
        // A blank duration is passed as "0".
        return new MessageBubble(messageId, fromJid, fromJid, audioSource, timeStamp,
                StringUtils.defaultIfBlank(audioContent.getDuration(), "0"), false, true);
    }

    private static MessageBubble buildVcardBubble(Message message, String messageId, String fromJid, String timeStamp) {
        MsgVcardContent vcardMsgContent = MsgVcardContent.geVcardMsgContent(message);
        if (vcardMsgContent == null) {
            return null;
        }
        // Jid and nickname are trimmed, with null becoming empty, and the head URL is normalized.
        // The bubble reuses its file title, size and URL slots for the nickname, jid and head URL.
        VcardMsgContent vcard = new VcardMsgContent();
        vcard.setJid(StringUtils.defaultString(vcardMsgContent.getJid()).trim());
        vcard.setNickname(StringUtils.defaultString(vcardMsgContent.getNickName()).trim());
        vcard.setHeadUrl(normalizeMediaUrl(vcardMsgContent.getHeadUrl()));
        MessageBubble bubble = new MessageBubble(messageId, fromJid, fromJid, vcard.getHeadUrl(), timeStamp, vcard,false);
        bubble.setFileTitle(vcard.getNickname());
        bubble.setFileSize(vcard.getJid());
        bubble.setFileUrl(vcard.getHeadUrl());
        return bubble;
    }

    private static String normalizeType(String messageType, String fallbackType) {
        // A missing type falls back to fallbackType, then to "normal", and is trimmed and
        // lowercased before matching; for example " Chat " becomes "chat", then "normal".
        String normalized = firstNonBlank(messageType, fallbackType, "normal").trim().toLowerCase();
        switch (normalized) {
            case "chat":
            case "text":
            case "groupchat":
            case "markdown":
            case "reply":
            case "replymsg":
            case "html":
                return "normal";
            default:
                return normalized;
        }
    }

    /**
     * Keeps only the first CDATA section's inner text when one is present. It then unescapes HTML
     * entities, so "&lt;b&gt;" becomes "<b>", passes the result through
     * UnicodeUtils.decodeIfUnicode, and trims it.
     */
    private static String decodeText(String raw) {
        String result = StringUtils.defaultString(raw);
        if (result.contains("<![CDATA[")) {
            result = extractValue(result, "<!\\[CDATA\\[([\\s\\S]*?)\\]\\]>");
        }
        result = StringEscapeUtils.unescapeHtml4(result);
        result = UnicodeUtils.decodeIfUnicode(result, 1);
        return result.trim();
    }

    /**
     * Null content is matched as an empty string.
     */
    private static String extractValue(String content, String regex) {
        return ChatImgAtt.getValueFromXml(StringUtils.defaultString(content), regex);
    }

    /**
     * Only all-digit values are formatted. A digit string too long for a long, such as 20 digits,
     * fails parseLong and is returned raw; anything else, such as "1.2MB", comes back trimmed and
     * unchanged.
     */
    private static String formatFileSize(String rawSize) {
        String value = StringUtils.defaultString(rawSize).trim();
        if (value.matches("\\d+")) {
            try {
                return ChatImgAtt.formatFileSize(Long.parseLong(value));
            }
            catch (Exception ex) {
                return value;
            }
        }
        return value;
    }

    /**
     * Absolute http or https URLs pass through, relative paths get MEDIA_HOST prefixed, and blank
     * input gives an empty string.
     */
    private static String normalizeMediaUrl(String value) {
        String result = StringUtils.defaultString(value).trim();
        if (result.isEmpty()) {
            return "";
        }
        if (result.startsWith("http://") || result.startsWith("https://")) {
            return result;
        }
        return MEDIA_HOST + result;
    }

    /**
     * Returns the first value that has non-whitespace content, untrimmed; returns an empty string
     * when there is none or the array is null.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return "";
    }
}
