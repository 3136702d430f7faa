package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.chat.ChatPersist;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.MsgDocContent;
import com.zentaria.f914.models.VcardMsgContent;
import com.zentaria.f914.util.NotifyMessageLocalizer;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.TimestampConverter;
import com.zentaria.f914.util.VideoPlayerStage;
import java.io.File;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomController implements ChatRoomHandler {

    public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);

    private String roomId;
    private boolean isCurChat;

    @FXML
    private ListView<MessageBubble> messageList;


    final private ObservableList<MessageBubble> messages = FXCollections.observableArrayList();


    private boolean restoringDbHistory = false;


    /**
     * Runs the merge-forward dialog for the selected bubbles while a progress dialog is showing. A
     * null or empty selection does nothing, and a call made while another is running is ignored.
     */
    private void performMultiSelectMergeForward(List<MessageBubble> selectedMessages) {
        if (isProcessingMultiSelect) {
            logger.warn("[multi-select-merge-forward] already processing, ignoring");
            return;
        }

        int count = selectedMessages == null ? 0 : selectedMessages.size();
        if (count == 0) {
            return;
        }

        // The flag is cleared in finally, so a failed forward cannot leave multi-select
        // permanently locked.
        isProcessingMultiSelect = true;
        try {
            showProgressDialogImmediately(BelieveManager.getI18nUtil().get("message.forwardItem"), count);
            MessageForwardSupport.showMergeForwardDialog(this, selectedMessages);
            // The progress dialog is hidden on both the success and error paths. Multi-select mode
            // is left only on success, so the user's selection survives a failure.
            hideProgressDialog();
            exitMultiSelectMode();
        } catch (Exception ex) {
            logger.error("[multi-select] merge forward error count={} roomId={}", count, roomId, ex);
            hideProgressDialog();
            PromptBox.showNotification(
                    localized("message.forwardItem", "轉傳"),
                    localized("message.forward.all.fail", "轉傳失敗"),
                    false,
                    300,
                    90
            );
        } finally {
            isProcessingMultiSelect = false;
        }
    }

    private void appendForwardedBubbleWhenReady(MessageBubble bubble, int retriesRemaining) {
        appendForwardedBubbleWhenReady(bubble, retriesRemaining, false);
    }
    /**
     * While history is being restored from the database, the append is retried every 150 ms
     * instead of running. Once a retry happens the bubble itself is never appended; the room is
     * re-synced to its latest messages instead, so the restored history and the forwarded bubble
     * are not both added.
     */
    private void appendForwardedBubbleWhenReady(MessageBubble bubble, int retriesRemaining, boolean waitingForHistoryRestore) {
        if (bubble == null) {
            return;
        }
        if (restoringDbHistory) {
            PauseTransition delay = new PauseTransition(Duration.millis(150));
            // The retry count is clamped at zero but never stops the loop. Polling ends only when
            // restoringDbHistory turns false.
            delay.setOnFinished(event ->
                    appendForwardedBubbleWhenReady(bubble, Math.max(0, retriesRemaining - 1), true));
            delay.play();
            return;
        }
        // Reached only after at least one wait on restoration. The restored list is assumed to
        // already hold or fetch this message, so it is not appended a second time.
        if (waitingForHistoryRestore) {
            logger.info(
                    "[FORWARD_UI_TRACE][append.forward_sync_latest] roomId={} msgId={} type={} retriesRemaining={}",
                    roomId,
                    bubble.getMsgId(),
                    bubble.getMessageType(),
                    retriesRemaining
            );
            ensureLatestMessageRenderedAsync();
            return;
        }
        appendMessage(bubble);
    }

    public void addIncomingImageMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
                                        boolean isSelf, Image previewImage, boolean isMore, boolean suppressScroll) {
        MessageBubble bubble = new MessageBubble(msgId, jid, nickName, strMsg, revTime, isSelf, "image");
        bubble.setImageContent(previewImage);
        // Images start unresolved even when a preview is given, so the full image is resolved
        // later. Videos instead count as resolved whenever a non-error preview exists.
        bubble.setImageResolved(false);
        bubble.setImageResolving(false);
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    /**
     * Probes the media file for its real length only when the stored duration is missing or not
     * positive, and only when embedded probing is allowed. The label is then updated
     * asynchronously once the player reports ready.
     */
    private void refreshAudioDurationLabelIfNeeded(String localPath, String durationMs, Label timeLabel) {
        if (timeLabel == null || parseDurationToMillis(durationMs) > 0) {
            return;
        }
        if (VideoPlayerStage.shouldAvoidEmbeddedMediaProbing()) {
            return;
        }
        String source = StringUtils.defaultString(localPath).trim();
        if (source.isEmpty()) {
            return;
        }
        try {
            String mediaSource;
            // Remote sources go through the player's normalisation. Local paths are turned into a
            // file URI, because Media accepts only URI strings.
            if (source.startsWith("http://") || source.startsWith("https://")) {
                mediaSource = VideoPlayerStage.normalizeMediaSource(source);
            } else {
                mediaSource = new File(source).toURI().toString();
            }
            Media media = new Media(mediaSource);
            MediaPlayer mediaPlayer = new MediaPlayer(media);
            // The player is only used to read the duration and is released afterwards
            mediaPlayer.setOnReady(() -> {
                try {
                    Duration total = mediaPlayer.getTotalDuration();
                    if (total != null && total.toMillis() > 0) {
                        // The ready callback may run off the FX thread, so the label is updated
                        // through runLater. The duration is rounded to whole milliseconds, for
                        // example 3456.7 ms becomes "3457", before it is formatted.
                        Platform.runLater(() ->
                                timeLabel.setText(formatDuration(String.valueOf(Math.round(total.toMillis())))));
                    }
                } finally {
                    try {
                        mediaPlayer.dispose();
                    } catch (Exception ignored) {
                    }
                }
            });
            // The player is disposed on error as well as on ready, so a failed probe does not keep
            // a native player alive.
            mediaPlayer.setOnError(() -> {
                try {
                    mediaPlayer.dispose();
                } catch (Exception ignored) {
                }
            });
        } catch (Exception ex) {
            logger.debug("refreshAudioDurationLabelIfNeeded failed source={}", source, ex);
        }
    }

    public void addIncomingVideoMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
                                        boolean isSelf, Image previewImage, boolean isMore,
                                        boolean suppressScroll) {
        addIncomingVideoMessage(msgId, jid, nickName, strMsg, revTime, isSelf, previewImage, null, isMore, suppressScroll);
    }

    public void addIncomingVideoMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
                                        boolean isSelf, Image previewImage, String replyTargetMsgId, boolean isMore,
                                        boolean suppressScroll) {
        MessageBubble bubble = new MessageBubble(msgId, jid, nickName, strMsg, revTime, isSelf, "video");
        bubble.setImageContent(previewImage);
        bubble.setImageResolved(previewImage != null && !previewImage.isError());
        bubble.setImageResolving(false);
        // A blank or missing reply target falls back to the bubble's own msgId. The same rule
        // applies to audio.
        bubble.setReplyTargetMsgId(StringUtils.defaultIfBlank(StringUtils.trimToNull(replyTargetMsgId), msgId));
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    public void addIncomingReplyMessage(String msgId, String jid, String nickName, String replyText, String revTime,
                                        boolean isSelf, String quotedSender, String quotedContent,
                                        String targetMsgId, boolean isMore) {
        addIncomingReplyMessage(msgId, jid, nickName, replyText, revTime, isSelf, quotedSender, quotedContent, targetMsgId, isMore, false);
    }

    public void addIncomingReplyMessage(String msgId, String jid, String nickName, String replyText, String revTime,
                                        boolean isSelf, String quotedSender, String quotedContent,
                                        String targetMsgId, boolean isMore, boolean suppressScroll) {
        MessageBubble bubble = new MessageBubble(msgId, jid, nickName, replyText, revTime,
                isSelf, resolveQuotedSenderDisplay(quotedSender), quotedContent, targetMsgId);
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    public void addIncomingVcardMessage(String msgId, String jid, String nickName, String revTime,
                                        VcardMsgContent vcard, boolean isSelf, boolean isMore) {
        addIncomingVcardMessage(msgId, jid, nickName, revTime, vcard, isSelf, isMore, false);
    }

    public void addIncomingVcardMessage(String msgId, String jid, String nickName, String revTime,
                                        VcardMsgContent vcard, boolean isSelf, boolean isMore,
                                        boolean suppressScroll) {
        // The vcard's head URL is used as the bubble content, with an empty string when no vcard
        // is given.
        MessageBubble bubble = new MessageBubble(msgId, jid, nickName,
                vcard != null ? vcard.getHeadUrl() : "", revTime, vcard, isSelf);
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    public void addIncomingUnknownMessage(String msgId, String jid, String nickName, String revTime,
                                          boolean isSelf, boolean isMore) {
        addIncomingUnknownMessage(msgId, jid, nickName, revTime, isSelf, isMore, false);
    }

    public void addIncomingUnknownMessage(String msgId, String jid, String nickName, String revTime,
                                          boolean isSelf, boolean isMore, boolean suppressScroll) {
        MessageBubble bubble = new MessageBubble(msgId, jid, nickName, "Unknown Message", revTime, isSelf, "unknown");
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    public void addIncomingShareLocationMessage(String msgId, String jid, String nickName, String revTime,
                                                boolean isSelf, boolean isMore, boolean suppressScroll) {
        // Falls back to built-in text when the i18n lookup is null or blank after trimming.
        String shareLocationText = StringUtils.defaultString(
                BelieveManager.getI18nUtil().get("message.chatroom.shareLocation.started")).trim();
        if (StringUtils.isBlank(shareLocationText)) {
            shareLocationText = "我發起了共享位置";
        }
        addIncomingShareLocationMessage(msgId, jid, nickName, shareLocationText, revTime, isSelf, isMore, suppressScroll);
    }

    public void addIncomingShareLocationMessage(String msgId, String jid, String nickName, String displayText,
                                                String revTime, boolean isSelf, boolean isMore,
                                                boolean suppressScroll) {
        MessageBubble bubble = new MessageBubble(msgId, jid, nickName, displayText, revTime, isSelf, "sharelocation");
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    private void showShareLocationMobileOnlyHint() {
        String title = StringUtils.defaultIfBlank(
                BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"), "提示");
        String message = StringUtils.defaultString(
                BelieveManager.getI18nUtil().get("message.chatroom.shareLocation.mobileOnly")).trim();
        // Same blank fallback as the share-location text. The title also defaults to a built-in
        // string when blank.
        if (StringUtils.isBlank(message)) {
            message = "該訊息請到移動設備查看";
        }
        PromptBox.showNotification(title, message, true, 320, 90);

    }

    public void addIncomingMapMessage(String msgId, String jid, String nickName, String rawBody, String revTime,
                                      boolean isSelf, boolean isMore, boolean suppressScroll) {
        MapMessageSupport.logIncomingMap(roomId, msgId, jid, isSelf, isMore, rawBody, logger);
        MessageBubble bubble = MapMessageSupport.createMapBubble(msgId, jid, nickName, rawBody,
                revTime, isSelf, logger, roomId);
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    public void addIncomingAudioMessage(String msgId, String jid, String nickName, String localPath,
                                        String revTime, String duration, boolean isSelf, boolean isMore) {
        addIncomingAudioMessage(msgId, jid, nickName, localPath, revTime, duration, isSelf, null, isMore, false);
    }

    public void addIncomingAudioMessage(String msgId, String jid, String nickName, String localPath,
                                        String revTime, String duration, boolean isSelf,
                                        String replyTargetMsgId, boolean isMore, boolean suppressScroll) {
        MessageBubble bubble = new MessageBubble(msgId, jid, nickName, localPath, revTime, duration, isSelf, true);
        bubble.setReplyTargetMsgId(StringUtils.defaultIfBlank(StringUtils.trimToNull(replyTargetMsgId), msgId));
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    public void addIncomingAudioMessage(String msgId, String jid, String nickName, String localPath,
                                        String revTime, String duration, boolean isSelf,
                                        boolean isMore, boolean suppressScroll) {
        addIncomingAudioMessage(msgId, jid, nickName, localPath, revTime, duration, isSelf, null, isMore, suppressScroll);
    }

    public void addIncomingNoticeMessage(String msgId, String jid, String nickName, String title,
                                         String revTime, boolean isSelf, String payload, String noticeType,
                                         int viewHeight, boolean isMore, boolean suppressScroll) {
        // Notice bubbles reuse the file fields. The payload is stored as fileUrl and the notice
        // type as fileSize.
        MessageBubble bubble = new MessageBubble(msgId, jid, nickName, title, revTime, isSelf, "notice");
        bubble.setFileUrl(payload);
        bubble.setFileSize(noticeType);
        bubble.setWViewHeight(viewHeight);
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    public void addMessageNotify(String jid, String strMsg, String revTime, boolean isMore) {
        addMessageNotify(jid, strMsg, revTime, isMore, false);
    }

    /**
     * Notify text is localized before display. For live notifications only, and never while
     * history is restoring, the text is also persisted as the channel's latest entry and the
     * channel list is refreshed. History pages (isMore) never touch the channel.
     */
    public void addMessageNotify(String jid, String strMsg, String revTime, boolean isMore, boolean suppressScroll) {
        String localizedNotify = NotifyMessageLocalizer.localizeStoredNotifyContent(
                "notify", strMsg, jid);
        if (isMore) {
            // Notify bubbles are never marked as self and carry an empty nickname.
            prependHistoryMessage(new MessageBubble(jid, "", localizedNotify, revTime, false, "notify"));
        } else {
            appendMessage(new MessageBubble(jid, "", localizedNotify, revTime, false, "notify"), suppressScroll);
            if (!restoringDbHistory) {
                ChatChannel chatChannel = ChatPersist.persistDBChatChannelByGroupChat(roomId, localizedNotify, null, false);
                ChatBelieve.updateChannelUI(chatChannel, false, isCurChat);
            }
        }
    }
    /**
     * Must be true for the whole database restore. While it is true, notifications skip channel
     * persistence and forwarded bubbles wait instead of appending.
     */
    public void setRestoringDbHistory(boolean restoringDbHistory) {
        this.restoringDbHistory = restoringDbHistory;
    }

    public void addIncomingMessage(String jid, String nickName, String strMsg, String revTime,
                                   MsgDocContent msgDocContent, boolean isSelf, boolean isMore) {
        addIncomingMessage(null, jid, nickName, strMsg, revTime, msgDocContent, isSelf, isMore);
    }

    public void addIncomingMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
                                   MsgDocContent msgDocContent, boolean isSelf, boolean isMore) {
        // msgId may be null when the overload without msgId is used.
        MessageBubble bubble = new MessageBubble(jid, nickName, strMsg, revTime, msgDocContent, isSelf);
        bubble.setMsgId(msgId);
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble);
        }
    }

    public void addIncomingMessage(String jid, String nickName, String strMsg, String revTime,
                                   String fileTitle, String fileSize, boolean isSelf, boolean isMore) {
        addIncomingMessage(jid, nickName, strMsg, revTime, fileTitle, fileSize, isSelf, isMore, false);
    }

    public void addIncomingMessage(String jid, String nickName, String strMsg, String revTime,
                                   String fileTitle, String fileSize, boolean isSelf, boolean isMore,
                                   boolean suppressScroll) {
        if (isMore) {
            prependHistoryMessage(new MessageBubble(jid, nickName, strMsg, revTime, fileTitle, fileSize, isSelf));
        } else {
            appendMessage(new MessageBubble(jid, nickName, strMsg, revTime, fileTitle, fileSize, isSelf), suppressScroll);
        }
    }

    public void addIncomingMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
                                   String fileTitle, String fileSize, boolean isSelf, boolean isMore,
                                   boolean suppressScroll) {
        MessageBubble bubble = new MessageBubble(jid, nickName, strMsg, revTime, fileTitle, fileSize, isSelf);
        bubble.setMsgId(msgId);
        if (isMore) {
            prependHistoryMessage(bubble);
        } else {
            appendMessage(bubble, suppressScroll);
        }
    }

    public void addIncomingMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
                                   boolean isSelf, int wViewHeight, boolean isMore) {
        addIncomingMessage(msgId, jid, nickName, strMsg, revTime, isSelf, wViewHeight, isMore, false);
    }

    public void addIncomingMessage(String msgId, String jid, String nickName, String strMsg, String revTime,
                                   boolean isSelf, int wViewHeight, boolean isMore, boolean suppressScroll) {
        if (isMore) {
            prependHistoryMessage(new MessageBubble(msgId, jid, nickName, strMsg, revTime, isSelf, wViewHeight));
        } else {
            appendMessage(new MessageBubble(msgId, jid, nickName, strMsg, revTime, isSelf, wViewHeight), suppressScroll);
        }
    }

    @Override
    public void refreshMessageAvatars() {
        // Only re-renders cells, so avatars reload. The list content itself does not change.
        Platform.runLater(() -> messageList.refresh());
    }

    public void refreshReadStateIndicators() {
        Platform.runLater(() -> {
            // The FXML field may still be unset if this runs before the view is loaded.
            if (messageList == null) {
                return;
            }
            messageList.refresh();
        });
    }

    @Override
    public void removeMessageByMsgId(String msgId) {
        Platform.runLater(() -> {
            // A null msgId matches nothing, so the list only refreshes and scrolls to the end.
            messages.removeIf(bubble -> msgId != null && msgId.equals(bubble.getMsgId()));
            messageList.refresh();
            if (!messages.isEmpty()) {
                messageList.scrollTo(messages.size() - 1);
            }
        });
    }

    @Override
    public void recallMessageByMsgId(String msgId, String recallText, Timestamp displayTimestamp) {
        Platform.runLater(() -> {
            // Visibility is captured before the change, so the list follows to the bottom only if
            // the user was already there.
            boolean wasLastVisible = isLastMessageVisible();
            boolean recalledExistingBubble = false;
            for (MessageBubble bubble : messages) {
                if (msgId == null || !msgId.equals(bubble.getMsgId())) {
                    continue;
                }
                bubble.setContent(recallText);
                bubble.setMessageType("notify");
                bubble.setSelf(false);
                recalledExistingBubble = true;
                messageList.refresh();
                if (wasLastVisible) {
                    // The scroll is deferred one more pulse so it runs after the refresh has laid
                    // out the changed cell.
                    Platform.runLater(() -> messageList.scrollTo(messageList.getItems().size() - 1));
                }
                break;
            }
            if (!recalledExistingBubble) {
                String timestampText = displayTimestamp == null
                        ? TimestampConverter.formatToLocal(new Date())
                        : TimestampConverter.convert(displayTimestamp);
                MessageBubble notice = new MessageBubble(msgId, "", "", recallText, timestampText, false, "notify");
                appendMessage(notice, false);
            }
        });
    }

    @Override
    public void addCallMessage(String msgId, String jid, String nickName, String timestamp, boolean isSelf,
                               String callStatus, String callDuration, boolean isMore, boolean suppressScroll) {
        Runnable appendTask = () -> {
            String bubbleJid = isSelf
                    ? BelieveManager.getSessionManager().getStrUserBareJid()
                    : jid;
            MessageBubble bubble = new MessageBubble(msgId, bubbleJid, nickName, roomId, timestamp, isSelf,
                    "voicecall");
            bubble.setFileTitle(callStatus != null ? callStatus : "missed");
            bubble.setFileSize(callDuration != null ? callDuration : "");
            if (isMore) {
                prependHistoryMessage(bubble);
            } else {
                appendMessage(bubble, suppressScroll);
            }
        };
        // Runs inline when already on the FX thread, so history loads keep their ordering.
        // Otherwise the work is posted to the FX thread.
        if (Platform.isFxApplicationThread()) {
            appendTask.run();
        } else {
            Platform.runLater(appendTask);
        }
    }

    private void deleteMessageLocally(MessageBubble item) {
        // Null or blank ids are skipped, because the local delete is keyed by msgId and roomId.
        if (item == null || item.getMsgId() == null || item.getMsgId().isBlank()) {
            return;
        }
        // 这个方法会删除本地消息
        ChatBelieve.deleteLocalMessage(item.getMsgId(), roomId);
    }

    private Stage currentProgressStage = null;
    private Label currentStatusLabel = null;
    /**
     * Marked volatile so the re-entry guard's writes are seen across threads.
     */
    private volatile boolean isProcessingMultiSelect = false;

    /**
     * Builds a transparent, application-modal spinner window owned by the chat window and stores
     * it in currentProgressStage. This assumes the root node is already attached to a scene with a
     * window.
     */
    private void showProgressDialogImmediately(String title, int totalCount) {
        Stage progressStage = new Stage();
        progressStage.initOwner(getRootNode().getScene().getWindow());
        progressStage.initModality(Modality.APPLICATION_MODAL);
        progressStage.initStyle(StageStyle.TRANSPARENT);
        progressStage.setTitle(title);
        progressStage.setWidth(280);
        progressStage.setHeight(220);
        progressStage.setResizable(false);
        // Any style mode other than "dark", including null, is treated as light mode.
        boolean isLightMode = !"dark".equals(BelieveManager.getSessionManager().getStyleMode());

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

        // A progress value of -1 makes the indicator indeterminate, because no per-item progress
        // is reported.
        ProgressIndicator indicator = new ProgressIndicator(-1);
        indicator.setPrefSize(64, 64);
        indicator.setStyle("-fx-progress-color: #0078D7;");

        VBox content = new VBox(16);
        content.setPadding(new Insets(24, 16, 24, 16));
        content.setAlignment(Pos.CENTER);
        content.getChildren().addAll(titleLabel, indicator);

        StackPane mainContainer = new StackPane(content);
        mainContainer.setPadding(new Insets(0));

        if (isLightMode) {
            mainContainer.setStyle(
                    "-fx-background-color: white;" +
                            "-fx-background-radius: 12;" +
                            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 12, 0, 0, 4);"
            );
            titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: black;");
        } else {
            mainContainer.setStyle(
                    "-fx-background-color: #2b2d30; -fx-background-radius: 12;"
            );
            titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: white;");
        }

        // The clip is bound to the container size and its arcs are twice the 12px background
        // radius, so the corners stay rounded when the window is resized.
        Rectangle clip = new Rectangle();
        clip.setArcWidth(24);
        clip.setArcHeight(24);
        mainContainer.setClip(clip);
        clip.widthProperty().bind(mainContainer.widthProperty());
        clip.heightProperty().bind(mainContainer.heightProperty());

        Scene scene = new Scene(mainContainer);
        // The scene fill is transparent so the rounded corners do not show a white square behind
        // them.
        scene.setFill(Color.TRANSPARENT);
        progressStage.setScene(scene);

        // The stage is stored before it is shown, so hideProgressDialog can find it.
        currentProgressStage = progressStage;
        progressStage.show();
    }


}
