package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatImgAtt;
import com.zentaria.f914.chat.ChatPersist;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.OutgoingMessageRetryService;
import com.zentaria.f914.manager.ReconnectService;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.PendingOutgoingMessage;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.TimestampConverter;
import com.zentaria.f914.util.UnicodeUtils;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.prefs.Preferences;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.xevent.MessageEventManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomController implements ChatRoomHandler {

	public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);
	private static final Logger messageTraceLogger = LoggerFactory.getLogger("MESSAGE_PIPELINE");

	@FXML
	private TextArea inputArea;
	private VBox emojiPickerRecentSection;
	private Label emojiPickerRecentLabel;
	private FlowPane emojiPickerRecentPane;
	private FlowPane emojiPickerAllPane;
	private ScrollPane emojiPickerScrollPane;
	private final Map<String, Button> emojiPickerCategoryButtons = new LinkedHashMap<>();
	private String emojiPickerActiveCategory = "all";
	private final List<String> emojiRecentItems = new ArrayList<>();

	private boolean isGroup;

	private String roomId;
	private MessageBubble pendingReplyTarget;

	private record OutgoingTextDraft(Message message,
									 MessageBubble bubble,
									 MessageBubble replyTargetSnapshot,
									 PendingOutgoingMessage pendingRecord) {
	}

	private void refreshEmojiPickerAllPane(ContextMenu menu) {
		if (emojiPickerAllPane == null) {
			return;
		}
		String[] categoryItems = resolveEmojiCategoryItems(emojiPickerActiveCategory);
		emojiPickerAllPane.getChildren().clear();
		if (categoryItems.length == 0) {
			Label emptyLabel = new Label(localized("emoji.recent.empty", "No recent emoji"));
			emptyLabel.getStyleClass().add("emoji-picker-empty-label");
			emojiPickerAllPane.getChildren().add(emptyLabel);
			return;
		}
		for (String emoji : categoryItems) {
			emojiPickerAllPane.getChildren().add(createEmojiOptionButton(menu, emoji));
		}
	}

	private String[] resolveEmojiCategoryItems(String categoryId) {
		if (StringUtils.equals(categoryId, "recent")) {
			return emojiRecentItems.toArray(new String[0]);
		}
		if (StringUtils.equals(categoryId, "heart")) {
			return EMOJI_CATEGORY_HEART_ITEMS;
		}
		if (StringUtils.equals(categoryId, "cow")) {
			return EMOJI_CATEGORY_COW_ITEMS;
		}
		if (StringUtils.equals(categoryId, "panda")) {
			return EMOJI_CATEGORY_PANDA_ITEMS;
		}
		if (StringUtils.equals(categoryId, "cat")) {
			return EMOJI_CATEGORY_CAT_ITEMS;
		}
		return EMOJI_PANEL_ITEMS;
	}

	private void refreshEmojiRecentSection(ContextMenu menu) {
		if (emojiPickerRecentPane == null || emojiPickerRecentLabel == null) {
			return;
		}
		emojiPickerRecentPane.getChildren().clear();
		for (String emoji : emojiRecentItems) {
			emojiPickerRecentPane.getChildren().add(createEmojiOptionButton(menu, emoji));
		}

		boolean hasRecent = !emojiRecentItems.isEmpty();
		emojiPickerRecentLabel.setVisible(hasRecent);
		emojiPickerRecentLabel.setManaged(hasRecent);
		emojiPickerRecentPane.setVisible(hasRecent);
		emojiPickerRecentPane.setManaged(hasRecent);
		if (emojiPickerRecentSection != null) {
			emojiPickerRecentSection.setVisible(hasRecent);
			emojiPickerRecentSection.setManaged(hasRecent);
		}

		Button recentButton = emojiPickerCategoryButtons.get("recent");
		if (recentButton != null) {
			recentButton.setDisable(!hasRecent);
		}

		if (!hasRecent && StringUtils.equals(emojiPickerActiveCategory, "recent")) {
			emojiPickerActiveCategory = "all";
			refreshEmojiPickerAllPane(menu);
			setActiveEmojiCategoryButton("all");
		}
	}

	private void recordRecentEmoji(String emoji, ContextMenu menu) {
		if (StringUtils.isBlank(emoji)) {
			return;
		}
		emojiRecentItems.remove(emoji);
		emojiRecentItems.add(0, emoji);
		while (emojiRecentItems.size() > 12) {
			emojiRecentItems.remove(emojiRecentItems.size() - 1);
		}
		saveEmojiRecentItems();
		refreshEmojiRecentSection(menu);
		if (StringUtils.equals(emojiPickerActiveCategory, "recent")) {
			refreshEmojiPickerAllPane(menu);
		}
	}

	private void loadEmojiRecentItems() {
		emojiRecentItems.clear();
		try {
			Preferences prefs = getEmojiRecentPreferences();
			String raw = prefs.get("emoji_recent_v1", "");
			if (StringUtils.isBlank(raw)) {
				return;
			}
			String[] tokens = raw.split("\n");
			for (String token : tokens) {
				String normalized = StringUtils.defaultString(token).trim();
				if (normalized.isEmpty() || emojiRecentItems.contains(normalized)) {
					continue;
				}
				emojiRecentItems.add(normalized);
				if (emojiRecentItems.size() >= 12) {
					break;
				}
			}
		} catch (Exception ex) {
			logger.warn("loadEmojiRecentItems failed", ex);
		}
	}

	private void saveEmojiRecentItems() {
		try {
			Preferences prefs = getEmojiRecentPreferences();
			prefs.put("emoji_recent_v1", String.join("\n", emojiRecentItems));
		} catch (Exception ex) {
			logger.warn("saveEmojiRecentItems failed", ex);
		}
	}

	private Preferences getEmojiRecentPreferences() {
		String username = StringUtils.defaultString(
				BelieveManager.getSessionManager().getUsername(), "default");
		return Preferences.userRoot().node("com.zentaria.f914/emoji/" + username.toLowerCase(Locale.ROOT));
	}

	private void scrollEmojiPickerTo(Node target) {
		if (target == null || emojiPickerScrollPane == null || emojiPickerScrollPane.getContent() == null) {
			return;
		}
		Platform.runLater(() -> {
			Bounds viewportBounds = emojiPickerScrollPane.getViewportBounds();
			Bounds contentBounds = emojiPickerScrollPane.getContent().getLayoutBounds();
			if (viewportBounds.getHeight() <= 0 || contentBounds.getHeight() <= viewportBounds.getHeight()) {
				emojiPickerScrollPane.setVvalue(0);
				return;
			}
			Bounds targetBounds = target.getBoundsInParent();
			double y = targetBounds.getMinY();
			double max = contentBounds.getHeight() - viewportBounds.getHeight();
			double value = max <= 0 ? 0 : Math.max(0, Math.min(1, y / max));
			emojiPickerScrollPane.setVvalue(value);
		});
	}

	private void insertEmojiAtCaret(String emoji) {
		if (inputArea == null || StringUtils.isBlank(emoji)) {
			return;
		}
		int caret = Math.max(0, inputArea.getCaretPosition());
		inputArea.insertText(caret, emoji);
		inputArea.positionCaret(caret + emoji.length());
		inputArea.requestFocus();
		sendComposingStateIfNeeded();
	}

	protected String sendMessage(String text) {
		try {
			Message message = new Message();
			logSendTrace("send_text.start", "replyPending={} textLength={} textPreview={}",
					pendingReplyTarget != null,
					text == null ? 0 : text.length(),
					summarizeSendText(text));
			messageTraceLogger.info("stage=send_message.start roomId={} originalText={}", roomId, text);
			String threadID = org.jivesoftware.smack.util.StringUtils.randomString(9);
			message.setThread(threadID);
			messageTraceLogger.info("stage=send_message.thread roomId={} thread={}", roomId, threadID);
			text = text.replaceAll("[\\u0001-\\u0008\\u000B-\\u001F]", "");
			text = UnicodeUtils.escapeEmojiForTransport(text);
			messageTraceLogger.info("stage=send_message.sanitized roomId={} text={}", roomId, text);
			if (StringUtils.isEmpty(text)) {
				logSendTrace("send_text.abort", "reason=empty_after_sanitize");
				messageTraceLogger.info("stage=send_message.abort roomId={} reason=empty_text", roomId);
				return null;
			}
			
			String signedContent;
			if (pendingReplyTarget != null) {
				String replyTargetMsgId = resolveReplyTargetMessageKey(pendingReplyTarget);
				signedContent = ChatBelieve.signReplyContent(BelieveManager.getSessionManager().getUsername(), text, replyTargetMsgId);
				messageTraceLogger.info("stage=send_message.reply_payload roomId={} replyTargetMsgId={} body={}", roomId, replyTargetMsgId, signedContent);
			} else {
				signedContent = ChatBelieve.signContentg(BelieveManager.getSessionManager().getUsername(), text);
			}
			messageTraceLogger.info("stage=send_message.body_signed roomId={} body={}", roomId, signedContent);
			message.setBody(signedContent);
			messageTraceLogger.info("stage=send_message.body_after_set roomId={} body={}", roomId, message.getBody());
			message.setBody(message.getBody().replaceAll("\n", "<br/>"));// make multiline
			messageTraceLogger.info("stage=send_message.body_after_br roomId={} body={}", roomId, message.getBody());

			if (getRoomId().startsWith("public_")) {
				logSendTrace("send_text.channel_branch", "channelRoomId={} textPreview={}", getRoomId(), summarizeSendText(text));
				int indexOfAt = getRoomId().indexOf("@");
				String channelName = getRoomId();
				if (indexOfAt > 0) {
					channelName = getRoomId().substring(0, indexOfAt);
					channelName = channelName.replace("public_", "");
				}
				BelieveAPI.sendMsgToPublicSrv(channelName, text);
				logSendTrace("send_text.channel_sent", "channelName={} stanzaId={}", channelName, message.getStanzaId());
				if (pendingReplyTarget != null) {
					MessageBubble channelReplyTarget = pendingReplyTarget;
					Thread replyThread = new Thread(() -> BelieveAPI.sendReply(this.getRoomId(), channelReplyTarget, false));
					replyThread.setDaemon(true);
					replyThread.start();
					logger.info("[BelieveTrace][ChatRoom][channel_reply_send] roomId={} targetMsgId={}",
							this.getRoomId(), channelReplyTarget.getMsgId());
					ChatPersist.persistDBChatChannel(getRoomId(), "", "channel", text, null, new Timestamp(System.currentTimeMillis()));
					ChatPersist.saveMessageBelieveModel(getRoomId(), message.getStanzaId(), BelieveManager.getSessionManager().getJID().asUnescapedString(), getRoomId(), text, "reply", "roomsend", BelieveManager.getSessionManager().getUsername() + "_" + message.getStanzaId());
				} else {
					ChatPersist.persistDBChatChannel(getRoomId(), "", "channel", text, null, new Timestamp(System.currentTimeMillis()));
					ChatPersist.saveMessageBelieveModel(getRoomId(), message.getStanzaId(), BelieveManager.getSessionManager().getJID().asUnescapedString(), getRoomId(), text, "channel", "roomsend", BelieveManager.getSessionManager().getUsername() + "_" + message.getStanzaId());
				}
				return message.getStanzaId();
			}
			
			// Use the other sendMessage method that handles sending and persistence
			boolean sent = sendMessage(message);
			logSendTrace("send_text.finish", "stanzaId={} sent={}", message.getStanzaId(), sent);
			return sent ? message.getStanzaId() : null;
		} catch (Exception ex) {
			logSendTrace("send_text.error", "errorClass={} message={}",
					ex.getClass().getSimpleName(), StringUtils.defaultString(ex.getMessage()));
			logger.error("[BelieveTrace][ChatRoom][sendMessage] Failed to send text message roomId={}", roomId, ex);
			return null;
		}
	}

	private OutgoingTextDraft prepareOutgoingTextDraft(String rawText, MessageBubble replyTarget, Stage stage) {
		try {
			if (StringUtils.isBlank(roomId)) {
				logger.warn("[BelieveTrace][ChatRoom][prepareOutgoingTextDraft] abort because roomId is blank");
				PromptBox.showNotification(
						stage,
						BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
						BelieveManager.getI18nUtil().get("message.chatroom.send.queue.failed", "聊天室尚未建立完成，請稍後再試"),
						true,
						360,
						90);
				return null;
			}
			Message message = new Message();
			String text = rawText == null ? "" : rawText.replaceAll("[\\u0001-\\u0008\\u000B-\\u001F]", "").trim();
			text = UnicodeUtils.escapeEmojiForTransport(text);
			if (StringUtils.isEmpty(text)) {
				logSendTrace("send_text.abort", "reason=empty_after_sanitize");
				return null;
			}

			String threadId = org.jivesoftware.smack.util.StringUtils.randomString(9);
			message.setThread(threadId);

			String quotedSender = null;
			String quotedContent = null;
			String replyTargetMsgId = null;
			String signedContent;
			if (replyTarget != null) {
				replyTargetMsgId = resolveReplyTargetMessageKey(replyTarget);
				quotedSender = safeReplySender(replyTarget);
				quotedContent = ReplyPreviewSupport.buildReplySummary(replyTarget);
				signedContent = ChatBelieve.signReplyContent(
						BelieveManager.getSessionManager().getUsername(),
						text,
						replyTargetMsgId);
			} else {
				signedContent = ChatBelieve.signContentg(
						BelieveManager.getSessionManager().getUsername(),
						text);
			}
			message.setBody(signedContent.replaceAll("\n", "<br/>"));

			PendingOutgoingMessage pending = new PendingOutgoingMessage();
			pending.setStanzaId(message.getStanzaId());
			pending.setRoomId(roomId);
			pending.setMsgTo(roomId);
			pending.setBody(message.getBody());
			pending.setPlainText(text);
			pending.setMessageType(replyTarget == null ? "text" : "reply");
			pending.setQuotedSender(quotedSender);
			pending.setQuotedContent(quotedContent);
			pending.setReplyTargetMsgId(replyTargetMsgId);
			pending.setCreatedAt(new Timestamp(System.currentTimeMillis()));
			pending.setAttemptCount(0);
			pending.setLastAttemptAt(null);

			// 先進佇列再建立本地預覽，進佇列失敗則不顯示。
			if (!OutgoingMessageRetryService.getInstance().enqueue(pending)) {
				PromptBox.showNotification(
						stage,
						BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
						BelieveManager.getI18nUtil().get("message.chatroom.send.queue.failed", "訊息暫存失敗，請稍後再試"),
						true,
						360,
						90);
				return null;
			}

			String time = TimestampConverter.formatToLocal(new Date());
			MessageBubble bubble;
			if (replyTarget != null) {
				bubble = new MessageBubble(message.getStanzaId(),
						BelieveManager.getSessionManager().getStrUserBareJid(),
						ContactsUtils.getMyContactItem().getName(),
						text,
						time,
						true,
						quotedSender,
						quotedContent,
						replyTargetMsgId);
			} else {
				bubble = new MessageBubble(message.getStanzaId(),
						BelieveManager.getSessionManager().getStrUserBareJid(),
						ContactsUtils.getMyContactItem().getName(),
						text,
						time,
						true);
			}
			bubble.setMsgKey(StringUtils.defaultIfBlank(
					StringUtils.trimToNull(ChatBelieve.getMsgKey(message.getBody())),
					message.getStanzaId()));
			bubble.setDeliveryState("pending");
			return new OutgoingTextDraft(message, bubble, replyTarget, pending);
		} catch (Exception ex) {
			logger.error("[BelieveTrace][ChatRoom][prepareOutgoingTextDraft] failed roomId={}", roomId, ex);
			return null;
		}
	}

	public boolean sendMessage(Message message) throws XmppStringprepException {
		return sendMessage(message, pendingReplyTarget);
	}

	public boolean sendMessage(Message message, MessageBubble replyTargetSnapshot) throws XmppStringprepException {
		logSendTrace("send_stanza.enter", "incomingStanzaId={} bodyPreview={}", 
			message == null ? null : message.getStanzaId(),
			summarizeSendText(message == null ? "" : message.getBody()));
		if (isGroup()) {
			message.setType(Message.Type.groupchat);
		} else {
			message.setType(Message.Type.chat);
		}
		message.setTo(JidCreate.entityBareFrom(roomId));
		if (message.getType() == Message.Type.groupchat) {
			MessageEventManager.addNotificationsRequests(message, true, false, false, true);
			message.addExtension(new ChatStateExtension(ChatState.active));
		}
		MessageBubble currentReplyTarget;

		try {
			ReconnectService reconnectService = ReconnectService.getInstance();
			String blockReason = null;
			if (reconnectService.isReconnectInProgress()) {
				blockReason = "reconnect_in_progress";
			} else if (!ChatBelieve.isConnectionReady()) {
				blockReason = "connection_not_ready";
			}
			if (blockReason != null) {
				logSendTrace("send_stanza.blocked", "reason={} stanzaId={}", blockReason, message.getStanzaId());
				logger.warn("Skip sending stanza roomId={} reason={}", roomId, blockReason);
				ChatBelieve.notifyConnectionLostAndReconnect();
				return false;
			}
			messageTraceLogger.info("stage=send_message.before_type roomId={} stanzaId={} body={}", roomId, message.getStanzaId(), message.getBody());
			logger.info("Sending stanza roomId={} isGroup={} type={} to={} xml={}", roomId, isGroup(), message.getType(), message.getTo(), message.toXML());
			messageTraceLogger.info("stage=send_message.to_xml roomId={} stanzaId={} xml={}", roomId, message.getStanzaId(), message.toXML());
			BelieveManager.getConnection().sendStanza(message);
			logSendTrace("send_stanza.sent", "stanzaId={} type={} to={}", message.getStanzaId(), message.getType(), message.getTo());
			messageTraceLogger.info("stage=send_message.sent roomId={} stanzaId={}", roomId, message.getStanzaId());
			BelieveManager.getMessageCacheManager().addRecentStanzaIds(message.getStanzaId());
			currentReplyTarget = replyTargetSnapshot;
		} catch (SmackException.NotConnectedException ex) {
			logSendTrace("send_stanza.error", "reason=not_connected stanzaId={} message={}",
					message.getStanzaId(), StringUtils.defaultString(ex.getMessage()));
			logger.error("Error sending message: connection lost", ex);
			ChatBelieve.notifyConnectionLostAndReconnect();
			return false;
		} catch (Exception ex) {
			logSendTrace("send_stanza.error", "reason=exception stanzaId={} errorClass={} message={}",
					message.getStanzaId(), ex.getClass().getSimpleName(), StringUtils.defaultString(ex.getMessage()));
			logger.error("Error sending stanza", ex);
			return false;
		}

		try {
			if (roomId.startsWith("public_")) {
				ChatImgAtt.saveSendedInfor(this, message, "channel", null);
				logSendTrace("send_stanza.persist_done", "mode=channel stanzaId={}", message.getStanzaId());
				if (currentReplyTarget != null) {
					MessageBubble replyTargetForThread = currentReplyTarget;
					Thread replyThread = new Thread(() -> BelieveAPI.sendReply(this.roomId, replyTargetForThread, isGroup()));
					replyThread.setDaemon(true);
					replyThread.start();
				}
				return true;
			}

			if (currentReplyTarget != null) {
				persistOutgoingReplyMessage(message, currentReplyTarget);
				logSendTrace("send_stanza.persist_done", "mode=reply stanzaId={}", message.getStanzaId());
				MessageBubble replyTargetForThread = currentReplyTarget;
				Thread replyThread = new Thread(() -> BelieveAPI.sendReply(this.roomId, replyTargetForThread, isGroup()));
				replyThread.setDaemon(true);
				replyThread.start();
				return true;
			}

			ChatImgAtt.saveSendedInfor(this, message, "plainText", null);
			logSendTrace("send_stanza.persist_done", "mode=plain_text stanzaId={}", message.getStanzaId());
			return true;
		} catch (Exception ex) {
			logSendTrace("send_stanza.persist_error", "stanzaId={} errorClass={} message={}",
				message.getStanzaId(), ex.getClass().getSimpleName(), StringUtils.defaultString(ex.getMessage()));
			logger.error("Message sent but local persistence/update failed roomId={} msgId={}",
					roomId, message.getStanzaId(), ex);
			return true;
		}
	}

}
