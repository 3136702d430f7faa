package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatImgAtt;
import com.zentaria.f914.chat.ChatRevChannel;
import com.zentaria.f914.dao.MessageBelieveDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.Content;
import com.zentaria.f914.models.MapContent;
import com.zentaria.f914.models.MessageBelieveModel;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.models.MsgVideoContent;
import com.zentaria.f914.models.VcardMsgContent;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.MessageOwnershipResolver;
import com.zentaria.f914.util.MessageSenderResolver;
import com.zentaria.f914.util.TimestampConverter;
import java.util.Locale;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.text.Text;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomController implements ChatRoomHandler {

    public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);

    @FXML
    private TextArea inputArea;
    private EventHandler<KeyEvent> inputAreaKeyPressedHandler;
    private ChangeListener<String> inputAreaTextChangeListener;
    private long inputRevision = 0L;

    private String jid;
    private String roomId;
    private MessageBubble pendingReplyTarget;

    public void renderStoredDbMessage(MessageBelieveModel msg, boolean isMore, boolean suppressScroll) {
        if (msg == null) {
            return;
        }

        if (ChatBelieve.isClientFunctionNotifyBody(msg.getBody())) {
            return;
        }

        String myJid = BelieveManager.getSessionManager().getJID().asBareJid().asUnescapedString();
        String revTime = TimestampConverter.convert(msg.getDate());
        boolean isSelf = MessageOwnershipResolver.isSelfMessage(msg, myJid);
        String body = StringUtils.defaultString(msg.getBody());
        // A non-blank type resolved from the body overrides the stored message type. Later checks
        // compare against this value, and the raw stored type is read only for doc or sdoc
        // detection.
        String resolvedContentType = ChatBelieve.resolveMessageContentType(body);
        String msgType = StringUtils.defaultString(msg.getMsgType()).trim();
        if (StringUtils.isNotBlank(resolvedContentType)) {
            msgType = resolvedContentType;
        }
        logger.info("[FORWARD_UI_TRACE][render.enter] roomId={} msgId={} dbMsgType={} resolvedType={} source={} isSelf={} isMore={} suppressScroll={} bodyPreview={}",
                roomId,
                msg.getMsgId(),
                msg.getMsgType(),
                msgType,
                msg.getSource(),
                isSelf,
                isMore,
                suppressScroll,
                StringUtils.abbreviate(body, 80));

        String legacyNotifyText = ChatBelieve.resolveLegacyGroupNotifyText(msg);
        // The three normalize calls take the model itself and run before any branch reads body,
        // file title or file size. Branches after this point read the model's fields again rather
        // than the local body captured above.
        ChatBelieve.normalizeLegacyStoredMarkdownIfNeeded(msg);
        ChatBelieve.normalizeLegacyStoredChannelNoticeIfNeeded(msg);
        ChatBelieve.normalizeLegacyStoredAdvertisementIfNeeded(msg);

        // A notify type wins over every other branch. The legacy notify text is preferred, and the
        // raw body is used only when that text is blank.
        if ("notify".equalsIgnoreCase(msgType)) {
            addMessageNotify(msg.getMsgfrom(),
                    StringUtils.defaultIfBlank(legacyNotifyText, msg.getBody()),
                    revTime,
                    isMore,
                    suppressScroll);
            return;
        }

        // A non-null legacy notify text renders as a notification even when the type is not
        // notify. This runs before the unknown branch, so legacy group notices never fall through
        // to media or text rendering.
        if (legacyNotifyText != null) {
            addMessageNotify(msg.getMsgfrom(), legacyNotifyText, revTime, isMore, suppressScroll);
            return;
        }

        // Inside the unknown branch, order matters. An image-like media URL is tried first, then a
        // document parsed from the body, then map content, then a sharelocation tag. Only when all
        // of these fail does the message render as unknown.
        if ("unknown".equalsIgnoreCase(msgType)) {
            String legacyMediaUrl = ChatImgAtt.extractMediaUrlFromStoredBody(body);
            String jid = isSelf ? BelieveManager.getSessionManager().getStrUserBareJid() : ChatBelieve.resolveStoredSenderJid(roomId, msg.getMsgfrom());
            String nickname = isSelf ? ContactsUtils.getMyContactItem().getName() : resolveDisplayName(msg.getMsgfrom());
            MapContent mapContent = MapMessageSupport.normalizeStoredMapMessage(msg.getMsgId(), body, roomId, logger);
            if (StringUtils.isNotBlank(legacyMediaUrl)) {
                if (ChatImgAtt.isStoredImageLikeBody(body)) {
                    addIncomingMessage(msg.getMsgId(), jid, nickname, legacyMediaUrl, revTime, isSelf, "image", isMore, suppressScroll);
                    return;
                }
                MsgDocContent docContent = ChatImgAtt.getMsgDocContentFromBody(body);
                if (docContent != null) {
                    addIncomingMessage(msg.getMsgId(), jid, nickname, legacyMediaUrl, revTime, docContent, isSelf, isMore);
                    return;
                }
            }
            if (mapContent != null) {
                addIncomingMapMessage(msg.getMsgId(), jid, nickname, body, revTime, isSelf, isMore, suppressScroll);
                return;
            }
            if (ChatBelieve.hasMessageTypeTag(body, "sharelocation")) {
                // A failed normalization write is only logged. The message still renders as
                // sharelocation, so display does not depend on the stored row being updated.
                try {
                    MessageBelieveDAO.updateNormalizedMessage(msg.getMsgId(), body, "sharelocation", "", "");
                } catch (Exception ex) {
                    logger.warn("Failed to normalize stored sharelocation message msgId={}", msg.getMsgId(), ex);
                }
                addIncomingShareLocationMessage(msg.getMsgId(), jid, nickname, revTime, isSelf, isMore, suppressScroll);
                return;
            }
            addIncomingUnknownMessage(msg.getMsgId(), jid, nickname, revTime, isSelf, isMore, suppressScroll);
            return;
        }

        if ("sharelocation".equalsIgnoreCase(msgType)) {
            addIncomingShareLocationMessage(
                    msg.getMsgId(),
                    isSelf ? BelieveManager.getSessionManager().getStrUserBareJid() : ChatBelieve.resolveStoredSenderJid(roomId, msg.getMsgfrom()),
                    isSelf ? ContactsUtils.getMyContactItem().getName() : resolveDisplayName(msg.getMsgfrom()),
                    revTime,
                    isSelf,
                    isMore,
                    suppressScroll
            );
            return;
        }

        if ("channcel_notice".equalsIgnoreCase(msgType)) {
            Content noticeContent = ChatBelieve.getMsgContent(msg.getBody());
            String legacyNoticeMeta = StringUtils.defaultString(msg.getFileSize()).trim();
            // Legacy notice metadata in the file size field has the form "type|height". Without a
            // '|', the whole string is the type and the height parser receives null. For example,
            // "banner|240" gives the type "banner" and the height text "240".
            int legacyNoticeSeparator = legacyNoticeMeta.indexOf('|');
            String payload = noticeContent == null
                    ? StringUtils.defaultString(msg.getBody())
                    : msg.getBody();
            // A notice type from the parsed content is used only when that content exists and its
            // type is non-blank. Otherwise the type falls back to the legacy metadata.
            String noticeType = noticeContent == null || StringUtils.isBlank(noticeContent.getNOTICE_TYPE())
                    ? (legacyNoticeSeparator >= 0
                    ? legacyNoticeMeta.substring(0, legacyNoticeSeparator).trim()
                    : legacyNoticeMeta)
                    : StringUtils.defaultString(noticeContent.getNOTICE_TYPE()).trim();
            // The height source follows the content parse, not the type. Parsed content always
            // supplies its own view height, even when its notice type was blank.
            int viewHeight = noticeContent == null
                    ? ChatRevChannel.parseNoticeViewHeight(legacyNoticeSeparator >= 0
                    ? legacyNoticeMeta.substring(legacyNoticeSeparator + 1)
                    : null)
                    : ChatRevChannel.parseNoticeViewHeight(noticeContent.getVIEW_HEIGHT());
            MessageBubble bubble = new MessageBubble(
                    msg.getMsgId(),
                    isSelf ? BelieveManager.getSessionManager().getStrUserBareJid() : ChatBelieve.resolveStoredSenderJid(roomId, msg.getMsgfrom()),
                    isSelf ? ContactsUtils.getMyContactItem().getName() : resolveDisplayName(msg.getMsgfrom()),
                    msg.getFileTitle(),
                    revTime,
                    isSelf,
                    "notice"
            );
            bubble.setFileUrl(payload);
            bubble.setFileSize(noticeType);
            bubble.setWViewHeight(viewHeight);
            // History loads (isMore) are prepended so older messages appear above the current
            // ones. Live or initial loads are appended and may suppress scrolling.
            if (isMore) {
                prependHistoryMessage(bubble);
            } else {
                appendMessage(bubble, suppressScroll);
            }
            return;
        }

        if ("advertisement".equalsIgnoreCase(msgType)) {
            addIncomingNoticeMessage(
                    msg.getMsgId(),
                    isSelf ? BelieveManager.getSessionManager().getStrUserBareJid() : ChatBelieve.resolveStoredSenderJid(roomId, msg.getMsgfrom()),
                    isSelf ? ContactsUtils.getMyContactItem().getName() : resolveDisplayName(msg.getMsgfrom()),
                    StringUtils.defaultString(msg.getFileTitle()).trim(),
                    revTime,
                    isSelf,
                    StringUtils.defaultString(msg.getBody()).trim(),
                    "advertisement",
                    330,
                    isMore,
                    suppressScroll
            );
            return;
        }

        // Theme messages render through the same path as advertisements, with type "advertisement"
        // and a fixed view height of 330.
        if ("theme".equalsIgnoreCase(msgType)) {
            addIncomingNoticeMessage(
                    msg.getMsgId(),
                    isSelf ? BelieveManager.getSessionManager().getStrUserBareJid() : ChatBelieve.resolveStoredSenderJid(roomId, msg.getMsgfrom()),
                    isSelf ? ContactsUtils.getMyContactItem().getName() : resolveDisplayName(msg.getMsgfrom()),
                    StringUtils.defaultString(msg.getFileTitle()).trim(),
                    revTime,
                    isSelf,
                    StringUtils.defaultString(msg.getBody()).trim(),
                    "advertisement",
                    330,
                    isMore,
                    suppressScroll
            );
            return;
        }

        if ("reply".equalsIgnoreCase(msgType)) {
            // When the quoted text is the original-unavailable marker, the stored reply preview is
            // repaired before the model's title and size fields are passed on.
            if (ChatBelieve.isOriginalUnavailableQuotedText(msg.getFileSize())) {
                ChatBelieve.repairStoredReplyPreview(msg);
            }
            String senderName = isSelf ? ContactsUtils.getMyContactItem().getName() : resolveDisplayName(msg.getMsgfrom());
            addIncomingReplyMessage(
                    msg.getMsgId(),
                    isSelf ? BelieveManager.getSessionManager().getStrUserBareJid() : ChatBelieve.resolveStoredSenderJid(roomId, msg.getMsgfrom()),
                    senderName,
                    msg.getBody(),
                    revTime,
                    isSelf,
                    msg.getFileTitle(),
                    msg.getFileSize(),
                    msg.getMsgKey(),
                    isMore,
                    suppressScroll
            );
            return;
        }

        // The sender name and JID are resolved once here for all remaining branches. The branches
        // above resolve them inline.
        String senderName = isSelf ? ContactsUtils.getMyContactItem().getName() : resolveDisplayName(msg.getMsgfrom());
        String senderJid = isSelf ? BelieveManager.getSessionManager().getStrUserBareJid() : ChatBelieve.resolveStoredSenderJid(roomId, msg.getMsgfrom());

        if ("vcard".equalsIgnoreCase(msgType)) {
            addIncomingVcardMessage(msg.getMsgId(), senderJid, senderName, revTime, toStoredVcardContent(msg), isSelf, isMore, suppressScroll);
            return;
        }

        if ("audio".equalsIgnoreCase(msgType)) {
            // A blank audio file size is passed as "0", so the audio renderer never receives an
            // empty duration or size string.
            addIncomingAudioMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime,
                    StringUtils.defaultIfBlank(msg.getFileSize(), "0"), isSelf, msg.getMsgKey(), isMore, suppressScroll);
            return;
        }

        if ("voicecall".equalsIgnoreCase(msgType)) {
            addCallMessage(msg.getMsgId(), senderJid, senderName, revTime, isSelf, msg.getFileTitle(), msg.getFileSize(), isMore, suppressScroll);
            return;
        }

        if ("map".equalsIgnoreCase(msgType)) {
            addIncomingMapMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, isSelf, isMore, suppressScroll);
            return;
        }

        // A merge-forward body is recognized even when the stored type says otherwise. This check
        // comes after the explicit types, so those types still take precedence.
        if ("mergeforward".equalsIgnoreCase(msgType)
                || MergeForwardMessageSupport.isMergeForwardBody(msg.getBody())) {
            addIncomingMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, isSelf, "mergeforward", isMore, suppressScroll);
            return;
        }

        if ("markdown".equalsIgnoreCase(msgType)) {
            addIncomingMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, isSelf, "markdown", isMore, suppressScroll);
            return;
        }

        if ("video".equalsIgnoreCase(msgType)) {
            addIncomingVideoMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, isSelf, decodeStoredVideoPreview(msg), msg.getMsgKey(), isMore, suppressScroll);
            return;
        }

        // Any message that reaches this point with a non-blank file title is treated as a file.
        // This check runs before the image check, so a titled image renders as a file.
        if (StringUtils.isNotBlank(msg.getFileTitle())) {
            if (isStoredDocMessage(msg)) {
                MsgDocContent storedDocContent = new MsgDocContent();
                storedDocContent.setTitle(msg.getFileTitle());
                storedDocContent.setFileSize(msg.getFileSize());
                storedDocContent.setUuid(msg.getBody());
                // The sdoc check uses the raw stored type, not the resolved type. An sdoc gets
                // watermark 1, and any other document gets 0.
                if ("sdoc".equalsIgnoreCase(msg.getMsgType())) {
                    storedDocContent.setType("sdoc");
                    storedDocContent.setWatermark(1);
                } else {
                    storedDocContent.setType("doc");
                    storedDocContent.setWatermark(0);
                }
                addIncomingMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, storedDocContent, isSelf, isMore);
            } else {
                addIncomingMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, msg.getFileTitle(), msg.getFileSize(), isSelf, isMore, suppressScroll);
            }
            return;
        }

        boolean isImageMsg = "image".equalsIgnoreCase(msgType)
                || "gif".equalsIgnoreCase(msgType);
        if (isImageMsg) {
            addIncomingMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, isSelf, "image", isMore, suppressScroll);
            return;
        }

        if (ChatChannelUtils.isStoredChannelHtmlMessage(msgType, msg.getBody())) {
            addIncomingMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, isSelf, ChatBelieve.getIWViewHeight(msg.getBody()), isMore, suppressScroll);
            return;
        }

        // Payloads that are unsupported or carry structured tags show as unknown instead of
        // exposing raw markup as text.
        if (shouldRenderUnsupportedHistoryContentAsUnknown(msgType, msg.getBody())
                || isStructuredMessagePayload(msg.getBody())) {
            logger.info("[FORWARD_UI_TRACE][render.branch_unknown_unsupported] roomId={} msgId={} senderJid={} senderName={} isSelf={} source={} msgType={} bodyPreview={}",
                    roomId,
                    msg.getMsgId(),
                    senderJid,
                    senderName,
                    isSelf,
                    msg.getSource(),
                    msgType,
                    StringUtils.abbreviate(msg.getBody(), 80));
            addIncomingUnknownMessage(msg.getMsgId(), senderJid, senderName, revTime, isSelf, isMore, suppressScroll);
            return;
        }

        logger.info("[FORWARD_UI_TRACE][render.branch_text] roomId={} msgId={} senderJid={} senderName={} isSelf={} source={} msgType={} bodyPreview={}",
                roomId,
                msg.getMsgId(),
                senderJid,
                senderName,
                isSelf,
                msg.getSource(),
                msgType,
                StringUtils.abbreviate(msg.getBody(), 80));
        addIncomingMessage(msg.getMsgId(), senderJid, senderName, msg.getBody(), revTime, isSelf, isMore, suppressScroll);
    }

    private boolean isStoredDocMessage(MessageBelieveModel msg) {
        if (msg == null) {
            return false;
        }
        String storedMsgType = StringUtils.defaultString(msg.getMsgType()).trim();
        if ("doc".equalsIgnoreCase(storedMsgType)
                || "sdoc".equalsIgnoreCase(storedMsgType)) {
            return true;
        }
        String body = StringUtils.defaultString(msg.getBody()).trim();
        // Stored type doc or sdoc always counts as a document. Otherwise only an http or https URL
        // whose path ends in a listed office or text extension, optionally followed by a query
        // string, qualifies, matched case-insensitively over the whole trimmed body.
        return body.matches("(?i)^https?://[^\\s]+\\.(txt|doc|docx|pdf|ppt|pptx|xls|xlsx|txte|doce|docxe|pdfe|pptxe|ppte|xlse|xlsxe)(\\?.*)?$");
    }

    private boolean shouldRenderUnsupportedHistoryContentAsUnknown(String msgType, String body) {
        String normalizedType = StringUtils.defaultString(msgType).trim().toLowerCase(Locale.ENGLISH);
        if (StringUtils.isBlank(normalizedType)) {
            return false;
        }
        // These types are plain conversation types. A type tag matching them never marks the
        // message as unsupported.
        if ("text".equals(normalizedType)
                || "chat".equals(normalizedType)
                || "groupchat".equals(normalizedType)
                || "normal".equals(normalizedType)
                || "reply".equals(normalizedType)) {
            return false;
        }
        return ChatBelieve.hasMessageTypeTag(body, normalizedType);
    }

    private boolean isStructuredMessagePayload(String body) {
        String normalizedBody = StringUtils.defaultString(body).trim().toLowerCase(Locale.ENGLISH);
        if (StringUtils.isBlank(normalizedBody)) {
            return false;
        }
        // Both raw and HTML-escaped tag forms are accepted. Both a content tag and a type tag must
        // be present.
        boolean hasContentTag = normalizedBody.contains("<content") || normalizedBody.contains("&lt;content");
        boolean hasTypeTag = normalizedBody.contains("<type>") || normalizedBody.contains("&lt;type&gt;");
        return hasContentTag && hasTypeTag;
    }

    private VcardMsgContent toStoredVcardContent(MessageBelieveModel msg) {
        VcardMsgContent vcard = new VcardMsgContent();
        // Stored vcard fields are reused columns. The body holds the head URL, the file title
        // holds the nickname, and the file size holds the JID.
        vcard.setHeadUrl(msg == null ? "" : StringUtils.defaultString(msg.getBody()));
        vcard.setNickname(msg == null ? "" : StringUtils.defaultString(msg.getFileTitle()));
        vcard.setJid(msg == null ? "" : StringUtils.defaultString(msg.getFileSize()));
        return vcard;
    }

    private Image decodeStoredVideoPreview(MessageBelieveModel msg) {
        if (msg == null) {
            return null;
        }

        String storedPreview = StringUtils.defaultString(msg.getFileTitle()).trim();
        if (StringUtils.isNotBlank(storedPreview)) {
            try {
                // A data URI prefix is stripped up to the first comma, so only the base64 part is
                // decoded. A decode failure falls through to the body-embedded preview.
                if (storedPreview.startsWith("data:image")) {
                    int commaIdx = storedPreview.indexOf(',');
                    storedPreview = commaIdx >= 0 ? storedPreview.substring(commaIdx + 1) : storedPreview;
                }
                return ImageFromUrl.base64ToFxImage(storedPreview, 400.0, 300.0);
            } catch (Exception ex) {
                logger.warn("decodeStoredVideoPreview failed msgId={}", msg.getMsgId(), ex);
            }
        }

        String body = StringUtils.defaultString(msg.getBody());
        // The body fallback runs only when the body carries a video TYPE tag, in raw or escaped
        // form.
        if (!body.contains("<TYPE>video</TYPE>") && !body.contains("&lt;TYPE&gt;video&lt;/TYPE&gt;")) {
            return null;
        }

        try {
            Message temp = new Message();
            temp.setBody(body);
            MsgVideoContent videoContent = MsgVideoContent.getVideoMsgContent(temp);
            if (videoContent == null || !StringUtils.isNotBlank(videoContent.getBinval())) {
                return null;
            }
            return ImageFromUrl.base64ToFxImage(videoContent.getBinval(), 400.0, 300.0);
        } catch (Exception ex) {
            logger.warn("decodeStoredVideoPreview fallback failed msgId={}", msg.getMsgId(), ex);
            return null;
        }
    }

    /**
     * The lookup order is the stored room sender name, then the roster full name, then a fallback
     * derived from the sender string. A blank sender gives an empty string.
     */
    private String resolveDisplayName(String msgFrom) {
        if (StringUtils.isBlank(msgFrom)) {
            return "";
        }
        String storedName = ChatBelieve.resolveStoredSenderName(roomId, msgFrom);
        if (StringUtils.isNotBlank(storedName)) {
            return storedName;
        }
        try {
            CivetRosterItem civetRosterItem = BelieveManager.getSessionManager().getCivetRosterItem(JidCreate.bareFrom(msgFrom));
            if (civetRosterItem != null && StringUtils.isNotBlank(civetRosterItem.getFn())) {
                return civetRosterItem.getFn();
            }
        } catch (XmppStringprepException ex) {
            logger.warn("resolveDisplayName failed msgFrom={}", msgFrom, ex);
        }
        return MessageSenderResolver.extractDisplayFallback(msgFrom);
    }

    // ==================== set input area ====================
    private void setInputArea() {
        inputArea.setPromptText(BelieveManager.getI18nUtil().get("message.chatroom.type.a.message.promptText"));

        // The previous filter is removed before a new one is installed, so calling setInputArea
        // again never stacks duplicate send handlers.
        if (inputAreaKeyPressedHandler != null) {
            inputArea.removeEventFilter(KeyEvent.KEY_PRESSED, inputAreaKeyPressedHandler);
        }

        inputAreaKeyPressedHandler = event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (event.isShiftDown()) {
                    logSendTrace("input.enter.shift", "textLength={}", inputArea.getText() == null ? 0 : inputArea.getText().length());
                    inputArea.appendText("\n");   // shift+enter 换行 不发送
                } else {
                    logSendTrace("input.enter.send", "textLength={} replyPending={}", inputArea.getText() == null ? 0 : inputArea.getText().length(), pendingReplyTarget != null);
                    handleSend();                 // Enter发送
                }
                // The event is consumed for both Enter variants, so the TextArea never inserts its
                // own newline. Shift+Enter relies on the explicit append instead.
                event.consume();
                return;
            }
            // The paste key is consumed only when handlePaste reports that it handled the paste.
            // Otherwise the default paste runs.
            if (event.getCode() == KeyCode.V && event.isShortcutDown() && handlePaste()) {
                event.consume();
            }
        };
        inputArea.addEventFilter(KeyEvent.KEY_PRESSED, inputAreaKeyPressedHandler);

        // ====== TextArea 随内容自动长高 ======
        double minInputHeight = 78;
        double maxInputHeight = 220.0;

        inputArea.setPrefHeight(minInputHeight);

        // The old text listener is detached for the same reason: re-running setup must not double
        // the revision counting or the composing notifications.
        if (inputAreaTextChangeListener != null) {
            inputArea.textProperty().removeListener(inputAreaTextChangeListener);
        }
        inputAreaTextChangeListener = (obs, oldText, newText) -> {
            inputRevision++;
            String safeText = newText == null ? "" : newText;

            // An empty text is measured as a single space, so an empty box still gets one line's
            // height.
            Text textNode = new Text(safeText.isEmpty() ? " " : safeText);
            textNode.setFont(inputArea.getFont());

            double textHeight = textNode.getLayoutBounds().getHeight();
            double padding = 20;

            // The height is the measured text height plus 20 of padding, clamped to between 78 and
            // 220. For example, a text 150 high gives 170, and a text 300 high gives 220.
            double newHeight = Math.min(Math.max(minInputHeight, textHeight + padding), maxInputHeight);
            inputArea.setPrefHeight(newHeight);

            // 当用户输入内容时，发送输入状态更新
            if (!safeText.isBlank() && oldText != null && safeText.length() > oldText.length()) {
                sendComposingStateIfNeeded();
            }
            requestWindowsSpriteComposerOverlayRefresh();
        };
        inputArea.textProperty().addListener(inputAreaTextChangeListener);

        setupWindowsSpriteComposerEditor();
        requestWindowsSpriteComposerOverlayRefresh();
    }

}
