package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatImgAtt;
import com.zentaria.f914.chat.ChatPersist;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.MapContent;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.VcardMsgContent;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.TimestampConverter;

import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.input.Dragboard;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomController implements ChatRoomHandler {
	public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);
	@FXML
	private TextArea inputArea;

	private final ObservableList<MessageBubble> messages = FXCollections.observableArrayList();
	private boolean lastMessageVisible = true;
	private boolean suppressJumpToLatestBadge = true;

	private boolean historyLoadInFlight=false;
	private boolean restoringDbHistory = false;
	private HistoryAnchorSnapshot pendingHistoryAnchor;
	private boolean isGroup, hasMoreMessages = true,historyTopPaginationArmed=false;
	private String roomId;
	private long lastTimestamp;

	public String sendMapLocationMessage(double latitude, double longitude, String address) {
		// NaN and infinities must be rejected before the range test below, because every
		// comparison with NaN is false and NaN would otherwise pass as in range.
		if (!Double.isFinite(latitude) || !Double.isFinite(longitude)) {
			logger.warn("[MAP_SEND] invalid coordinates roomId={} lat={} lng={}", roomId, latitude, longitude);
			return null;
		}
		if (latitude < -90d || latitude > 90d || longitude < -180d || longitude > 180d) {
			logger.warn("[MAP_SEND] out-of-range coordinates roomId={} lat={} lng={}", roomId, latitude, longitude);
			return null;
		}
		if (isChannelRoom()) {
			logger.warn("[MAP_SEND] channel room is not supported roomId={}", roomId);
			return null;
		}
		try {
			Stage stage = BelieveManager.getSessionManager().getStageGlobal();
			// A null stage skips the permission check and sends anyway. A non-null stage lets the
			// check run, and it may show its own prompt.
			if (stage != null && !ensureCanSendToCurrentRoom(stage)) {
				return null;
			}
			Message message = new Message();
			ChatImgAtt.setMessage(this, message);
			// This id goes into the map payload only. It has the form "<username>_<random UUID>",
			// which keeps it unique per send even for the same user.
			String messageId = BelieveManager.getSessionManager().getUsername() + "_" + UUID.randomUUID();

			// MapContent takes longitude before latitude. A null address becomes an empty string
			// and surrounding whitespace is trimmed.
			MapContent mapContent = new MapContent(StringUtils.defaultString(address).trim(), longitude, latitude,
					messageId);
			String rawBody = mapContent.toContentXML();

			message.setBody(rawBody);
			// The connection is checked only after the body is built and before anything is sent
			// or persisted. On failure a reconnect is requested and null is returned, so no bubble
			// or database row exists for an unsent message.
			if (!ChatBelieve.verifyActiveConnectionForSend()) {
				logger.warn("[MAP_SEND] skip send roomId={} reason=connection_health_check_failed", roomId);
				ChatBelieve.notifyConnectionLostAndReconnect();
				return null;
			}
			// The stanza id is read before sending so the same id is recorded as recently sent,
			// restored on the message, persisted and used for the local bubble. All four must
			// match for the sent stanza and its local copy to refer to one message.
			String stanzaId = message.getStanzaId();
			BelieveManager.getConnection().sendStanza(message);
			BelieveManager.getMessageCacheManager().addRecentStanzaIds(stanzaId);
			message.setStanzaId(stanzaId);
			message.setFrom(BelieveManager.getSessionManager().getJID());
			CivetRosterItem rosterItem = null;
			// A roster item is looked up only for one-to-one rooms. A failed lookup is logged, and
			// the message is still persisted with a null roster item.
			if (!isGroup()) {
				try {
					rosterItem = BelieveManager.getSessionManager().getCivetRosterItem(getBareJid());
				} catch (Exception ex) {
					logger.debug("[MAP_SEND] resolve roster failed roomId={}", roomId, ex);
				}
			}
			ChatChannel chatChannel = ChatPersist.persistMapMessage(roomId, message, mapContent, "", null, rosterItem);
			if (chatChannel != null) {
				ChatBelieve.updateChannelUI(chatChannel, true, true);
			}
			// The local bubble is keyed by the stanza id, not by the payload's messageId, and is
			// added later on the FX thread.
			addOutgoingForwardedMapMessage(stanzaId, rawBody);
			logger.info("[MAP_SEND] sent roomId={} stanzaId={} lat={} lng={}", roomId, stanzaId, latitude, longitude);
			return stanzaId;
		} catch (Exception ex) {
			logger.error("[MAP_SEND] failed roomId={} lat={} lng={}", roomId, latitude, longitude, ex);
			return null;
		}
	}

	/**
	 * Returns true when the paste is consumed here, including when sending is refused, and false
	 * to let the text area paste normally. A file list takes precedence over image data.
	 */
	private boolean handlePaste() {
		try {
			if (inputArea == null || inputArea.getScene() == null) {
				return false;
			}
			Stage stage = (Stage) inputArea.getScene().getWindow();
			Clipboard clipboard = getSystemClipboardSafely();
			if (clipboard == null) {
				return false;
			}
			Transferable transferable = getClipboardContentsSafely(clipboard);
			if (transferable == null) {
				return false;
			}

			List<File> pastedFiles = new ArrayList<>();
			if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				Object fileListObj = transferable.getTransferData(DataFlavor.javaFileListFlavor);
				if (fileListObj instanceof List<?> list) {
					for (Object obj : list) {
						// Missing paths and directories are dropped. If none remain, the clipboard
						// is checked for an image instead.
						if (obj instanceof File file && file.exists() && file.isFile()) {
							pastedFiles.add(file);
						}
					}
				}
			}
			if (!pastedFiles.isEmpty()) {
				if (!ensureCanSendToCurrentRoom(stage)) {
					return true;
				}
				queueFilesForPendingSend(stage, pastedFiles);
				return true;
			}

			if (!transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) {
				return false;
			}

			Object clipboardImageData = transferable.getTransferData(DataFlavor.imageFlavor);
			BufferedImage clipboardImage = null;
			if (clipboardImageData instanceof BufferedImage bufferedImage) {
				clipboardImage = bufferedImage;
			} else if (clipboardImageData instanceof java.awt.Image awtImage) {
				// AWT reports -1 while an image is still loading. Such an image is not converted,
				// and the paste falls through to normal text handling.
				int width = awtImage.getWidth(null);
				int height = awtImage.getHeight(null);
				if (width > 0 && height > 0) {
					// ARGB keeps any transparency from the source image. The PNG written later
					// preserves it.
					BufferedImage converted = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
					Graphics2D graphics = converted.createGraphics();
					graphics.drawImage(awtImage, 0, 0, null);
					graphics.dispose();
					clipboardImage = converted;
				}
			}
			if (clipboardImage == null) {
				return false;
			}
			if (!ensureCanSendToCurrentRoom(stage)) {
				return true;
			}
			File tempClipboardFile = persistClipboardImageToTempFile(clipboardImage);
			if (tempClipboardFile == null) {
				// The notification text has a built-in fallback in case the i18n key is missing.
				// The paste still counts as handled.
				PromptBox.showNotification(stage,
						BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
						BelieveManager.getI18nUtil().get("message.chatroom.attach.upload.failed", "貼上圖片失敗，請稍後再試"),
						true, 360, 90);
				return true;
			}
			queueFilesForPendingSend(stage, Collections.singletonList(tempClipboardFile));
			return true;
		} catch (Exception ex) {
			logger.error("handlePaste failed", ex);
			return false;
		}
	}

	/**
	 * Returns null instead of throwing when no clipboard is available, for example in a headless
	 * environment, so callers treat it as "nothing to paste".
	 */
	private Clipboard getSystemClipboardSafely() {
		try {
			return Toolkit.getDefaultToolkit().getSystemClipboard();
		} catch (IllegalStateException | HeadlessException ex) {
			logger.warn("System clipboard is currently unavailable", ex);
			return null;
		} catch (RuntimeException | LinkageError ex) {
			logger.warn("Failed to access system clipboard", ex);
			return null;
		}
	}

	private Transferable getClipboardContentsSafely(Clipboard clipboard) {
		if (clipboard == null) {
			return null;
		}
		try {
			return clipboard.getContents(null);
		} catch (IllegalStateException ex) {
			logger.warn("Clipboard contents are temporarily unavailable", ex);
			return null;
		} catch (RuntimeException | LinkageError ex) {
			logger.warn("Failed to read clipboard contents", ex);
			return null;
		}
	}

	private File persistClipboardImageToTempFile(BufferedImage clipboardImage) {
		if (clipboardImage == null) {
			return null;
		}
		try {
			File tempFile = File.createTempFile("believe-clipboard-", ".png");
			// Temp files are removed only at normal JVM exit, so they must outlive the
			// asynchronous upload queued by the caller.
			tempFile.deleteOnExit();
			boolean written = ImageIO.write(clipboardImage, "png", tempFile);
			// ImageIO.write returns false when no writer handles the image. The temp file is then
			// left unused and null is returned.
			return written ? tempFile : null;
		} catch (Exception ex) {
			logger.warn("persistClipboardImageToTempFile failed", ex);
			return null;
		}
	}

	private List<File> resolveDroppedFilesForUpload(Dragboard dragboard) {
		List<File> result = new ArrayList<>();
		if (dragboard == null) {
			return result;
		}
		if (dragboard.hasFiles()) {
			for (File rawFile : dragboard.getFiles()) {
				File stabilizedFile = stabilizeDroppedFile(rawFile);
				if (stabilizedFile != null) {
					result.add(stabilizedFile);
				}
			}
		}
		// A dragged image is used only when no usable file came with the drop, so a drop never
		// yields both.
		if (result.isEmpty() && dragboard.hasImage()) {
			File imageFile = persistDragboardImageToTempFile(dragboard.getImage());
			if (imageFile != null) {
				result.add(imageFile);
			}
		}
		return result;
	}

	private File stabilizeDroppedFile(File sourceFile) {
		if (sourceFile == null) {
			return null;
		}
		// Gives a file that is still appearing or being written up to 1500 ms to become readable.
		// The check runs every 100 ms, which is about 15 attempts.
		if (!waitUntilFileReadable(sourceFile, 1500L)) {
			logger.warn("Dropped file is not readable in time path={}", sourceFile.getAbsolutePath());
			return null;
		}
		if (shouldSnapshotDroppedFile(sourceFile)) {
			File snapshot = copyDroppedFileToTemp(sourceFile);
			// If copying fails, the original file is still uploaded.
			if (snapshot != null) {
				return snapshot;
			}
		}
		return sourceFile;
	}

	private boolean waitUntilFileReadable(File file, long timeoutMillis) {
		if (file == null) {
			return false;
		}
		// A negative timeout is treated as 0, which still allows one check in the loop and the
		// final check after it.
		long deadline = System.currentTimeMillis() + Math.max(0L, timeoutMillis);
		while (System.currentTimeMillis() <= deadline) {
			if (file.exists() && file.isFile() && file.canRead()) {
				return true;
			}
			try {
				Thread.sleep(100L);
			} catch (InterruptedException ex) {
				// The interrupt flag is restored and the file counts as unreadable, so the drop
				// skips it.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		// One last check after the deadline catches a file that became readable during the final
		// sleep.
		return file.exists() && file.isFile() && file.canRead();
	}

	private boolean shouldSnapshotDroppedFile(File sourceFile) {
		if (sourceFile == null) {
			return false;
		}
		String suffix = ChatImgAtt.getFileSuffix(sourceFile.getName());
		// Only image files are copied. Other files are always uploaded from their original path.
		if (!Set.of("png", "jpg", "jpeg", "gif", "bmp").contains(StringUtils.defaultString(suffix).toLowerCase())) {
			return false;
		}
		String absolutePath = sourceFile.getAbsolutePath();
		String tempDir = StringUtils.defaultString(System.getProperty("java.io.tmpdir"));
		// Images dropped from the JVM temp directory or the usual Unix and macOS temp locations
		// are copied, so the upload reads a copy held by this app.
		return (!tempDir.isBlank() && absolutePath.startsWith(tempDir))
				|| absolutePath.startsWith("/private/var/folders/")
				|| absolutePath.startsWith("/var/folders/")
				|| absolutePath.startsWith("/tmp/");
	}

	private File copyDroppedFileToTemp(File sourceFile) {
		if (sourceFile == null) {
			return null;
		}
		try {
			String fileName = sourceFile.getName();
			String suffix = ChatImgAtt.getFileSuffix(fileName);
			// A name without a suffix produces a temp file without an extension.
			String ext = StringUtils.isBlank(suffix) ? "" : ("." + suffix);
			File tempFile = File.createTempFile("believe-dnd-", ext);
			tempFile.deleteOnExit();
			Path sourcePath = sourceFile.toPath();
			Files.copy(sourcePath, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return tempFile;
		} catch (Exception ex) {
			logger.warn("copyDroppedFileToTemp failed path={}", sourceFile.getAbsolutePath(), ex);
			return null;
		}
	}

	private File persistDragboardImageToTempFile(Image dragImage) {
		if (dragImage == null || dragImage.isError()) {
			return null;
		}
		try {
			BufferedImage bufferedImage = SwingFXUtils.fromFXImage(dragImage, null);
			return persistClipboardImageToTempFile(bufferedImage);
		} catch (Exception ex) {
			logger.warn("persistDragboardImageToTempFile failed", ex);
			return null;
		}
	}

	/**
	 * Can be called from any thread. The reset itself always runs on the FX thread because it
	 * touches the observable list and the badge.
	 */
	public void resetHistoryState() {
		Runnable resetAction = () -> {
			// Bubble resources are released before the list is cleared, while the bubbles can
			// still be reached.
			messages.forEach(this::releaseBubbleResources);
			messages.clear();
			hasMoreMessages = true;
			lastTimestamp = 0;
			lastMessageVisible = true;
			historyTopPaginationArmed = false;
			suppressJumpToLatestBadge = true;
			historyLoadInFlight = false;
			restoringDbHistory = false;
			pendingHistoryAnchor = null;
			hideBadge();
		};
		if (Platform.isFxApplicationThread()) {
			resetAction.run();
			return;
		}
		CountDownLatch latch = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				resetAction.run();
			} finally {
				latch.countDown();
			}
		});
		try {
			// Waits at most 3 seconds. On a timeout the reset is still queued and will run later,
			// so the caller may return before the state is cleared.
			latch.await(3, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			logger.warn("resetHistoryState interrupted for roomId={}", roomId, ex);
		}
	}
	
	public void addIncomingMessage(String jid, String nickName, String strMsg, String revTime, boolean isSelf, boolean isMore) {
		addIncomingMessage(jid, nickName, strMsg, revTime, isSelf, isMore, false);	
	}

	public void addIncomingMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
			boolean isSelf, boolean isMore) {
		addIncomingMessage(msgId, jid, nickName, strMsg, revTime, isSelf, isMore, false);
	}

	public void addIncomingMessage(String jid, String nickName, String strMsg, String revTime, boolean isSelf,
			boolean isMore, boolean suppressScroll) {
		// isMore marks history paging: those bubbles are prepended, while live messages are
		// appended.
		if (isMore) {
			prependHistoryMessage(new MessageBubble(jid, nickName, strMsg, revTime, isSelf));
		} else {
			appendMessage(new MessageBubble(jid, nickName, strMsg, revTime, isSelf), suppressScroll);
		}
	}

	public void addIncomingMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
			boolean isSelf, boolean isMore, boolean suppressScroll) {
		// A body recognised as a merge-forward payload gets that type. Everything else is shown as
		// text.
		String messageType = MergeForwardMessageSupport.isMergeForwardBody(strMsg) ? "mergeforward" : "text";
		if (isMore) {
			prependHistoryMessage(new MessageBubble(msgId, jid, nickName, strMsg, revTime, isSelf, messageType));
		} else {
			appendMessage(new MessageBubble(msgId, jid, nickName, strMsg, revTime, isSelf, messageType), suppressScroll);
		}
	}

	public void addIncomingMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
			boolean isSelf, String messageType, boolean isMore, boolean suppressScroll) {
		MessageBubble bubble = new MessageBubble(msgId, jid, nickName, strMsg, revTime, isSelf, messageType);
		if (isMore) {
			prependHistoryMessage(bubble);
		} else {
			appendMessage(bubble, suppressScroll);
		}
	}

	public void addOutgoingForwardedTextMessage(String msgId, String text) {
		// Every outgoing forwarded bubble is built on the FX thread. The timestamp is therefore
		// the moment the runnable runs, not the moment of the call.
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			MessageBubble bubble = new MessageBubble(BelieveManager.getSessionManager().getStrUserBareJid(), senderName,
					text, time, true);
			bubble.setMsgId(msgId);
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}

	public void addOutgoingForwardedImageMessage(String msgId, String imageUrl, Image previewImage, String type) {
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			MessageBubble bubble = new MessageBubble(msgId, BelieveManager.getSessionManager().getStrUserBareJid(),
					senderName, imageUrl, time, true, StringUtils.defaultIfBlank(type, "image"));
			bubble.setImageContent(previewImage);
			bubble.setImageResolved(false);
			bubble.setImageResolving(false);
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}

	public void addOutgoingForwardedVideoMessage(String msgId, String videoUrl, Image previewImage, String fileSize) {
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			MessageBubble bubble = new MessageBubble(msgId, BelieveManager.getSessionManager().getStrUserBareJid(),
					senderName, videoUrl, time, true, "video");
			bubble.setImageContent(previewImage);
			// A video preview counts as resolved only when an image is present and loaded without
			// error. Otherwise the bubble will still try to resolve it.
			bubble.setImageResolved(previewImage != null && !previewImage.isError());
			bubble.setImageResolving(false);
			bubble.setFileSize(fileSize);
			// Videos and audio use their own msgId as the reply target.
			bubble.setReplyTargetMsgId(msgId);
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}

	public void addOutgoingForwardedDocumentMessage(String msgId, String fileUrl, String fileTitle, String fileSize) {
		// A watermark value of 0 means a plain document.
		addOutgoingForwardedDocumentMessage(msgId, fileUrl, fileTitle, fileSize, 0);
	}

	public void addOutgoingForwardedDocumentMessage(String msgId, String fileUrl, String fileTitle, String fileSize,
			int fileWatermark) {
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			MessageBubble bubble = new MessageBubble(BelieveManager.getSessionManager().getStrUserBareJid(), senderName,
					fileUrl, time, fileTitle, fileSize, true);
			bubble.setMsgId(msgId);
			// Only a watermark value of exactly 1 marks the document as "sdoc". Any other value
			// stays "doc" but is still stored.
			bubble.setMessageType(fileWatermark == 1 ? "sdoc" : "doc");
			bubble.setFileWatermark(fileWatermark);
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}

	public void addOutgoingForwardedVcardMessage(String msgId, String headUrl, String nickname, String jid) {
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			VcardMsgContent vcard = new VcardMsgContent();
			vcard.setHeadUrl(headUrl);
			vcard.setNickname(nickname);
			vcard.setJid(jid);
			MessageBubble bubble = new MessageBubble(msgId, BelieveManager.getSessionManager().getStrUserBareJid(),
					senderName, headUrl, time, vcard, true);
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}

	public void addOutgoingForwardedAudioMessage(String msgId, String localPath, String duration) {
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			MessageBubble bubble = new MessageBubble(msgId, BelieveManager.getSessionManager().getStrUserBareJid(),
					senderName, localPath, time, duration, true, true);
			bubble.setReplyTargetMsgId(msgId);
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}

	public void addOutgoingForwardedMapMessage(String msgId, String rawBody) {
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			MessageBubble bubble = MapMessageSupport.createMapBubble(msgId,
					BelieveManager.getSessionManager().getStrUserBareJid(), senderName, rawBody, time, true, logger,
					roomId);
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}

	public void addOutgoingForwardedNoticeMessage(String msgId, String title, String payload, String noticeType,
			int viewHeight) {
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			MessageBubble bubble = new MessageBubble(msgId, BelieveManager.getSessionManager().getStrUserBareJid(),
					senderName, StringUtils.defaultString(title).trim(), time, true, "notice");
			bubble.setFileUrl(StringUtils.defaultString(payload).trim());
			bubble.setFileSize(StringUtils.defaultString(noticeType).trim());
			bubble.setWViewHeight(viewHeight);
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}

	public void addOutgoingForwardedMergeMessage(String msgId, String rawBody) {
		Platform.runLater(() -> {
			String time = TimestampConverter.formatToLocal(new Date());
			String senderName = ContactsUtils.getMyContactItem() != null ? ContactsUtils.getMyContactItem().getName()
					: BelieveManager.getSessionManager().getUsername();
			MessageBubble bubble = new MessageBubble(msgId, BelieveManager.getSessionManager().getStrUserBareJid(),
					senderName, rawBody, time, true, "mergeforward");
			appendForwardedBubbleWhenReady(bubble, 12);
		});
	}

}
