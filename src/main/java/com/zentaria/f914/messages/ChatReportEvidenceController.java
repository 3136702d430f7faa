package com.zentaria.f914.messages;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.UploadFileInfor;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.LoadingDialog;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.OverlayStage;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.UnicodeUtils;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聊天举报流程中的证据提交页控制器。
 */
public class ChatReportEvidenceController {
    private static final Logger logger = LoggerFactory.getLogger(ChatReportEvidenceController.class);
    private static final int MAX_IMAGE_COUNT = 9;

    @FXML
    private VBox rootBox;
    @FXML
    private javafx.scene.shape.SVGPath backIcon;
    @FXML
    private Label titleLabel;
    @FXML
    private Button sendButton;
    @FXML
    private Label sectionLabel;
    @FXML
    private Label chatHistoryLabel;
    @FXML
    private Label chatHistoryCountLabel;
    @FXML
    private Label imageLabel;
    @FXML
    private Label imageCountLabel;
    @FXML
    private FlowPane imagePreviewPane;

    private OverlayStage overlayStage;
    private ChatReportFlowContext context;

    /**
     * 初始化证据页并应用当前语言与主题。
     */
    @FXML
    public void initialize() {
        applyLanguage();
        Platform.runLater(() -> applyTheme(BelieveManager.getSessionManager().getStyleMode()));
    }

    /**
     * 绑定覆盖层以支持返回动作。
     *
     * @param overlayStage 覆盖层
     */
    public void setOverlayStage(OverlayStage overlayStage) {
        this.overlayStage = overlayStage;
    }

    /**
     * 加载举报上下文并刷新摘要与图片预览。
     *
     * @param context 举报上下文
     */
    public void loadData(ChatReportFlowContext context) {
        this.context = context;
        refreshView();
    }

    @FXML
    private void handleBack() {
        navigateBack();
    }

    @FXML
    private void handleSend() {
        confirmSubmit();
    }

    @FXML
    private void handleOpenChatHistory() {
        if (context == null) {
            return;
        }
        try {
            Window flowOwner = context.getFlowOwnerWindow();
            Stage ownerStage = flowOwner instanceof Stage stage ? stage : resolveCurrentStage();
            if (overlayStage != null && overlayStage.getStage() != null) {
                overlayStage.getStage().close();
            }
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(getClass().getResource("/messages/ChatReportMessageSelect.fxml"));
            Parent reportRoot = loader.load();
            ChatReportMessageSelectController controller = loader.getController();
            controller.loadData(context);
            controller.setOnSelectionApplied(this::reopenEvidenceOverlay);
            controller.setOnClosedWithoutApply(this::reopenEvidenceOverlay);
            OverlayStage overlay = new OverlayStage(ownerStage, reportRoot, 400, ownerStage.getHeight());
            controller.setOverlayStage(overlay);
            overlay.setBackAction(controller::navigateBack);
            overlay.show();
        } catch (Exception ex) {
            logger.error("open report message selection failed target={}", context.getReportTargetId(), ex);
        }
    }

