package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatImgAtt;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.FileAddWatermark;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.TimestampConverter;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomController implements ChatRoomHandler {

    public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);

    private static final int MAX_PENDING_ATTACHMENTS = 9;

    @FXML
    private TextArea inputArea;
    private String roomId;
    private final List<PendingAttachmentItem> pendingAttachments = new ArrayList<>();
    private int pendingUploadInFlight = 0;

    private void queueFilesForPendingSend(Stage stage, List<File> candidateFiles) {
        if (candidateFiles == null || candidateFiles.isEmpty()) {
            return;
        }

        List<File> supportedFiles = new ArrayList<>();
        List<String> unsupportedNames = new ArrayList<>();
        List<String> duplicateNames = new ArrayList<>();
        Set<String> seenInCurrentInput = new LinkedHashSet<>();

        // Items already pending are seeded into the key set so a file picked again, or listed
        // twice in this batch, is reported as a duplicate instead of being queued.
        for (PendingAttachmentItem pendingItem : pendingAttachments) {
            if (pendingItem != null && pendingItem.sourceFile != null) {
                seenInCurrentInput.add(buildPendingAttachmentDedupKey(pendingItem.sourceFile));
            }
        }

        for (File file : candidateFiles) {
            if (file == null) {
                continue;
            }
            String dedupeKey = buildPendingAttachmentDedupKey(file);
            if (!seenInCurrentInput.add(dedupeKey)) {
                duplicateNames.add(file.getName());
                continue;
            }
            String suffix = ChatImgAtt.getFileSuffix(file.getName());
            if (ChatImgAtt.allowDocument(suffix)) {
                supportedFiles.add(file);
            } else {
                unsupportedNames.add(file.getName());
            }
        }

        if (!duplicateNames.isEmpty()) {
            int duplicateCount = duplicateNames.size();
            // At most three duplicate names are listed; the rest are summarised as a count, e.g. 5
            // duplicates show three names plus "2 more".
            int previewCount = Math.min(3, duplicateCount);
            String joined = String.join(", ", duplicateNames.subList(0, previewCount));
            String moreText = duplicateCount > previewCount
                    ? BelieveManager.getI18nUtil().get("message.chatroom.attach.duplicate.more", "，另有 {0} 個")
                    .replace("{0}", String.valueOf(duplicateCount - previewCount))
                    : "";
            PromptBox.showNotification(
                    stage,
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    MessageFormat.format(
                            BelieveManager.getI18nUtil().get(
                                    "message.chatroom.attach.duplicate.skipped",
                                    "已略過 {0} 個重複檔案：{1}{2}"
                            ),
                            duplicateCount,
                            joined,
                            moreText),
                    true,
                    420,
                    90);
        }

        if (!unsupportedNames.isEmpty()) {
            String joined = String.join(", ", unsupportedNames);
            PromptBox.showNotification(
                    stage,
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.addAttContent") + joined,
                    true,
                    420,
                    90);
        }
        if (supportedFiles.isEmpty()) {
            return;
        }

        int occupiedCount = pendingAttachments.size();
        // Clamped at zero so an over-full list yields no free slots instead of a negative count.
        // Example: 7 pending gives 2 slots; 4 supported files accept the first 2 and report 2
        // skipped.
        int availableSlots = Math.max(0, MAX_PENDING_ATTACHMENTS - occupiedCount);
        if (availableSlots <= 0) {
            showAttachmentLimitPrompt(stage, supportedFiles.size());
            return;
        }

        // subList is a view on supportedFiles; a copy is passed to the uploader below so it does
        // not hold that view.
        List<File> acceptedFiles = supportedFiles.size() > availableSlots
                ? supportedFiles.subList(0, availableSlots)
                : supportedFiles;
        int skippedCount = supportedFiles.size() - acceptedFiles.size();
        if (skippedCount > 0) {
            showAttachmentLimitPrompt(stage, skippedCount);
        }

        List<PendingAttachmentItem> stagedItems = new ArrayList<>();
        for (File file : acceptedFiles) {
            if (file == null) {
                continue;
            }
            String fileName = file.getName();
            String fileSuffix = ChatImgAtt.getFileSuffix(fileName);
            String attachmentType = resolvePendingAttachmentType(fileSuffix);
            String displaySize = ChatImgAtt.formatFileSize(Math.max(0L, file.length()));
            Image previewImage = null;
            if ("image".equalsIgnoreCase(attachmentType)) {
                try {
                    // Images are loaded scaled to fit 400x300, keeping aspect ratio,
                    // synchronously; a load failure just leaves the item without a preview until
                    // the upload supplies one.
                    previewImage = new Image(file.toURI().toString(), 400, 300, true, true, false);
                } catch (Exception ignored) {
                }
            }
            PendingAttachmentItem staged = new PendingAttachmentItem(
                    null,
                    attachmentType,
                    fileName,
                    displaySize,
                    file,
                    "",
                    previewImage,
                    false,
                    true);
            // The batch index matches the item's position in acceptedFiles, which is the index the
            // upload callback reports back, so stagedItems.get(index) finds the right item.
            staged.uploadBatchIndex = stagedItems.size();
            stagedItems.add(staged);
        }
        pendingAttachments.addAll(stagedItems);
        // Every staged item adds one to the in-flight count; each callback path below removes
        // exactly one, clamped at zero so a stray extra callback cannot drive it negative.
        pendingUploadInFlight += stagedItems.size();
        refreshPendingAttachmentPanel();
        ChatImgAtt.UploadBatchHandle uploadBatchHandle = ChatImgAtt.prepareUploadFilesAsync(
                stage,
                new ArrayList<>(acceptedFiles),
                null,
                (index, prepared) -> Platform.runLater(() -> {
                    // The callback can report an index outside the staged batch; it still counts
                    // as one finished upload, so the in-flight counter is decremented to keep it
                    // from sticking above zero.
                    if (index < 0 || index >= stagedItems.size()) {
                        pendingUploadInFlight = Math.max(0, pendingUploadInFlight - 1);
                        refreshPendingAttachmentPanel();
                        return;
                    }
                    PendingAttachmentItem staged = stagedItems.get(index);
                    // The item may have been removed by the user while its upload was running
                    if (!pendingAttachments.contains(staged)) {
                        pendingUploadInFlight = Math.max(0, pendingUploadInFlight - 1);
                        refreshPendingAttachmentPanel();
                        return;
                    }
                    // A cancelled upload removes the item silently, unlike a failed upload, which
                    // also shows a notice.
                    if (prepared != null && prepared.isCancelled()) {
                        pendingAttachments.remove(staged);
                        pendingUploadInFlight = Math.max(0, pendingUploadInFlight - 1);
                        refreshPendingAttachmentPanel();
                        return;
                    }
                    if (prepared == null || !prepared.isSuccess() || prepared.getUploadFileInfor() == null) {
                        pendingAttachments.remove(staged);
                        PromptBox.showNotification(
                                stage,
                                BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                                BelieveManager.getI18nUtil().get(
                                        "message.chatroom.attach.upload.auto.removed",
                                        "附件上傳失敗，已自動移除"),
                                true,
                                360,
                                90);
                    } else {
                        staged.uploadFileInfor = prepared.getUploadFileInfor();
                        // Null previews become an empty string so the send path never passes null.
                        staged.previewBase64 = StringUtils.defaultString(prepared.getPreviewBase64());
                        if (prepared.getPreviewImage() != null) {
                            staged.previewImage = prepared.getPreviewImage();
                        }
                        staged.uploading = false;
                    }
                    pendingUploadInFlight = Math.max(0, pendingUploadInFlight - 1);
                    refreshPendingAttachmentPanel();
                }));
        // The handle is attached only after the async call returns, so a callback that runs first
        // sees items whose uploadBatchHandle is still null.
        for (PendingAttachmentItem staged : stagedItems) {
            staged.uploadBatchHandle = uploadBatchHandle;
        }
    }

    private String buildPendingAttachmentDedupKey(File file) {
        if (file == null) {
            return "";
        }
        String path;
        try {
            // The canonical path resolves links and "..", so two spellings of one file share a
            // key; the absolute path is the fallback when resolution fails.
            path = file.getCanonicalPath();
        } catch (IOException ex) {
            path = file.getAbsolutePath();
        }
        // The key combines path, size and modification time, so the same path rewritten with
        // different content is not treated as a duplicate. Example: "/a/x.pdf|2048|1700000000000".
        return path + "|" + file.length() + "|" + file.lastModified();
    }

    private String resolvePendingAttachmentType(String fileSuffix) {
        String normalized = StringUtils.defaultString(fileSuffix).toLowerCase();
        // Only these suffixes, lower-cased first, count as images; anything neither image nor
        // video is sent as a document.
        if (Set.of("png", "jpg", "jpeg", "gif", "bmp").contains(normalized)) {
            return "image";
        }
        if (ChatImgAtt.isVideoFileSuffix(normalized)) {
            return "video";
        }
        return "doc";
    }

    private void showAttachmentLimitPrompt(Stage stage, int skippedCount) {
        // Without a stage there is nowhere to show the notice, and a zero or negative count has
        // nothing to report.
        if (stage == null || skippedCount <= 0) {
            return;
        }
        String content = MessageFormat.format(
                BelieveManager.getI18nUtil().get(
                        "message.chatroom.attach.max.limit",
                        "You can add up to {0} attachments, skipped {1}"),
                MAX_PENDING_ATTACHMENTS,
                skippedCount);
        PromptBox.showNotification(
                stage,
                BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                content,
                true,
                360,
                90);
    }

    private boolean sendPendingAttachmentsSequentially() {
        // Sending is refused while any item is still uploading, because an uploading item has no
        // uploadFileInfor and would fail in sendSinglePendingAttachment.
        if (pendingAttachments.stream().anyMatch(item -> item != null && item.uploading)) {
            Stage stage = inputArea != null && inputArea.getScene() != null
                    ? (Stage) inputArea.getScene().getWindow()
                    : null;
            if (stage != null) {
                PromptBox.showNotification(
                        stage,
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        BelieveManager.getI18nUtil().get(
                                "message.chatroom.attach.pending.wait",
                                "附件仍在上傳中，請稍候"),
                        true,
                        360,
                        90);
            }
            return false;
        }
        int cursor = 0;
        // The cursor never advances: each sent item is removed from the front, so the next item
        // slides into position 0. On the first failure the loop stops and that item and all after
        // it stay pending for a retry.
        while (cursor < pendingAttachments.size()) {
            PendingAttachmentItem item = pendingAttachments.get(cursor);
            if (!sendSinglePendingAttachment(item)) {
                refreshPendingAttachmentPanel();
                return false;
            }
            pendingAttachments.remove(cursor);
        }
        refreshPendingAttachmentPanel();
        return true;
    }

    private boolean sendSinglePendingAttachment(PendingAttachmentItem item) {
        // An item with no upload result, or still uploading, cannot be sent; returning false stops
        // the sequential send at this item.
        if (item == null || item.uploadFileInfor == null || item.uploading) {
            return false;
        }
        try {
            String time = TimestampConverter.formatToLocal(new Date());
            if ("image".equalsIgnoreCase(item.attachmentType)) {
                String stanzaId = ChatImgAtt.sendImg(
                        this,
                        item.uploadFileInfor,
                        "queued",
                        item.previewBase64);
                MessageBubble bubble = new MessageBubble(
                        BelieveManager.getSessionManager().getStrUserBareJid(),
                        ContactsUtils.getMyContactItem().getName(),
                        item.uploadFileInfor.getFullUrlName(),
                        time,
                        true,
                        "image");
                bubble.setMsgId(stanzaId);
                if (item.previewImage != null) {
                    bubble.setImageContent(item.previewImage);
                    bubble.setImageResolved(false);
                }
                appendOutgoingBubble(bubble);
                return true;
            }

            if ("video".equalsIgnoreCase(item.attachmentType)) {
                // The video gets its own message id, made of user name plus a random UUID, which
                // is also stored on the bubble as its reply target.
                String videoMessageId = BelieveManager.getSessionManager().getUsername() + "_" + UUID.randomUUID();
                String stanzaId = ChatImgAtt.sendVideo(
                        this,
                        item.uploadFileInfor,
                        item.previewBase64,
                        videoMessageId);
                MessageBubble bubble = new MessageBubble(
                        BelieveManager.getSessionManager().getStrUserBareJid(),
                        ContactsUtils.getMyContactItem().getName(),
                        item.uploadFileInfor.getFullUrlName(),
                        time,
                        true,
                        "video");
                bubble.setMsgId(stanzaId);
                bubble.setReplyTargetMsgId(videoMessageId);
                if (item.previewImage != null) {
                    bubble.setImageContent(item.previewImage);
                    bubble.setImageResolved(true);
                }
                appendOutgoingBubble(bubble);
                return true;
            }

            String stanzaId = ChatImgAtt.sendDoc(this, item.uploadFileInfor, item.pdfWatermarkEnabled);
            MsgDocContent doc = new MsgDocContent();
            doc.setTitle(item.displayName);
            doc.setFileSize(item.displaySize);
            doc.setUuid(item.uploadFileInfor.getFullUrlName());
            // A watermarked PDF is marked as type "sdoc" with watermark 1; otherwise "doc" with 0.
            doc.setType(item.pdfWatermarkEnabled ? "sdoc" : "doc");
            doc.setWatermark(item.pdfWatermarkEnabled ? 1 : 0);

            MessageBubble bubble = new MessageBubble(
                    BelieveManager.getSessionManager().getStrUserBareJid(),
                    ContactsUtils.getMyContactItem().getName(),
                    item.uploadFileInfor.getFullUrlName(),
                    time,
                    doc,
                    true);
            bubble.setMsgId(stanzaId);
            appendOutgoingBubble(bubble);
            return true;
        } catch (Exception ex) {
            logger.error("sendSinglePendingAttachment failed roomId={} type={} file={}",
                    roomId, item.attachmentType, item.displayName, ex);
            Stage stage = inputArea != null && inputArea.getScene() != null
                    ? (Stage) inputArea.getScene().getWindow()
                    : null;
            if (stage != null) {
                PromptBox.showNotification(
                        stage,
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        BelieveManager.getI18nUtil().get(
                                "message.chatroom.attach.send.failed",
                                "Attachment send failed, please retry"),
                        true,
                        360,
                        90);
            }
            return false;
        }
    }

    private String resolveAttachmentWatermarkText(boolean enabled) {
        if (!enabled) {
            return null;
        }
        // The default watermark text is preferred; the session user name is the fallback, and null
        // is returned when both are blank.
        String watermarkText = StringUtils.trimToEmpty(FileAddWatermark.resolveDefaultWatermarkText());
        if (StringUtils.isNotBlank(watermarkText)) {
            return watermarkText;
        }
        return StringUtils.defaultIfBlank(
                StringUtils.trimToEmpty(BelieveManager.getSessionManager().getUsername()),
                null);
    }

    private String resolveDocumentPreviewWatermarkText() {
        String watermarkText = StringUtils.trimToEmpty(FileAddWatermark.resolveDefaultWatermarkText());
        if (StringUtils.isNotBlank(watermarkText)) {
            return watermarkText;
        }
        // Unlike the attachment watermark, the document preview always has a non-blank text,
        // falling back to a fixed label.
        return "BELIEVE";
    }

    private String i18nOrDefault(String key, String fallback, Object... args) {
        // The translation is used when not blank; otherwise the fallback is formatted with the
        // same arguments, or returned unformatted when there are none.
        String text = BelieveManager.getI18nUtil().get(key, args);
        if (StringUtils.isNotBlank(text)) {
            return text;
        }
        if (args == null || args.length == 0) {
            return fallback;
        }
        return MessageFormat.format(fallback, args);
    }
}
