package com.zentaria.f914.messages;
import com.zentaria.f914.chat.ChatRevChannel;
import com.zentaria.f914.dao.ChannelnfoDAO;
import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.MUCItemMember;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.util.AttachmentDownloadReportContext;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.EmojiRenderUtils;
import com.zentaria.f914.util.FileAddWatermark;
import com.zentaria.f914.util.ImageFromUrl;
import com.zentaria.f914.util.LoadingDialog;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.OverlayStage;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.VideoPlayerStage;
import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * Controller for ChatRoom window.
 **/
public class ChatRoomController implements ChatRoomHandler {

    public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);
    /**
     * Group 1 is the opening quote, group 2 a quoted href, group 3 an unquoted href and group 4
     * the link text. (?is) makes the match case-insensitive and lets "." cross newlines, so a link
     * text that spans several lines still matches.
     */
    private static final Pattern HTML_ANCHOR_PATTERN =
            Pattern.compile("(?is)<a\\b[^>]*href\\s*=\\s*(?:(['\"])(.*?)\\1|([^\\s>]+))[^>]*>(.*?)</a>");

    @FXML
    private Label chatTitle;
    @FXML
    private BorderPane rootPane;
    @FXML
    private ListView<MessageBubble> messageList;
    
    private boolean darkMode = false;

    private String title;
    private boolean isGroup;
    private String roomId;
    private StackPane rightPane;
    
    private boolean parseHtmlLinks(TextFlow flow, String html, String keyword) {
        String textStyle = "-fx-font-size: 14px;";
        Matcher matcher = HTML_ANCHOR_PATTERN.matcher(StringUtils.defaultString(html));
        int lastIndex = 0;
        boolean found = false;
        while (matcher.find()) {
            found = true;
            // This slices the original html by the matcher's positions. A null html yields no
            // match and returns before any substring, so the positions always refer to the same
            // non-null string.
            String before = html.substring(lastIndex, matcher.start());
            appendHtmlPlainText(flow, before, keyword, textStyle);

            // The quoted value is used only when it is not blank. For href="" this falls to group
            // 3, which is null there, so href becomes "".
            String hrefValue = StringUtils.isNotBlank(matcher.group(2)) ? matcher.group(2) : matcher.group(3);
            String href = StringEscapeUtils.unescapeHtml4(StringUtils.defaultString(hrefValue).trim());
            String linkText = cleanupHtmlSegment(matcher.group(4));
            if (StringUtils.isBlank(linkText)) {
                linkText = href;
            }
            flow.getChildren().add(createClickableLinkText(linkText, href));
            lastIndex = matcher.end();
        }

        // With no anchor the flow is left untouched and false is returned, so the caller can
        // render the content another way.
        if (!found) {
            return false;
        }

        // The text after the last anchor is appended only when at least one link was found.
        String tail = html.substring(lastIndex);
        appendHtmlPlainText(flow, tail, keyword, textStyle);
        return true;
    }

    private boolean containsHtmlAnchor(String content) {
        String normalized = StringUtils.defaultString(content);
        // Both the literal and the once-escaped form of an anchor count as a hit.
        return normalized.contains("<a ") || normalized.contains("&lt;a ");
    }

    private String normalizeAnchorMarkup(String content) {
        String normalized = StringUtils.defaultString(content);
        // This unescapes at most twice so doubly escaped markup still becomes real tags:
        // "&amp;lt;a " becomes "&lt;a " and then "<a ". It stops early once a pass changes
        // nothing.
        for (int i = 0; i < 2; i++) {
            String unescaped = StringEscapeUtils.unescapeHtml4(normalized);
            if (StringUtils.equals(unescaped, normalized)) {
                break;
            }
            normalized = unescaped;
        }
        return normalized;
    }

    private void appendHtmlPlainText(TextFlow flow, String htmlSegment, String keyword, String textStyle) {
        String plainText = addSoftBreaks(cleanupHtmlSegment(htmlSegment));
        if (plainText.isEmpty()) {
            return;
        }
        if (keyword != null && !keyword.trim().isEmpty()) {
            appendHighlightedText(flow, plainText, keyword, "text");
        } else {
            flow.getChildren().addAll(EmojiRenderUtils.toEmojiNodes(plainText, 14, textStyle));
        }
    }

    private String cleanupHtmlSegment(String value) {
        String normalized = StringUtils.defaultString(value);
        // Unescaping comes first, so escaped tags turn into real tags and are stripped below with
        // the rest.
        normalized = StringEscapeUtils.unescapeHtml4(normalized);
        // <br> and </p> become newlines before the generic tag strip would remove them. For
        // example "a<br/>b</p>" becomes "a\nb\n".
        normalized = normalized.replaceAll("(?i)<br\\s*/?>", "\n");
        normalized = normalized.replaceAll("(?is)</p\\s*>", "\n");
        normalized = normalized.replaceAll("(?is)<p\\b[^>]*>", "");
        // Every remaining tag, including <p ...>, is dropped and only its text is kept.
        normalized = normalized.replaceAll("(?is)<[^>]+>", "");
        return normalized;
    }

    private Text createClickableLinkText(String displayText, String url) {
        // Soft breaks go into the shown text only. The click handler opens the url as given,
        // without zero-width spaces.
        String wrappedText = addSoftBreaks(displayText);
        Text linkNode = new Text(wrappedText);
        linkNode.getStyleClass().add("link-text");
        linkNode.setOnMouseClicked(e -> {
            BrowserUtils.openLink(url);
            e.consume();
        });
        return linkNode;
    }

    /**
     * This inserts a zero-width space after each delimiter character and after every 24
     * non-whitespace characters in a row, so a TextFlow can wrap long URLs. With 30 'x'
     * characters, a break goes after the 24th and the last 6 follow it.
     */
    private String addSoftBreaks(String value) {
        String text = StringUtils.defaultString(value);
        if (text.isEmpty()) {
            return text;
        }
        StringBuilder builder = new StringBuilder(text.length() + 32);
        int runLength = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            builder.append(ch);
            // Whitespace resets the run without adding a break. '\n' and '\r' are whitespace
            // already.
            if (Character.isWhitespace(ch) || ch == '\n' || ch == '\r') {
                runLength = 0;
                continue;
            }
            runLength++;
            if (isSoftBreakDelimiter(ch) || runLength >= 24) {
                builder.append('\u200B');
                // The count restarts after every break, so the next forced break needs another 24
                // characters.
                runLength = 0;
            }
        }
        return builder.toString();
    }

    private boolean isSoftBreakDelimiter(char ch) {
        return "/?&#=\\-_.:%".indexOf(ch) >= 0;
    }

    private ImageView createImageView(Image image) {
        ImageView iv = new ImageView(image);
        iv.setPreserveRatio(true);
        iv.setFitWidth(400);
        iv.setFitHeight(300);
        iv.setSmooth(true);
        iv.setPickOnBounds(false);
        return iv;
    }

    private void refreshImageBubbleIfNeeded(MessageBubble item) {
        // The resolving flag keeps repeated cell refreshes from starting more than one load for
        // the same bubble.
        if (item == null || item.isImageResolved() || item.isImageResolving()) {
            return;
        }

        String source = item.getContent();
        if (source == null || source.isBlank()) {
            return;
        }

        // The flag is set before the thread starts, and both the success and failure handlers
        // clear it.
        item.setImageResolving(true);
        Task<Image> loadTask = new Task<>() {
            @Override
            protected Image call() {
                return loadBubbleImage(source);
            }
        };

        loadTask.setOnSucceeded(event -> {
            // Bottom state is read before refresh(), because the new image changes the cell
            // height.
            boolean wasAtBottom = shouldPreserveBottomAfterLayoutChange();
            item.setImageResolving(false);
            Image resolvedImage = loadTask.getValue();
            if (resolvedImage != null && !resolvedImage.isError()) {
                item.setImageContent(resolvedImage);
                item.setImageResolved(true);
                messageList.refresh();
                preserveBottomAfterLayoutChange(wasAtBottom);
            } else if (item.hasDirectImage()) {
                item.setImageResolved(true);
            }
        });

        loadTask.setOnFailed(event -> {
            item.setImageResolving(false);
            logger.debug("Deferred image refresh failed msgId={} source={}",
                    item.getMsgId(), source, loadTask.getException());
        });

        Thread thread = new Thread(loadTask, "chat-image-refresh-" + StringUtils.defaultIfBlank(item.getMsgId(), "unknown"));
        thread.setDaemon(true);
        thread.start();
    }

    private boolean isGifBubbleSource(String source) {
        // The .gif may be followed by a query. "a.gif?x=1" matches and "a.gifs" does not.
        return StringUtils.defaultString(source).trim().matches("(?i)^.+\\.gif(\\?.*)?$");
    }

    private Image loadBubbleImage(String source) {
        String normalizedSource = StringUtils.defaultString(source).trim();
        if (normalizedSource.isEmpty()) {
            return null;
        }
        // Only http and https sources go through ImageFromUrl. Anything else is treated as a local
        // file path.
        boolean isRemote = normalizedSource.startsWith("http://") || normalizedSource.startsWith("https://");
        if (isRemote) {
            return ImageFromUrl.getImageFromUrl(normalizedSource);
        }
        // Background loading is off because this already runs on a worker thread, so the image is
        // complete when returned.
        return new Image(new File(normalizedSource).toURI().toString(), false);
    }

    private void refreshVideoBubbleIfNeeded(MessageBubble item) {
        // Bubbles with a direct image, or whose thumbnail is resolved or in progress, are never
        // probed.
        if (item == null || item.hasDirectImage() || item.isImageResolved() || item.isImageResolving()) {
            return;
        }
        if (VideoPlayerStage.shouldAvoidEmbeddedMediaProbing()) {
            item.setImageResolving(false);
            logger.info("Skip embedded video thumbnail probing on Intel Mac msgId={}", item.getMsgId());
            return;
        }

        String source = item.getContent();
        if (source == null || source.isBlank()) {
            return;
        }

        item.setImageResolving(true);
        // Player setup, its callbacks and the snapshot all run on the JavaFX thread, which
        // Node.snapshot requires.
        Platform.runLater(() -> {
            try {
                String mediaSource = VideoPlayerStage.normalizeMediaSource(source);
                Media media = new Media(mediaSource);
                MediaPlayer mediaPlayer = new MediaPlayer(media);
                MediaView mediaView = new MediaView(mediaPlayer);
                mediaView.setFitWidth(400);
                mediaView.setFitHeight(300);
                mediaView.setPreserveRatio(true);

                // Each call is guarded on its own, so dispose still runs when stop throws.
                Runnable cleanup = () -> {
                    try {
                        mediaPlayer.stop();
                    } catch (Exception ignored) {
                    }
                    try {
                        mediaPlayer.dispose();
                    } catch (Exception ignored) {
                    }
                };

                mediaPlayer.setOnError(() -> {
                    item.setImageResolving(false);
                    logger.debug("Video thumbnail load failed msgId={} source={} error={}",
                            item.getMsgId(), mediaSource, mediaPlayer.getError());
                    cleanup.run();
                });

                // The player is muted, paused and moved to the start so the captured frame is the
                // first one and no sound plays.
                mediaPlayer.setOnReady(() -> {
                    mediaPlayer.setMute(true);
                    mediaPlayer.pause();
                    mediaPlayer.seek(Duration.ZERO);

                    // This waits 260 ms after the seek before capturing the view.
                    PauseTransition captureDelay = new PauseTransition(Duration.millis(260));
                    captureDelay.setOnFinished(event -> {
                        try {
                            WritableImage snapshot = mediaView.snapshot(null, null);
                            // A snapshot of 1 pixel or less is ignored. The bubble then stays
                            // unresolved and can be probed again later.
                            if (snapshot != null && snapshot.getWidth() > 1 && snapshot.getHeight() > 1) {
                                item.setImageContent(snapshot);
                                item.setImageResolved(true);
                                messageList.refresh();
                            }
                        } catch (Exception ex) {
                            logger.debug("Video thumbnail snapshot failed msgId={} source={}",
                                    item.getMsgId(), mediaSource, ex);
                        } finally {
                            // The player is released whether or not capture succeeded.
                            item.setImageResolving(false);
                            cleanup.run();
                        }
                    });
                    Platform.runLater(captureDelay::play);
                });
            } catch (Exception ex) {
                item.setImageResolving(false);
                logger.debug("Video thumbnail init failed msgId={} source={}", item.getMsgId(), source, ex);
            }
        });
    }

    private void showImageInNewWindow(Image image) {
        showImageInNewWindow(image, null);
    }

    private void showImageInNewWindow(Image image, String fileUrl) {
        if (image == null) return;
        FileAddWatermark.clickImage(image, darkMode, fileUrl, null,
                buildAttachmentDownloadReportContext(), resolveImagePreviewWatermarkText());
    }

    private AttachmentDownloadReportContext buildAttachmentDownloadReportContext() {
        // No report context is built without a room id, and null is passed on.
        if (StringUtils.isBlank(roomId)) {
            return null;
        }
        return AttachmentDownloadReportContext.forChatRoom(roomId);
    }

    private void openImagePreview(MessageBubble item, Image fallbackImage) {
        if (item == null) {
            if (fallbackImage != null) {
                FileAddWatermark.clickImage(fallbackImage, darkMode, (String) null, null,
                        buildAttachmentDownloadReportContext(), resolveImagePreviewWatermarkText());
            }
            return;
        }

        // An image passed in by the caller is preferred over the one stored on the bubble.
        Image current = fallbackImage != null ? fallbackImage : item.getImageContent();
        // A resolved, error-free image opens at once without reloading.
        if (item.isImageResolved() && current != null && !current.isError()) {
            FileAddWatermark.clickImage(current, darkMode, item.getContent(), null,
                    buildAttachmentDownloadReportContext(), resolveImagePreviewWatermarkText());
            return;
        }

        String source = StringUtils.defaultString(item.getContent()).trim();
        if (source.isEmpty()) {
            if (current != null) {
                FileAddWatermark.clickImage(current, darkMode, (String) null, null,
                        buildAttachmentDownloadReportContext(), resolveImagePreviewWatermarkText());
            }
            return;
        }

        // Otherwise the full image is loaded off the JavaFX thread. Success stores it on the
        // bubble so later opens take the fast path above.
        Task<Image> fullImageTask = new Task<>() {
            @Override
            protected Image call() {
                return loadBubbleImage(source);
            }
        };
        fullImageTask.setOnSucceeded(event -> {
            Image resolved = fullImageTask.getValue();
            if (resolved != null && !resolved.isError()) {
                item.setImageContent(resolved);
                item.setImageResolved(true);
                FileAddWatermark.clickImage(resolved, darkMode, source, null,
                        buildAttachmentDownloadReportContext(), resolveImagePreviewWatermarkText());
                return;
            }

            // A failed or errored load still opens the previously shown image if there is one.
            Image fallback = current != null ? current : item.getImageContent();
            if (fallback != null) {
                FileAddWatermark.clickImage(fallback, darkMode, source, null,
                        buildAttachmentDownloadReportContext(), resolveImagePreviewWatermarkText());
            }
        });
        fullImageTask.setOnFailed(event -> {
            logger.debug("openImagePreview failed msgId={} source={}", item.getMsgId(), source, fullImageTask.getException());
            Image fallback = current != null ? current : item.getImageContent();
            if (fallback != null) {
                FileAddWatermark.clickImage(fallback, darkMode, source, null,
                        buildAttachmentDownloadReportContext(), resolveImagePreviewWatermarkText());
            }
        });

        Thread t = new Thread(fullImageTask, "chat-image-open-" + StringUtils.defaultIfBlank(item.getMsgId(), "unknown"));
        t.setDaemon(true);
        t.start();
    }

    private String resolveImagePreviewWatermarkText() {
        String watermarkText = FileAddWatermark.resolveDefaultWatermarkText();
        // A blank watermark text is passed on as null.
        return StringUtils.defaultIfBlank(watermarkText, null);
    }

    /**
     * Pixels are copied into a new WritableImage. Width and height are truncated to int. Null is
     * returned for a zero size, and the source image is returned when it has no pixel reader or
     * the copy throws.
     */
    private Image normalizeClipboardImage(Image src) {
        if (src == null) return null;
        try {
            int w = (int) src.getWidth();
            int h = (int) src.getHeight();
            if (w <= 0 || h <= 0) return null;
            PixelReader pr = src.getPixelReader();
            if (pr == null) return src;
            WritableImage wi = new WritableImage(w, h);
            PixelWriter pw = wi.getPixelWriter();
            pw.setPixels(0, 0, w, h, pr, 0, 0);
            return wi;
        } catch (Exception e) {
            LogSanitizer.logException(e);
            return src;
        }
    }

    @FXML
    private void handleMenuClick(ActionEvent event) {
        try {
            Stage stage = (Stage) chatTitle.getScene().getWindow();
            // Channel rooms are handled before the group-setting check and open their own
            // settings.
            if (isChannelRoom()) {
                openChannelSetting();
                return;
            }
            if (!ensureCanOpenGroupSetting(stage)) {
                return;
            }
            if (!isGroup) {                   
                openSingleChatSetting();
                return;
            } else {
                // A room id starting with "public_" is a channel, and a group chat cannot be
                // created from it.
                if (roomId.startsWith("public_")) {
                    PromptBox.showNotification(stage,
                            BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                            "您好，【頻道】不能創建群聊。", true, 330, 80);
                    return;
                }

                LoadingDialog lightDialog;

                if ("light".equals(BelieveManager.getSessionManager().getStyleMode())) {
                    lightDialog = new LoadingDialog(BelieveManager.getSessionManager().getStageGlobal(),
                            LoadingDialog.Theme.LIGHT,
                            BelieveManager.getI18nUtil().get("progress.Loading"));
                } else {
                    lightDialog = new LoadingDialog(BelieveManager.getSessionManager().getStageGlobal(),
                            LoadingDialog.Theme.DARK,
                            BelieveManager.getI18nUtil().get("progress.Loading"));
                }
                
                lightDialog.show();
                String currentRoomId = getRoomId();
                Task<List<MUCItemMember>> task = new Task<>() {
                    @Override
                    protected List<MUCItemMember> call() throws Exception {
                        // Members are preloaded only for ids containing "@conference". Otherwise
                        // null is handed to loadData.
                        if (currentRoomId != null && currentRoomId.contains("@conference")) {
                            return MUCItemMemberDAO.findByRoomJid(currentRoomId);
                        }
                        return null;
                    }
                };
                task.setOnSucceeded(e -> {
                    // The dialog is closed before the settings view is built. It is closed again
                    // in the catch only if building the view fails.
                    lightDialog.close();
                    try {
                        List<MUCItemMember> preloadedMembers = task.getValue();
                        // 的確是群聊，載入ChatRoomGroupSetting.fxml
                        FXMLLoader loader = new FXMLLoader(getClass().getResource("/messages/ChatRoomGroupSetting.fxml"));
                        Parent chatRoomSetRoot = loader.load();
                        ChatRoomGroupSettingController controller = loader.getController();
                        controller.setRightPane(rightPane);
                        controller.loadData(currentRoomId, preloadedMembers);
                        
                        Node centerContent = chatRoomSetRoot;

                        StackPane root = new StackPane();
                        root.setStyle("-fx-background-color: rgba(0,0,0,0.0);");
                        if (centerContent != null) {
                            StackPane.setAlignment(centerContent, Pos.CENTER_RIGHT);
                            root.getChildren().add(centerContent);

                            OverlayStage overlay = new OverlayStage((Stage) rootPane.getScene().getWindow(),
                                    centerContent,
                                    400,
                                    rootPane.getScene().getWindow().getHeight());
                            overlay.setBackAction(() -> controller.navigateBack());
                            overlay.show();
                        }                       
                    } catch (Exception ex) {
                        lightDialog.close();
                        logger.error("[BelieveTrace][ChatRoom][handleMenuClick] failed", ex);
                    }
                });
                // A failed member lookup only closes the dialog, and the settings view is not
                // opened.
                task.setOnFailed(e -> lightDialog.close());
                Thread thread = new Thread(task);
                thread.setDaemon(true);
                thread.start();
            }           
        } catch (Exception e) {
            logger.error("[BelieveTrace][ChatRoom][handleMenuClick] fxml load failed", e);
        }
    }

    private void openChannelSetting() {
        try {
            Channelnfor channelInfo = resolveCurrentChannelInfo();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/messages/ChatRoomChannelSetting.fxml"));
            Parent channelSettingRoot = loader.load();
            ChatRoomChannelSettingController controller = loader.getController();
            controller.loadData(buildChannelSettingInfo(channelInfo), title);

            OverlayStage overlay = new OverlayStage((Stage) rootPane.getScene().getWindow(),
                    channelSettingRoot,
                    400,
                    rootPane.getScene().getWindow().getHeight());
            overlay.setBackAction(controller::navigateBack);
            overlay.show();
        } catch (Exception ex) {
            logger.error("[BelieveTrace][ChatRoom][openChannelSetting] failed roomId={}", roomId, ex);
        }
    }

    /**
     * The result is always a new object, even when baseInfo is null. A blank civetNo, name or home
     * URL is filled from the current room.
     */
    private Channelnfor buildChannelSettingInfo(Channelnfor baseInfo) {
        Channelnfor result = new Channelnfor();
        if (baseInfo != null) {
            result.setSortId(baseInfo.getSortId());
            result.setCivetNo(baseInfo.getCivetNo());
            result.setCivetType(baseInfo.getCivetType());
            result.setLastModifyTime(baseInfo.getLastModifyTime());
            result.setSubscribed(baseInfo.isSubscribed());
            result.setAcceptMsg(baseInfo.isAcceptMsg());
            result.setName(baseInfo.getName());
            result.setDesc(baseInfo.getDesc());
            result.setImg(baseInfo.getImg());
            result.setOrgan(baseInfo.getOrgan());
            result.setAutoCreateShortcut(baseInfo.isAutoCreateShortcut());
            result.setDialogHomeUrl(baseInfo.getDialogHomeUrl());
            result.setDatetime(baseInfo.getDatetime());
        }
        if (StringUtils.isBlank(result.getCivetNo())) {
            result.setCivetNo(extractCurrentChannelKey());
        }
        if (StringUtils.isBlank(result.getName())) {
            // The title is used first, then the label text, then "".
            result.setName(StringUtils.defaultIfBlank(title, chatTitle == null ? "" : chatTitle.getText()));
        }
        if (StringUtils.isBlank(result.getDialogHomeUrl())) {
            result.setDialogHomeUrl(resolveChannelDialogHomeUrl());
        }
        return result;
    }
    private Channelnfor resolveCurrentChannelInfo() {
        if (!isChannelRoom()) {
            return null;
        }
        try {
            String channelKey = extractCurrentChannelKey();
            if (StringUtils.isNotBlank(channelKey)) {
                // Local lookup uses the lower-cased key. If nothing is found there, the pending
                // channel info for the room is used.
                Channelnfor localChannel = ChannelnfoDAO.findByCivetno(channelKey.toLowerCase());
                if (localChannel != null) {
                    return localChannel;
                }
            }
            return ChatRevChannel.peekPendingChannelInfo(roomId);
        } catch (Exception ex) {
            logger.debug("resolveCurrentChannelInfo failed roomId={}", roomId, ex);
            return null;
        }
    }

    /**
     * This returns "" for rooms that are not channels. The domain is cut and a leading "public_"
     * is removed in any case: "public_News@host" becomes "News".
     */
    private String extractCurrentChannelKey() {
        if (!isChannelRoom()) {
            return "";
        }
        String channelKey = StringUtils.defaultString(roomId).trim();
        int atIndex = channelKey.indexOf("@");
        if (atIndex >= 0) {
            channelKey = channelKey.substring(0, atIndex);
        }
        return channelKey.replaceFirst("(?i)^public_", "");
    }

}
