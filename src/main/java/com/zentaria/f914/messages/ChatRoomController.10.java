package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatPersist;
import com.zentaria.f914.dao.ChannelnfoDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.PromptBox;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller class for the chat room UI.
 * Manages the display and interaction within a specific chat channel.
 */
public class ChatRoomController implements ChatRoomHandler {
    public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);

    /** Label for chat title */
    @FXML
    private Label chatTitle;

    /** Chat title text */
    private String title;

    /** Room identifier */
    private String roomId;


    private volatile boolean isProcessingMultiSelect = false;

    /**
     * Shows favorite notification after completion.
     */
    private void showFavoriteNotification(boolean success, int count) {
        String favTitle = BelieveManager.getI18nUtil().get("message.favoriteItem");

        if (success) {
            String favTemplate = BelieveManager.getI18nUtil().get("message.favorite.added");
            // An empty lookup is treated as a missing key, and the built-in template is used in
            // its place.
            if (favTemplate.isEmpty()) {
                favTemplate = "已新增 {0} 個收藏";
            }
            String favMessage = MessageFormat.format(favTemplate, count);
            PromptBox.showNotification(favTitle, favMessage, true, 300, 90);
        } else {
            String favMessage = BelieveManager.getI18nUtil().get("message.favorite.failed");
            if (favMessage.isEmpty()) {
                favMessage = "新增收藏失敗";
            }
            PromptBox.showNotification(favTitle, favMessage, false, 300, 90);
        }
    }


    @FXML
    private void handleMultiSelectDelete() {
        if (isProcessingMultiSelect) {
            logger.warn("[multi-select-delete] already processing, ignoring");
            return;
        }


        List<MessageBubble> selectedMessages = getSelectedMessagesInDisplayOrder();

        // Keyed by message id so a bubble selected twice is deleted once; LinkedHashMap keeps the
        // display order, and putIfAbsent keeps the first occurrence. Messages with a null or empty
        // id are dropped here and never deleted.
        Map<String, MessageBubble> dedupeMap = new LinkedHashMap<>();
        for (MessageBubble message : selectedMessages) {
            String msgId = message.getMsgId();
            if (msgId != null && !msgId.isEmpty()) {
                dedupeMap.putIfAbsent(msgId, message);
            }
        }
        final List<MessageBubble> deduplicatedMessages = new ArrayList<>(dedupeMap.values());

        // The two sizes also differ when id-less messages were dropped, so this warning counts
        // those as duplicates too. For example, 5 selected with one repeated id and one empty id
        // log "5 -> 3".
        if (deduplicatedMessages.size() != selectedMessages.size()) {
            logger.warn("[multi-select-delete] Removed duplicates: {} original -> {} after dedup",
                    selectedMessages.size(), deduplicatedMessages.size());
        }

        final int count = deduplicatedMessages.size();

        logger.info("[multi-select] delete clicked count={} roomId={}", count, roomId);

        // An empty selection returns before the flag is set, so no progress dialog or worker
        // thread is started and multi-select mode stays open.
        if (deduplicatedMessages.isEmpty()) {
            return;
        }

        // Set only after the empty check and cleared only in the success and failure handlers, so
        // a second click while the task runs is ignored by the guard above.
        isProcessingMultiSelect = true;

        showProgressDialogImmediately(BelieveManager.getI18nUtil().get("message.deleteItem", "刪除"), count);

        // Deletion runs off the JavaFX thread; the succeeded and failed handlers run back on the
        // FX thread, so they may touch the dialog and mode UI.
        Task<Void> deleteTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Deletes one message at a time; the first exception stops the loop, leaving
                // earlier messages deleted and later ones kept, and the failed handler reports a
                // plain failure with no count.
                for (int i = 0; i < deduplicatedMessages.size(); i++) {
                    deleteMessageLocally(deduplicatedMessages.get(i));
                }
                return null;
            }
        };

        deleteTask.setOnSucceeded(event -> {
            hideProgressDialog();
            exitMultiSelectMode();

            isProcessingMultiSelect = false;

            logger.info("[multi-select] delete completed count={} roomId={}", count, roomId);

            String deleteTitle = BelieveManager.getI18nUtil().get("message.deleteItem");
            if (deleteTitle.isEmpty()) {
                deleteTitle = "刪除";
            }

            String i18nUtilTemplate = BelieveManager.getI18nUtil().get("message.delete.count");
            if (i18nUtilTemplate.isEmpty()) {
                i18nUtilTemplate = "已刪除 {0} 則訊息";
            }

            // count is fixed before the task starts, so the notice reports the deduplicated number
            // even if a message was already gone. With 3 ids the fallback reads "已刪除 3 則訊息".
            String deleteMessage = MessageFormat.format(i18nUtilTemplate, count);

            logger.debug("[multi-select] delete notification - title: '{}', message: '{}', count: {}", deleteTitle,
                    deleteMessage, count);

            PromptBox.showNotification(deleteTitle, deleteMessage, true, 300, 90);
        });

        deleteTask.setOnFailed(event -> {
            hideProgressDialog();
            exitMultiSelectMode();

            isProcessingMultiSelect = false;

            logger.error("[multi-select] delete failed count={} roomId={}", count, roomId, deleteTask.getException());

            String deleteTitle = BelieveManager.getI18nUtil().get("message.deleteItem");
            if (deleteTitle.isEmpty()) {
                deleteTitle = "刪除";
            }
            String deleteMessage = BelieveManager.getI18nUtil().get("message.delete.failed");
            if (deleteMessage.isEmpty()) {
                deleteMessage = "刪除失敗";
            }

            logger.debug("[multi-select] delete failed notification - title: '{}', message: '{}'",
                    deleteTitle,
                    deleteMessage);

            PromptBox.showNotification(deleteTitle, deleteMessage, false, 300, 90);
        });

        // A new thread per batch; it is not marked daemon, so a running delete keeps the JVM alive
        // until it ends.
        new Thread(deleteTask, "MultiSelectDeleteTask").start();
    }

    /** Gets the sender name of a reply target message. */
    private String safeReplySender(MessageBubble item) {
        // A null target gives an empty name instead of a fallback label.
        if (item == null) {
            return "";
        }
        // Own messages use the local profile name, not the stored sender field.
        if (item.isSelf()) {
            return currentUserReplyDisplayName();
        }
        if (item.getSender() != null && !item.getSender().isBlank()) {
            return item.getSender();
        }
        if (item.getQuotedSender() != null && !item.getQuotedSender().isBlank()) {
            return item.getQuotedSender();
        }
        return BelieveManager.getI18nUtil().get("message.replyItem");
    }

    /** Current user display name for reply outbound model. */
    private String currentUserReplyDisplayName() {
        // Order of preference is nickname, then name, then the session username; a blank value
        // counts as missing at each step.
        return StringUtils.defaultIfBlank(
                ContactsUtils.getMyContactItem() == null ? null : ContactsUtils.getMyContactItem().getNickname(),
                StringUtils.defaultIfBlank(
                        ContactsUtils.getMyContactItem() == null ? null : ContactsUtils.getMyContactItem().getName(),
                        BelieveManager.getSessionManager().getUsername()));
    }

    /** Resolve quoted sender to a display name for reply preview. */
    private String resolveQuotedSenderDisplay(String quotedSender) {
        String normalized = org.apache.commons.lang3.StringUtils.defaultString(quotedSender).trim();
        if (normalized.isEmpty()) {
            return normalized;
        }
        // "Unknown" in any letter case is shown as no name at all.
        if ("Unknown".equalsIgnoreCase(normalized)) {
            return "";
        }
        // Only values that look like a JID (containing "@" or "/") are looked up; a plain name is
        // returned as it is. If the lookup gives a blank name, the raw value is shown.
        if (!normalized.contains("@") && !normalized.contains("/")) {
            return normalized;
        }
        String resolved = resolveDisplayName(normalized);
        return StringUtils.defaultIfBlank(resolved, normalized);
    }

    /** Resolve sender label for the message meta line; public channels show the channel name. */
    private String resolveMetaSenderLabel(MessageBubble item) {
        String sender = item == null ? "" : item.getSender();
        // Only public channels replace the sender label, and never for one's own messages.
        if (roomId == null || !roomId.startsWith("public_") || item == null || item.isSelf()) {
            return sender;
        }

        String channelDisplayName = StringUtils.defaultIfBlank(title,
                chatTitle == null ? "" : chatTitle.getText());
        if (StringUtils.isNotBlank(channelDisplayName)) {
            return channelDisplayName;
        }

        // Fallback lookup when neither the title nor the label has text. For example,
        // "PUBLIC_Ab12@host" becomes "Ab12", and the search uses "ab12". Any failure falls back to
        // the sender.
        try {
            String channelKey = roomId;
            int at = channelKey.indexOf("@");
            if (at >= 0) {
                channelKey = channelKey.substring(0, at);
            }
            channelKey = channelKey.replaceFirst("(?i)^public_", "");
            Channelnfor vo = ChannelnfoDAO.findByCivetno(channelKey.toLowerCase());
            if (vo == null || !StringUtils.isNotBlank(vo.getName())) {
                return sender;
            }
            return vo.getName();
        } catch (Exception ex) {
            logger.debug("resolveMetaSenderLabel channel lookup failed roomId={}", roomId, ex);
            return sender;
        }
    }

    /**
     * Resolves the reply target message key to persist.
     */
    private String resolveReplyTargetMessageKey(MessageBubble replyTarget) {
        return BelieveAPI.resolveReplyTargetMsgKey(replyTarget);
    }

    /** Persist outbound reply message model and update the channel UI. */
    private void persistOutgoingReplyMessage(final Message message, MessageBubble replyTarget)
            throws XmppStringprepException {
        // A reply is persisted only with both the message and its target; otherwise nothing is
        // saved and the UI is not updated.
        if (message == null || replyTarget == null) {
            return;
        }
        // The sender JID is set before the message is saved, so the stored copy carries the
        // current session's JID.
        message.setFrom(BelieveManager.getSessionManager().getJID());
        // When the stanza has no id, the username is used as the message id.
        String msgId = StringUtils.defaultIfBlank(message.getStanzaId(), BelieveManager.getSessionManager().getUsername());
        String replyMessageKey = resolveReplyTargetMessageKey(replyTarget);
        String body = ChatBelieve.filterShowMessage(message.getBody());
        String replySender = safeReplySender(replyTarget);
        String replySummary = ReplyPreviewSupport.buildReplySummary(replyTarget);

        String strExists = ChatPersist.saveReplyMessageBelieveModel(
                roomId,
                msgId,
                BelieveManager.getSessionManager().getJID().asUnescapedString(),
                message.getTo().asUnescapedString(),
                body,
                replySender,
                replySummary,
                "roomSend",
                replyMessageKey);

        // Only a newly saved row updates the channel; any other result, such as an existing row,
        // stops here so the channel preview is not refreshed twice.
        if (!("new".equals(strExists))) {
            return;
        }

        ChatChannel chatChannel;
        // Group chats update the channel by room; other chat types also store the roster head
        // image and the send time.
        if ("groupchat".equalsIgnoreCase(message.getType().toString())) {
            chatChannel = ChatPersist.persistDBChatChannelByGroupChat(roomId, body, null);
        } else {
            chatChannel = ChatPersist.persistDBChatChannel(
                    roomId,
                    BelieveManager.getSessionManager().getCivetRosterItem(getBareJid()).getHead(),
                    message.getType().toString(),
                    body,
                    BelieveManager.getSessionManager().getCivetRosterItem(getBareJid()),
                    new Timestamp(System.currentTimeMillis()));
        }

        ChatBelieve.updateChannelUI(chatChannel,
                true,
                true);
    }

}
