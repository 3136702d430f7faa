/*
 * Turns a message into the short one-line text shown when it is quoted in a reply, and normalizes
 * stored quote text before it is displayed. buildReplySummary picks a label from the message type
 * and, for some types, from the body's shape; text-bearing results pass through
 * normalizeReplyQuotedContent. That method maps placeholder, contact-card, audio, map and
 * merge-forward bodies to fixed localized labels and otherwise falls back to the shared
 * list-preview normalization. The same normalizer is also applied to quoted content when a reply
 * bubble is built, so both sides show matching summaries.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.chat.CompositeMessageSupport;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.util.ChatChannelUtils;

import org.apache.commons.lang3.StringUtils;

final class ReplyPreviewSupport {
    private ReplyPreviewSupport() {
    }

    static String buildReplySummary(MessageBubble item) {
        if (item == null) {
            return "";
        }
        // Null content becomes "", so the body checks below never see null.
        String content = StringUtils.defaultString(item.getContent()).trim();
        // Checks run in a fixed order and the first match wins, so a type match takes priority
        // over any body-based detection further down.
        if ("reply".equalsIgnoreCase(item.getMessageType())) {
            String replyBody = ChatChannelUtils.normalizeListPreviewText(content);
            return normalizeReplyQuotedContent(replyBody);
        }
        // A composite is recognized by type or by body; a composite object already on the message
        // is preferred over re-parsing the text.
        if ("composite".equalsIgnoreCase(item.getMessageType()) || CompositeMessageSupport.isCompositeBody(content)) {
            return normalizeReplyQuotedContent(CompositeMessageSupport.preview(item.getCompositeMessage() != null
                ? item.getCompositeMessage()
                : CompositeMessageSupport.parse(content), BelieveManager.getI18nUtil().get("message.chatroomList.docMsg")));
        }
        if ("advertisement".equalsIgnoreCase(item.getMessageType())) {
            String preview = ChatChannelUtils.buildListPreview(null, content, "advertisement");
            return normalizeReplyQuotedContent(StringUtils.defaultIfBlank(preview, content));
        }
        if ("channcel_notice".equalsIgnoreCase(item.getMessageType())) {
            String preview = ChatChannelUtils.buildListPreview(null, content, "channcel_notice");
            return normalizeReplyQuotedContent(StringUtils.defaultIfBlank(preview, content));
        }
        if ("markdown".equalsIgnoreCase(item.getMessageType())) {
            String preview = ChatChannelUtils.buildListPreview(null, content, "markdown");
            return normalizeReplyQuotedContent(StringUtils.defaultIfBlank(preview, content));
        }
        // Merge-forward bodies are detected here even when the type says otherwise, but only after
        // the text-preview types above have had their chance.
        if ("mergeforward".equalsIgnoreCase(item.getMessageType()) || MergeForwardMessageSupport.isMergeForwardBody(content)) {
            return mergeForwardReplyLabel(content);
        }
        if ("vcard".equalsIgnoreCase(item.getMessageType())) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.vcardMsg");
        }
        if ("doc".equalsIgnoreCase(item.getMessageType())) {
            // Returns the file title, or the raw untrimmed content if the title is blank, without
            // normalization.
            return StringUtils.defaultIfBlank(item.getFileTitle(), item.getContent());
        }
        if ("video".equalsIgnoreCase(item.getMessageType())) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.videoMsg");
        }
        if ("audio".equalsIgnoreCase(item.getMessageType())) {
            return getAudioReplyLabel();
        }
        if ("map".equalsIgnoreCase(item.getMessageType())) {
            return MapMessageSupport.mapReplyLabel();
        }
        if ("image".equalsIgnoreCase(item.getMessageType())) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.imgMsg");
        }
        if ("gif".equalsIgnoreCase(item.getMessageType())) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.gifMsg");
        }
        if (content.matches("(?i)^https?://.+\\.(mp4|webm|avi|mov|3gp|m4v)(\\?.*)?$")) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.videoMsg");
        }
        return normalizeReplyQuotedContent(content);
    }

    static String normalizeReplyQuotedContent(String quotedContent) {
        // Null and whitespace-only input both come back as "".
        String normalized = StringUtils.defaultString(quotedContent).trim();
        if (normalized.isEmpty()) {
            return normalized;
        }
        // The unavailable placeholder matches with or without brackets, ignoring case, and is
        // replaced by its localized form.
        if ("[Original message unavailable]".equalsIgnoreCase(normalized)
            || "Original message unavailable".equalsIgnoreCase(normalized)) {
            return BelieveManager.getI18nUtil().get("message.reply.originalUnavailable");
        }

        // Compares against the current locale's contact-card title first; a blank title is skipped
        // so it cannot match.
        String localizedVcardTitle = StringUtils.defaultString(BelieveManager.getI18nUtil().get("message.vcard.title")).trim();
        if (StringUtils.isNotBlank(localizedVcardTitle) && localizedVcardTitle.equalsIgnoreCase(normalized)) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.vcardMsg");
        }
        // Fixed titles in several languages also map to the card label, covering quotes saved
        // under a different locale.
        if ("Contact Card".equalsIgnoreCase(normalized)
            || "聯絡人名片".equalsIgnoreCase(normalized)
            || "联系人名片".equalsIgnoreCase(normalized)) {
            return BelieveManager.getI18nUtil().get("message.chatroomList.vcardMsg");
        }
        // The audio, map and merge-forward checks run in this order, and the first one that
        // matches decides the label.
        if (ChatChannelUtils.isLikelyAudioLikeBody(normalized)) {
            return getAudioReplyLabel();
        }
        if (MapMessageSupport.isMapPayload(normalized)) {
            return MapMessageSupport.mapReplyLabel();
        }
        if (MergeForwardMessageSupport.isMergeForwardBody(normalized)) {
            return mergeForwardReplyLabel(normalized);
        }

        return ChatChannelUtils.normalizeListPreviewText(normalized);
    }

    private static String mergeForwardReplyLabel(String body) {
        // A non-blank preview is used as is; otherwise the localized record name is wrapped in
        // brackets, with "Chat Record" passed as the second argument.
        String preview = MergeForwardMessageSupport.buildListPreview(body);
        return StringUtils.defaultIfBlank(
            preview,
            "[" + BelieveManager.getI18nUtil().get("message.mergeforward.record", "Chat Record") + "]"
        );
    }

    private static String getAudioReplyLabel() {
        String label = StringUtils.defaultString(BelieveManager.getI18nUtil().get("message.chatroomList.audioMsg")).trim();
        // Trims the localized label and falls back to a fixed bracketed literal when it is missing
        // or blank.
        return label.isEmpty() ? "[語音]" : label;
    }
}