    @FXML
    private void handleOpenImagePicker() {
        if (rootBox == null || rootBox.getScene() == null || context == null) {
            return;
        }
        javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
        chooser.setTitle(localized("message.chatroom.report.imagePicker", "Select Images"));
        chooser.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter(
                localized("message.chatroom.report.imageFiles", "Image Files"),
                "*.png", "*.jpg", "*.jpeg", "*.gif", "*.bmp", "*.webp"));
        var files = chooser.showOpenMultipleDialog(rootBox.getScene().getWindow());
        if (files == null || files.isEmpty()) {
            return;
        }
        List<String> merged = new ArrayList<>(context.getSelectedImagePaths());
        for (File file : files) {
            if (file == null) {
                continue;
            }
            String path = file.getAbsolutePath();
            if (!merged.contains(path)) {
                merged.add(path);
            }
        }
        if (merged.size() > MAX_IMAGE_COUNT) {
            notifyResult(localized("message.chatroom.report.imageLimit", "You can select up to 9 images"), false);
            merged = merged.subList(0, MAX_IMAGE_COUNT);
        }
        context.replaceSelectedImagePaths(merged);
        refreshView();
    }

    /**
     * 关闭当前证据页。
     *
     * @return 始终返回 {@code true}
     */
    public boolean navigateBack() {
        if (overlayStage != null) {
            overlayStage.closeWithAnimation();
            return true;
        }
        if (rootBox != null && rootBox.getScene() != null && rootBox.getScene().getWindow() instanceof Stage stage) {
            stage.close();
        }
        return true;
    }

    private void refreshView() {
        if (context == null) {
            return;
        }
        if (titleLabel != null) {
            titleLabel.setText(localized("message.chatroom.report.title", "Select A Reason"));
        }
        if (chatHistoryCountLabel != null) {
            chatHistoryCountLabel.setText(localized("message.chatroom.report.messageCount",
                    "{0}Message(s)",
                    context.getSelectedMessageCount()));
        }
        if (imageCountLabel != null) {
            imageCountLabel.setText(localized("message.chatroom.report.imageCount",
                    "{0}Image(s)",
                    context.getSelectedImageCount()));
        }
        refreshImagePreview();
    }

    private void refreshImagePreview() {
        if (imagePreviewPane == null) {
            return;
        }
        imagePreviewPane.getChildren().clear();
        List<String> imagePaths = context == null ? List.of() : context.getSelectedImagePaths();
        boolean hasImages = imagePaths != null && !imagePaths.isEmpty();
        imagePreviewPane.setManaged(hasImages);
        imagePreviewPane.setVisible(hasImages);
        if (!hasImages) {
            return;
        }
        for (String imagePath : imagePaths) {
            StackPane thumb = new StackPane();
            thumb.getStyleClass().add("report-thumb");
            ImageView imageView = new ImageView();
            imageView.setFitWidth(92);
            imageView.setFitHeight(92);
            imageView.setPreserveRatio(true);
            imageView.setSmooth(true);
            try {
                imageView.setImage(new javafx.scene.image.Image(new File(imagePath).toURI().toString(), 92, 92, true, true));
            } catch (Exception ex) {
                logger.debug("load report preview failed path={}", imagePath, ex);
            }
            Button removeButton = new Button("×");
            removeButton.getStyleClass().add("report-thumb-remove");
            removeButton.setOnAction(event -> removeImage(imagePath));
            StackPane.setAlignment(removeButton, Pos.TOP_RIGHT);
            thumb.getChildren().addAll(imageView, removeButton);
            imagePreviewPane.getChildren().add(thumb);
        }
    }

    private void removeImage(String imagePath) {
        if (context == null) {
            return;
        }
        List<String> imagePaths = new ArrayList<>(context.getSelectedImagePaths());
        imagePaths.remove(imagePath);
        context.replaceSelectedImagePaths(imagePaths);
        refreshView();
    }

    private void confirmSubmit() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(resolveCurrentStage());
        alert.setTitle(localized("information", "Information"));
        alert.setHeaderText(null);
        alert.setContentText(localized("message.chatroom.report.confirmBody", "Are you sure to submit the report?"));
        ButtonType cancelButton = new ButtonType(localized("message.chatroomGroup.cancelBtn", "Cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        ButtonType submitButton = new ButtonType(localized("message.chatroom.report.submit", "Submit"), ButtonBar.ButtonData.OK_DONE);
        alert.getButtonTypes().setAll(cancelButton, submitButton);
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isEmpty() || result.get() != submitButton) {
            return;
        }
        submitReport();
    }

    private void submitReport() {
        if (context == null || StringUtils.isBlank(context.getReportTargetId())) {
            notifyResult(localized("message.chatroom.report.submit.failed", "Failed to submit report. Please try again later."), false);
            return;
        }
        SessionManager session = BelieveManager.getSessionManager();
        final String reporterJid = session == null ? "" : StringUtils.trimToEmpty(session.getStrUserBareJid());
        if (StringUtils.isBlank(reporterJid)) {
            notifyResult(localized("message.chatroom.report.submit.failed", "Failed to submit report. Please try again later."), false);
            return;
        }
        LoadingDialog.Theme theme = "light".equalsIgnoreCase(session.getStyleMode()) ? LoadingDialog.Theme.LIGHT : LoadingDialog.Theme.DARK;
        LoadingDialog dialog = new LoadingDialog(resolveCurrentStage(), theme, localized("message.processing.simple", "Processing"));
        dialog.show();
        Thread thread = new Thread(() -> {
            boolean success = false;
            String errorMessage = localized("message.chatroom.report.submit.failed", "Failed to submit report. Please try again later.");
            try {
                List<String> uploadedUrls = uploadSelectedImages();
                List<String> selectedMessages = buildSelectedMessagePayloads();
                success = BelieveAPI.reportChat(
                        context.getReportTargetId(),
                        selectedMessages,
                        reporterJid,
                        uploadedUrls,
                        context.getSelectedReasonCode());
            } catch (IOException ex) {
                logger.warn("[BelieveTrace][ChatReport][submitEvidence] target={} reason={} failed",
                        context.getReportTargetId(),
                        context.getSelectedReasonCode(),
                        ex);
                errorMessage = StringUtils.defaultIfBlank(ex.getMessage(), errorMessage);
            } catch (Exception ex) {
                logger.warn("[BelieveTrace][ChatReport][submitEvidence] target={} reason={} unexpected",
                        context.getReportTargetId(),
                        context.getSelectedReasonCode(),
                        ex);
            } finally {
                final boolean finalSuccess = success;
                final String finalErrorMessage = errorMessage;
                Platform.runLater(() -> {
                    dialog.close();
                    if (finalSuccess) {
                        handleReportSubmittedSuccess();
                    } else {
                        notifyResult(finalErrorMessage, false);
                    }
                });
            }
        }, "chat-report-evidence-submit");
        thread.setDaemon(true);
        thread.start();
    }

    private List<String> uploadSelectedImages() throws IOException {
        List<String> imagePaths = context == null ? List.of() : context.getSelectedImagePaths();
        List<String> uploadedUrls = new ArrayList<>();
        for (String imagePath : imagePaths) {
            String extension = resolveExtension(imagePath);
            UploadFileInfor uploadFileInfor = BelieveAPI.uploadFile(imagePath, extension, "image");
            if (uploadFileInfor == null || StringUtils.isBlank(uploadFileInfor.getFullUrlName())) {
                throw new IOException(localized("message.chatroom.report.imageUploadFailed", "Image upload failed. Please try again later."));
            }
            uploadedUrls.add(uploadFileInfor.getFullUrlName());
        }
        return uploadedUrls;
    }

    private List<String> buildSelectedMessagePayloads() {
        List<String> results = new ArrayList<>();
        if (context == null) {
            return results;
        }
        for (MessageBubble bubble : context.getSelectedMessages()) {
            String payload = StringUtils.trimToEmpty(resolveBubblePayload(bubble));
            if (StringUtils.isNotBlank(payload)) {
                results.add(payload);
            }
        }
        return results;
    }

    private String resolveBubblePayload(MessageBubble bubble) {
        if (bubble == null) {
            return "";
        }
        String type = StringUtils.defaultString(bubble.getMessageType()).trim().toLowerCase();
        if ("image".equals(type) || "video".equals(type) || "doc".equals(type) || "audio".equals(type)) {
            return StringUtils.defaultIfBlank(bubble.getFileUrl(), bubble.getContent());
        }
        return sanitizeReportMessagePayload(StringUtils.defaultString(bubble.getContent()));
    }

    private String sanitizeReportMessagePayload(String text) {
        // 去除控制字符，保留制表符与换行符
        String normalized = StringUtils.defaultString(text)
                .replaceAll("[\\u0001-\\u0008\\u000B-\\u001F]", "");
        normalized = UnicodeUtils.escapeEmojiForTransport(normalized);
        return StringUtils.trimToEmpty(normalized);
    }

    private void handleReportSubmittedSuccess() {
        Stage notificationStage = resolveNotificationStage();
        Window flowOwner = context == null ? null : context.getFlowOwnerWindow();
        if (flowOwner != null) {
            OverlayStage.closeAllForOwner(flowOwner);
        } else if (overlayStage != null) {
            if (overlayStage.getStage() != null) {
                overlayStage.getStage().close();
            } else {
                overlayStage.closeWithAnimation();
            }
        }
        Platform.runLater(() -> PromptBox.showNotification(
                notificationStage,
                localized("message.chatroom.promptBox.sendMsgTitle", "Information"),
                localized("message.chatroom.report.submit.success", "Report submitted"),
                true,
                360,
                90));
    }

    private void reopenEvidenceOverlay() {
        Platform.runLater(() -> {
            try {
                LocalizedFxmlLoader loader = new LocalizedFxmlLoader(getClass().getResource("/messages/ChatReportEvidence.fxml"));
                Parent reportRoot = loader.load();
                ChatReportEvidenceController controller = loader.getController();
                controller.loadData(context);
                Window flowOwner = context == null ? null : context.getFlowOwnerWindow();
                Stage ownerStage = flowOwner instanceof Stage stage ? stage : resolveCurrentStage();
                OverlayStage overlay = new OverlayStage(ownerStage, reportRoot, 400, ownerStage.getHeight());
                controller.setOverlayStage(overlay);
                overlay.setBackAction(controller::navigateBack);
                overlay.show();
            } catch (Exception ex) {
                logger.error("reopen report evidence overlay failed target={}",
                        context == null ? "" : context.getReportTargetId(),
                        ex);
            }
        });
    }

    private String resolveExtension(String imagePath) {
        String filename = new File(imagePath).getName();
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex < 0 || dotIndex >= filename.length() - 1) {
            return "png";
        }
        return filename.substring(dotIndex + 1).toLowerCase();
    }

    private Stage resolveCurrentStage() {
        if (rootBox != null && rootBox.getScene() != null && rootBox.getScene().getWindow() instanceof Stage stage) {
            return stage;
        }
        return BelieveManager.getSessionManager().getStageGlobal();
    }

    private Stage resolveNotificationStage() {
        Stage globalStage = BelieveManager.getSessionManager().getStageGlobal();
        if (globalStage != null) {
            return globalStage;
        }
        Window flowOwner = context == null ? null : context.getFlowOwnerWindow();
        if (flowOwner instanceof Stage stage) {
            return stage;
        }
        return resolveCurrentStage();
    }

    private void applyLanguage() {
        if (titleLabel != null) {
            titleLabel.setText(localized("message.chatroom.report.title", "Select A Reason"));
        }
        if (sectionLabel != null) {
            sectionLabel.setText(localized("message.chatroom.report.evidenceSection", "Provide Evidence(Optional)"));
        }
        if (sendButton != null) {
            sendButton.setText(localized("message.chatroom.report.send", "Send"));
        }
        if (chatHistoryLabel != null) {
            chatHistoryLabel.setText(localized("message.chatroom.report.chatHistory", "Chat History"));
        }
        if (imageLabel != null) {
            imageLabel.setText(localized("message.chatroom.report.image", "Image"));
        }
    }

    private void applyTheme(String mode) {
        if (rootBox == null || rootBox.getScene() == null) {
            return;
        }
        Scene scene = rootBox.getScene();
        scene.getStylesheets().removeIf(stylesheet -> stylesheet.contains("chatReportReason-"));
        String css = "dark".equalsIgnoreCase(mode)
                ? "/messages/chatReportReason-dark.css"
                : "/messages/chatReportReason-light.css";
        scene.getStylesheets().add(getClass().getResource(css).toExternalForm());
        if (backIcon != null) {
            backIcon.setFill("dark".equalsIgnoreCase(mode) ? javafx.scene.paint.Color.web("#FFFFFF") : javafx.scene.paint.Color.web("#222222"));
        }
    }

    private void notifyResult(String message, boolean success) {
        Stage stage = BelieveManager.getSessionManager().getStageGlobal();
        if (stage == null) {
            stage = resolveCurrentStage();
        }
        PromptBox.showNotification(stage,
                localized("message.chatroom.promptBox.sendMsgTitle", "Information"),
                message,
                success,
                360,
                90);
    }

    private String localized(String key, String fallback, Object... args) {
        String value = BelieveManager.getI18nUtil().get(key, args);
        if (StringUtils.isNotBlank(value)) {
            return value;
        }
        return MessageFormat.format(fallback, args);
    }
}
