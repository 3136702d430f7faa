package com.zentaria.f914.messages;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.util.AttachmentDownloadHelper;
import com.zentaria.f914.util.FileAddWatermark;
import com.zentaria.f914.util.VideoPlayerStage;
import java.io.File;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomController implements ChatRoomHandler {

    public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);

    @FXML private BorderPane rootPane;
    @FXML private Button sendButton;
    @FXML private HBox uploadProgressContainer;
    @FXML private ProgressIndicator uploadProgressIndicator;
    @FXML private Label uploadProgressLabel;
    @FXML private VBox pendingAttachmentPanel;
    @FXML private Label pendingAttachmentTitleLabel;
    @FXML private GridPane pendingAttachmentFlow;
    @FXML private ScrollPane pendingAttachmentScroll;

    private boolean darkMode = false;
    private boolean textSendInFlight = false;
    private final SendDuplicateGuard textSendGuard = new SendDuplicateGuard();
    private long inputRevision = 0L;
    private String title;
    private String roomId;

    private final List<PendingAttachmentItem> pendingAttachments = new ArrayList<>();
    private int pendingUploadInFlight = 0;

    private void showUploadProgress(int current, int total) {
        if (uploadProgressContainer == null) {
            return;
        }
        String text;
        // A current count at or above the total is treated as complete and shows a full indicator.
        // Below that, the indicator is indeterminate (-1).
        if (current >= total) {
            text = MessageFormat.format(BelieveManager.getI18nUtil().get("message.chatroom.upload.complete"), current, total);
            uploadProgressIndicator.setProgress(1.0);
        } else {
            text = MessageFormat.format(BelieveManager.getI18nUtil().get("message.chatroom.upload.progress"), current, total);
            uploadProgressIndicator.setProgress(-1);
        }
        uploadProgressLabel.setText(text);
        logger.info("[BelieveTrace][ChatRoom][uploadProgress] current={} total={} text={}", current, total, text);
        // The fade-in runs only when the container is first revealed, so repeated progress updates
        // do not restart it.
        if (!uploadProgressContainer.isVisible()) {
            uploadProgressContainer.setManaged(true);
            uploadProgressContainer.setVisible(true);
            // The fade runs only when the container is attached to a scene. Otherwise it is made
            // fully opaque at once, so it does not stay at opacity 0.
            if (uploadProgressContainer.getScene() != null) {
                uploadProgressContainer.setOpacity(0);
                FadeTransition ft = new FadeTransition(Duration.millis(150), uploadProgressContainer);
                ft.setFromValue(0);
                ft.setToValue(1);
                ft.play();
            } else {
                uploadProgressContainer.setOpacity(1);
            }
        }
    }

    private void hideUploadProgress() {
        // The hide is posted once more to the FX thread. This puts it after the progress update
        // that triggered it, since the callback already runs on that thread.
        Platform.runLater(() -> {
            if (uploadProgressContainer == null || !uploadProgressContainer.isVisible()) {
                return;
            }
            // Skip the fade if the container is not attached to a Scene.
            if (uploadProgressContainer.getScene() == null) {
                uploadProgressContainer.setVisible(false);
                uploadProgressContainer.setManaged(false);
                // Every hide path resets the indicator to indeterminate so the next upload does
                // not start at 100%.
                uploadProgressIndicator.setProgress(-1);
                return;
            }
            // 先顯示完成畫面 800ms
            PauseTransition pause = new PauseTransition(Duration.millis(800));
            pause.setOnFinished(e -> {
                // The scene is checked again after the pause because the container may have been
                // detached while waiting.
                if (uploadProgressContainer.getScene() == null) {
                    uploadProgressContainer.setVisible(false);
                    uploadProgressContainer.setManaged(false);
                    uploadProgressIndicator.setProgress(-1);
                    return;
                }
                FadeTransition ft = new FadeTransition(Duration.millis(300), uploadProgressContainer);
                ft.setFromValue(1);
                ft.setToValue(0);
                ft.setOnFinished(ev -> {
                    uploadProgressContainer.setVisible(false);
                    uploadProgressContainer.setManaged(false);
                    uploadProgressIndicator.setProgress(-1);
                });
                ft.play();
            });
            pause.play();
        });
    }

    private BiConsumer<Integer, Integer> buildUploadProgressCallback() {
        // Upload callbacks may come from a worker thread, so all UI work is moved to the FX
        // thread. Hiding starts only once current reaches total.
        return (current, total) -> Platform.runLater(() -> {
            showUploadProgress(current, total);
            if (current >= total) {
                hideUploadProgress();
            }
        });
    }

    private void initializePendingAttachmentPanel() {
        // Columns are added only once. If initialization runs again, the constraints list is no
        // longer empty and no extra columns are added.
        if (pendingAttachmentFlow != null && pendingAttachmentScroll != null
                && pendingAttachmentFlow.getColumnConstraints().isEmpty()) {
            for (int i = 0; i < 3; i++) {
                ColumnConstraints column = new ColumnConstraints();
                // Each of the three columns takes an equal third of the width.
                column.setPercentWidth(100.0 / 3);
                column.setHgrow(Priority.ALWAYS);
                column.setFillWidth(true);
                pendingAttachmentFlow.getColumnConstraints().add(column);
            }
        }
        refreshPendingAttachmentPanel();
    }

    private void refreshPendingAttachmentPanel() {
        if (pendingAttachmentPanel == null || pendingAttachmentFlow == null) {
            return;
        }
        // The panel is managed only while it has items, so an empty panel takes no layout space.
        boolean hasItems = !pendingAttachments.isEmpty();
        pendingAttachmentPanel.setManaged(hasItems);
        pendingAttachmentPanel.setVisible(hasItems);
        if (!hasItems) {
            pendingAttachmentFlow.getChildren().clear();
            updatePendingAttachmentViewportHeight(0);
            updateSendButtonDisabledState();
            return;
        }

        String title = BelieveManager.getI18nUtil().get(
                "message.chatroom.attach.pending.title",
                "Attachments"
        );
        int uploadingCount = (int) pendingAttachments.stream().filter(item -> item != null && item.uploading).count();
        // The in-flight counter and the per-item flags can disagree while uploads start or finish,
        // so the larger of the two is shown. For example, 2 in flight with 1 flagged item shows 2.
        int inlineUploading = Math.max(pendingUploadInFlight, uploadingCount);
        if (inlineUploading > 0) {
            title = BelieveManager.getI18nUtil().get(
                    "message.chatroom.attach.pending.uploading.inline",
                    "上傳中"
            ) + " " + inlineUploading + " · " + title;
        }
        if (pendingAttachmentTitleLabel != null) {
            // The count is shown against a fixed maximum of 9, which matches three visible rows of
            // three columns.
            pendingAttachmentTitleLabel.setText(title + " (" + pendingAttachments.size() + "/9)");
        }
        pendingAttachmentFlow.getChildren().clear();
        for (int i = 0; i < pendingAttachments.size(); i++) {
            PendingAttachmentItem item = pendingAttachments.get(i);
            // Cards fill a three-column grid row by row: index 4 goes to column 1, row 1.
            int col = i % 3;
            int row = i / 3;
            Node card = buildPendingAttachmentCard(item, i);
            pendingAttachmentFlow.add(card, col, row);
            GridPane.setHgrow(card, Priority.ALWAYS);
            GridPane.setFillWidth(card, true);
        }
        updatePendingAttachmentViewportHeight(pendingAttachments.size());
        updateSendButtonDisabledState();
    }

    private boolean hasUploadingPendingAttachments() {
        // The counter is checked first because uploads may be in flight before any pending item
        // carries the uploading flag.
        if (pendingUploadInFlight > 0) {
            return true;
        }
        return pendingAttachments.stream().anyMatch(item -> item != null && item.uploading);
    }

    private void updateSendButtonDisabledState() {
        if (sendButton == null) {
            return;
        }
        // Sending is blocked while any attachment is uploading or a text send is still in flight.
        sendButton.setDisable(hasUploadingPendingAttachments() || textSendInFlight);
    }

    /**
     * Builds the key used to detect duplicate text sends: room, text and reply target.
     */
    private String buildTextSendFingerprint(String normalizedText, MessageBubble replyTarget) {
        // With no reply target the key ends in an empty segment, so a plain send and a reply with
        // the same text give different keys.
        String replyTargetMsgId = replyTarget == null ? "" : resolveReplyTargetMessageKey(replyTarget);
        return roomId + "|" + normalizedText + "|" + replyTargetMsgId;
    }

    /**
     * Blocking also depends on inputRevision, so the same fingerprint can be treated differently
     * after the input changes.
     */
    private boolean shouldBlockDuplicateTextSend(String fingerprint) {
        return textSendGuard.shouldBlock(fingerprint, inputRevision);
    }

    private void markTextSendAttempt(String fingerprint) {
        textSendGuard.markAttempt(fingerprint, inputRevision);
    }

    private void updatePendingAttachmentViewportHeight(int itemCount) {
        if (pendingAttachmentScroll == null || pendingAttachmentFlow == null || pendingAttachmentPanel == null) {
            return;
        }
        // With no items every height is pinned to 0 so the scroll pane cannot keep a leftover
        // height.
        if (itemCount <= 0) {
            pendingAttachmentScroll.setPrefViewportHeight(0);
            pendingAttachmentScroll.setMinHeight(0);
            pendingAttachmentScroll.setPrefHeight(0);
            pendingAttachmentScroll.setMaxHeight(0);
            return;
        }
        // Rows are rounded up and at most three are shown before scrolling. Example: 7 items give
        // 3 rows; with a vgap of 8 the viewport is 3*64 + 2*8 + 22 = 230 and the scroll pane is
        // 244.
        int rows = (int) Math.ceil(itemCount / 3.0);
        int visibleRows = Math.min(rows, 3);
        double tileHeight = 64.0;
        double vgap = Math.max(0, pendingAttachmentFlow.getVgap());
        double gridPadding = 22.0;
        double viewportHeight = visibleRows * tileHeight + Math.max(0, visibleRows - 1) * vgap + gridPadding;
        // Min, pref and max are all set to the same value so the parent layout cannot stretch or
        // shrink the scroll pane.
        double scrollHeight = viewportHeight + 14.0;
        pendingAttachmentScroll.setPrefViewportHeight(viewportHeight);
        pendingAttachmentScroll.setMinHeight(scrollHeight);
        pendingAttachmentScroll.setPrefHeight(scrollHeight);
        pendingAttachmentScroll.setMaxHeight(scrollHeight);
    }

    private Node buildPendingAttachmentCard(PendingAttachmentItem item, int index) {
        HBox card = new HBox(8);
        card.getStyleClass().add("pending-attachment-card");
        card.setAlignment(Pos.CENTER_LEFT);
        card.setMaxWidth(Double.MAX_VALUE);
        card.setCursor(Cursor.HAND);
        card.setOnMouseClicked(e -> openPendingAttachmentPreview(item));

        Node icon = buildPendingAttachmentIcon(item);

        VBox infoBox = new VBox(2);
        infoBox.setAlignment(Pos.CENTER_LEFT);
        Label nameLabel = new Label(StringUtils.defaultString(item.displayName));
        nameLabel.getStyleClass().add("pending-attachment-name");
        nameLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
        nameLabel.setMaxWidth(130);
        String secondary;
        if (item.uploading) {
            // A previewable hint is shown only when an uploading image already has a preview image
            // to display.
            if ("image".equalsIgnoreCase(item.attachmentType) && item.previewImage != null) {
                secondary = i18nOrDefault("message.chatroom.attach.pending.uploading.previewable", "上傳中，可預覽");
            } else {
                secondary = i18nOrDefault("message.chatroom.attach.pending.uploading", "Uploading...");
            }
        } else {
            secondary = StringUtils.defaultIfBlank(
                    item.displaySize,
                    i18nOrDefault("message.chatroom.attach.pending.preview", "Click to preview")
            );
        }
        // The watermark note is appended after the status text, so it shows whether the item is
        // uploading or not.
        if (isPendingPdfAttachment(item) && item.pdfWatermarkEnabled) {
            secondary = secondary + " · " + i18nOrDefault(
                    "message.chatroom.attach.pending.pdf.watermark.enabled",
                    "已啟用浮水印"
            );
        }
        Label sizeLabel = new Label(secondary);
        sizeLabel.getStyleClass().add("pending-attachment-size");
        if (item.uploading) {
            sizeLabel.getStyleClass().add("pending-attachment-status-uploading");
        }
        infoBox.getChildren().addAll(nameLabel, sizeLabel);
        HBox.setHgrow(infoBox, Priority.ALWAYS);

        Button removeButton = new Button();
        removeButton.getStyleClass().add("pending-attachment-remove-button");
        configurePendingAttachmentIconButton(
                removeButton,
                createPendingAttachmentCloseIcon(),
                i18nOrDefault("message.chatroomGroup.cancelBtn", "Remove attachment")
        );
        // The card opens a preview on mouse click, so the button's own mouse click is consumed to
        // stop it bubbling up to the card handler.
        removeButton.setOnMouseClicked(Event::consume);
        removeButton.setOnAction(e -> {
            // Consuming the action keeps the click from also reaching the card, which would open a
            // preview of the item being removed.
            e.consume();
            // The index is captured when the card is built; this is sound only because every
            // change to the list rebuilds all cards through refreshPendingAttachmentPanel.
            removePendingAttachment(index);
        });
        if (isPendingPdfAttachment(item)) {
            Button settingButton = new Button();
            settingButton.getStyleClass().add("pending-attachment-setting-button");
            configurePendingAttachmentIconButton(
                    settingButton,
                    createPendingAttachmentMoreIcon(),
                    i18nOrDefault("menu.more", "More")
            );
            // Same as the remove button: without consuming, clicking the settings button would
            // also open the preview through the card.
            settingButton.setOnMouseClicked(Event::consume);
            settingButton.setOnAction(e -> {
                e.consume();
                showPendingAttachmentSettings(settingButton, item);
            });
            card.getChildren().addAll(icon, infoBox, settingButton, removeButton);
        } else {
            card.getChildren().addAll(icon, infoBox, removeButton);
        }
        return card;
    }

    private boolean isPendingPdfAttachment(PendingAttachmentItem item) {
        // An item counts as a PDF only if it is typed "doc" and its name ends in ".pdf", ignoring
        // case.
        if (item == null || !"doc".equalsIgnoreCase(item.attachmentType)) {
            return false;
        }
        String name = StringUtils.defaultString(item.displayName).toLowerCase();
        return name.endsWith(".pdf");
    }

    private void configurePendingAttachmentIconButton(Button button, SVGPath icon, String accessibleText) {
        if (button == null || icon == null) {
            return;
        }
        // The style class must be added before this call, because it is what selects the hover
        // colour: blue for settings, red for remove.
        boolean settingButton = button.getStyleClass().contains("pending-attachment-setting-button");
        icon.getStyleClass().add("pending-attachment-button-icon");
        updatePendingAttachmentIconVisualState(icon, settingButton, false);
        button.setGraphic(icon);
        button.setText(null);
        button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        button.setFocusTraversable(false);
        button.setMinSize(30, 30);
        button.setPrefSize(30, 30);
        button.setMaxSize(30, 30);
        // The colour follows hover through a listener, but darkMode is read only when the listener
        // fires. A theme change updates the icon on the next hover change.
        button.hoverProperty().addListener((obs, oldValue, hover) ->
                updatePendingAttachmentIconVisualState(icon, settingButton, hover));
        if (StringUtils.isNotBlank(accessibleText)) {
            button.setAccessibleText(accessibleText);
            Tooltip.install(button, new Tooltip(accessibleText));
        }
    }

    private void updatePendingAttachmentIconVisualState(SVGPath icon, boolean settingButton, boolean hover) {
        if (icon == null) {
            return;
        }
        String iconColor;
        if (hover) {
            if (settingButton) {
                iconColor = darkMode ? "#93c5fd" : "#1d4ed8";
            } else {
                iconColor = darkMode ? "#ff8a7a" : "#dc2626";
            }
        } else {
            iconColor = darkMode ? "#edf1f8" : "#475066";
        }
        icon.setFill(Color.web(iconColor));
    }

    private SVGPath createPendingAttachmentCloseIcon() {
        SVGPath svg = new SVGPath();
        svg.setContent("M7.75736 6.34315C8.14788 5.95262 8.78105 5.95262 9.17157 6.34315L12.0002 9.17172L14.8288 6.34315C15.2193 5.95262 15.8525 5.95262 16.243 6.34315C16.6336 6.73367 16.6336 7.36684 16.243 7.75736L13.4144 10.586L16.243 13.4145C16.6336 13.8051 16.6336 14.4382 16.243 14.8288C15.8525 15.2193 15.2193 15.2193 14.8288 14.8288L12.0002 12.0002L9.17157 14.8288C8.78105 15.2193 8.14788 15.2193 7.75736 14.8288C7.36684 14.4382 7.36684 13.8051 7.75736 13.4145L10.5859 10.586L7.75736 7.75736C7.36684 7.36684 7.36684 6.73367 7.75736 6.34315Z");
        return svg;
    }

    private SVGPath createPendingAttachmentMoreIcon() {
        SVGPath svg = new SVGPath();
        svg.setContent("M5.5 10C6.32843 10 7 10.6716 7 11.5C7 12.3284 6.32843 13 5.5 13C4.67157 13 4 12.3284 4 11.5C4 10.6716 4.67157 10 5.5 10ZM11.5 10C12.3284 10 13 10.6716 13 11.5C13 12.3284 12.3284 13 11.5 13C10.6716 13 10 12.3284 10 11.5C10 10.6716 10.6716 10 11.5 10ZM17.5 10C18.3284 10 19 10.6716 19 11.5C19 12.3284 18.3284 13 17.5 13C16.6716 13 16 12.3284 16 11.5C16 10.6716 16.6716 10 17.5 10Z");
        return svg;
    }

    private void showPendingAttachmentSettings(Button anchor, PendingAttachmentItem item) {
        if (anchor == null || item == null) {
            return;
        }
        ContextMenu menu = new ContextMenu();
        CheckMenuItem watermarkToggle = new CheckMenuItem(i18nOrDefault(
                "message.chatroom.attach.pending.pdf.watermark.toggle",
                "下載時添加浮水印"
        ));
        watermarkToggle.setSelected(item.pdfWatermarkEnabled);
        watermarkToggle.setOnAction(e -> {
            // The toggle writes straight to the item, then the panel is rebuilt so the watermark
            // note on the card matches it.
            item.pdfWatermarkEnabled = watermarkToggle.isSelected();
            refreshPendingAttachmentPanel();
        });
        menu.getItems().add(watermarkToggle);
        menu.show(anchor, Side.BOTTOM, 0, 2);
    }

    private Node buildPendingAttachmentIcon(PendingAttachmentItem item) {
        String iconPath = resolvePendingAttachmentIconPath(item);
        if (StringUtils.isBlank(iconPath)) {
            Label fallback = new Label("DOC");
            fallback.getStyleClass().add("pending-attachment-icon");
            return fallback;
        }
        // A blank path, a missing resource or a load failure all fall back to a "DOC" text label.
        // The stream is closed once the Image has read it.
        try (InputStream input = getClass().getResourceAsStream(iconPath)) {
            if (input == null) {
                Label fallback = new Label("DOC");
                fallback.getStyleClass().add("pending-attachment-icon");
                return fallback;
            }
            ImageView iconView = new ImageView(new Image(input));
            iconView.setFitWidth(28);
            iconView.setFitHeight(28);
            iconView.setPreserveRatio(true);
            iconView.getStyleClass().add("pending-attachment-icon-image");
            return iconView;
        } catch (Exception ex) {
            Label fallback = new Label("DOC");
            fallback.getStyleClass().add("pending-attachment-icon");
            return fallback;
        }
    }

    private String resolvePendingAttachmentIconPath(PendingAttachmentItem item) {
        if (item == null) {
            return "/images/file/otherfile.png";
        }
        if ("image".equalsIgnoreCase(item.attachmentType)) {
            return darkMode ? "/images/file/Img2.png" : "/images/file/Img.png";
        }
        if ("video".equalsIgnoreCase(item.attachmentType)) {
            return "/images/file/format_mp4.png";
        }
        // Images and videos are matched by attachment type; everything else is matched by the file
        // extension of the display name, ignoring case.
        String name = StringUtils.defaultString(item.displayName).toLowerCase();
        if (name.endsWith(".pdf")) {
            return "/images/file/format_pdf.png";
        }
        if (name.endsWith(".doc") || name.endsWith(".docx")) {
            return "/images/file/format_doc.png";
        }
        if (name.endsWith(".xls") || name.endsWith(".xlsx")) {
            return "/images/file/format_xls.png";
        }
        if (name.endsWith(".ppt") || name.endsWith(".pptx")) {
            return "/images/file/format_ppt.png";
        }
        if (name.endsWith(".txt")) {
            return "/images/file/format_file.png";
        }
        return "/images/file/otherfile.png";
    }

    private void openPendingAttachmentPreview(PendingAttachmentItem item) {
        if (item == null) {
            return;
        }
        // An image preview prefers the local file, then the in-memory preview. If neither is
        // available it falls through to the upload or server paths below.
        if ("image".equalsIgnoreCase(item.attachmentType)) {
            Image localImage = loadPendingAttachmentLocalImage(item.sourceFile);
            String sourcePath = item.sourceFile == null ? null : item.sourceFile.toURI().toString();
            if (localImage != null) {
                showImageInNewWindow(localImage, sourcePath);
                return;
            }
            if (item.previewImage != null) {
                showImageInNewWindow(item.previewImage, sourcePath);
                return;
            }
        }
        // While uploading, no server URL is known yet, so only local sources are opened. A missing
        // local file for a non-video does nothing.
        if (item.uploading) {
            if ("video".equalsIgnoreCase(item.attachmentType) && item.sourceFile != null) {
                VideoPlayerStage.open(item.sourceFile.toURI().toString());
                return;
            }
            if (item.sourceFile != null && item.sourceFile.exists()) {
                FileAddWatermark.previewLocalDocument(
                        item.sourceFile.toPath(),
                        darkMode,
                        item.displayName,
                        buildAttachmentDownloadReportContext(),
                        resolveDocumentPreviewWatermarkText()
                );
            }
            return;
        }
        // After upload, the preview needs the server URL. A missing upload info or a blank URL
        // does nothing.
        if (item.uploadFileInfor == null) {
            return;
        }
        String fileUrl = item.uploadFileInfor.getFullUrlName();
        if (StringUtils.isBlank(fileUrl)) {
            return;
        }
        if ("video".equalsIgnoreCase(item.attachmentType)) {
            VideoPlayerStage.open(fileUrl);
            return;
        }
        if ("doc".equalsIgnoreCase(item.attachmentType)) {
            // The owner window is passed only when the root pane is attached to a scene; otherwise
            // it is null.
            AttachmentDownloadHelper.openFromMediaServer(
                    fileUrl,
                    item.displayName,
                    buildAttachmentDownloadReportContext(),
                    rootPane != null && rootPane.getScene() != null ? rootPane.getScene().getWindow() : null,
                    resolveDocumentPreviewWatermarkText()
            );
            return;
        }
        // Any type that is not video or doc goes to the image viewer with the image watermark
        // text.
        FileAddWatermark.clickImage(
                fileUrl,
                darkMode,
                item.displayName,
                buildAttachmentDownloadReportContext(),
                resolveImagePreviewWatermarkText()
        );
    }

    /**
     * Out-of-range indexes are ignored. An item still uploading has its slot in the upload batch
     * cancelled before it leaves the list, so it does not finish and reappear as sent.
     */
    private void removePendingAttachment(int index) {
        if (index < 0 || index >= pendingAttachments.size()) {
            return;
        }
        PendingAttachmentItem item = pendingAttachments.get(index);
        // Cancellation needs a batch handle and a non-negative batch index; items without them are
        // only dropped from the list.
        if (item != null && item.uploading && item.uploadBatchHandle != null && item.uploadBatchIndex >= 0) {
            item.uploadBatchHandle.cancelIndex(item.uploadBatchIndex);
        }
        pendingAttachments.remove(index);
        refreshPendingAttachmentPanel();
    }

    private Image loadPendingAttachmentLocalImage(File sourceFile) {
        if (sourceFile == null || !sourceFile.exists()) {
            return null;
        }
        try {
            // The image is loaded synchronously, keeping its aspect ratio with smoothing. Load
            // errors return null so the caller can fall back to the preview image.
            Image image = new Image(sourceFile.toURI().toString(), 0, 0, true, true, false);
            if (!image.isError()) {
                return image;
            }
        } catch (Exception ex) {
            logger.debug("loadPendingAttachmentLocalImage failed file={}", sourceFile, ex);
        }
        return null;
    }
}
