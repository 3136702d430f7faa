/*
 * First step of a chat report. The user picks one of five fixed reasons, and Send opens the
 * evidence screen as an overlay. loadData supplies the report target id. The rows are built from
 * REASONS, and checkIcons stays parallel to it by index, so selectReason can show exactly one
 * check. Sending builds a ChatReportFlowContext from the target's chat room and the chosen reason,
 * loads ChatReportEvidence.fxml and passes the context to that controller. A language listener
 * registered in initialize rebuilds the rows and labels and reapplies fonts.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.OverlayStage;
import com.zentaria.f914.util.PromptBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatReportReasonController {

    private static final Logger logger = LoggerFactory.getLogger(ChatReportReasonController.class);
    /**
     * List order sets the row order and the index each checkIcons entry is matched by. Each entry
     * pairs the code stored as the chosen reason with an i18n key and a fallback label.
     */
    private static final List<ReasonOption> REASONS = List.of(
            new ReasonOption("1", "message.chatroom.report.reason.porn", "Porn"),
            new ReasonOption("2", "message.chatroom.report.reason.scam", "Scam"),
            new ReasonOption("3", "message.chatroom.report.reason.abuse", "Abuse"),
            new ReasonOption("4", "message.chatroom.report.reason.spam", "Spam"),
            new ReasonOption("5", "message.chatroom.report.reason.polity", "Polity")
    );

    @FXML
    private VBox rootBox;

    @FXML
    private SVGPath backIcon;

    @FXML
    private Label titleLabel;

    @FXML
    private Button sendButton;

    @FXML
    private Label sectionLabel;

    @FXML
    private VBox reasonsContainer;

    /**
     * One check pane per REASONS entry, in the same order; selectReason relies on index i here
     * matching REASONS.get(i).
     */
    private final List<StackPane> checkIcons = new ArrayList<>();
    private OverlayStage overlayStage;
    /**
     * Trimmed on load; a null id becomes "", which openEvidenceOverlay rejects.
     */
    private String reportTargetId;
    /**
     * Null until a row is clicked; the Send button stays disabled while this is blank.
     */
    private String selectedReasonCode;
    /**
     * One fixed method-reference instance, so the object registered in initialize is the one this
     * field holds.
     */
    private final LanguageSettingsEventBus.LanguageListener languageListener = this::onLanguageChanged;

    @FXML
    public void initialize() {
        // Rows are built before updateSendState runs, and with no reason chosen yet Send starts
        // disabled.
        buildReasonRows();
        applyLanguage();
        updateSendState();
        LanguageSettingsEventBus.addListener(languageListener);
        applyChatReportReasonFontStackByLanguage();
        Platform.runLater(() -> applyTheme(BelieveManager.getSessionManager().getStyleMode()));
    }

    public void setOverlayStage(OverlayStage overlayStage) {
        this.overlayStage = overlayStage;
    }

    public void loadData(String reportTargetId) {
        this.reportTargetId = StringUtils.trimToEmpty(reportTargetId);
    }

    @FXML
    private void handleBack() {
        navigateBack();
    }

    @FXML
    private void handleSend() {
        openEvidenceOverlay();
    }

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

    /**
     * Clears both the container and checkIcons, so a rebuild leaves no stale panes behind.
     * Dividers go only between rows, so five reasons give nine children: row, divider, row and so
     * on. Checks start hidden and unmanaged, so they take no space.
     */
    private void buildReasonRows() {
        if (reasonsContainer == null) {
            return;
        }
        reasonsContainer.getChildren().clear();
        checkIcons.clear();

        for (int i = 0; i < REASONS.size(); i++) {
            ReasonOption option = REASONS.get(i);

            HBox row = new HBox(12);
            row.getStyleClass().add("reason-row");
            row.setAlignment(Pos.CENTER_LEFT);
            // The handler keeps this option's code, so a click anywhere on the row selects it.
            row.setOnMouseClicked(event -> selectReason(option.code()));

            Label reasonLabel = new Label(localized(option.key(), option.fallback()));
            reasonLabel.getStyleClass().add("reason-label");

            Region spacer = new Region();
            HBox.setHgrow(spacer, Priority.ALWAYS);

            StackPane checkPane = new StackPane();
            checkPane.getStyleClass().add("reason-check");
            checkPane.setVisible(false);
            checkPane.setManaged(false);
            Label checkLabel = new Label("✓");
            checkLabel.getStyleClass().add("reason-check-label");
            checkPane.getChildren().add(checkLabel);

            row.getChildren().addAll(reasonLabel, spacer, checkPane);
            reasonsContainer.getChildren().add(row);
            checkIcons.add(checkPane);

            if (i < REASONS.size() - 1) {
                Region divider = new Region();
                divider.getStyleClass().add("reason-divider");
                divider.setMinHeight(1);
                divider.setPrefHeight(1);
                divider.setMaxHeight(1);
                reasonsContainer.getChildren().add(divider);
            }
        }
    }

    /**
     * Shows the check whose REASONS code equals code and hides and unmanages the rest. Any
     * non-blank code is stored and enables Send, even when no row matches.
     */
    private void selectReason(String code) {
        selectedReasonCode = code;
        for (int i = 0; i < checkIcons.size(); i++) {
            boolean selected = REASONS.get(i).code().equals(code);
            StackPane icon = checkIcons.get(i);
            icon.setVisible(selected);
            icon.setManaged(selected);
        }
        updateSendState();
    }

    private void updateSendState() {
        if (sendButton != null) {
            sendButton.setDisable(StringUtils.isBlank(selectedReasonCode));
        }
    }

    /**
     * The reason is checked before the target id, so a missing reason gets its own prompt, and a
     * blank target gets the generic failure notice.
     */
    private void openEvidenceOverlay() {
        if (StringUtils.isBlank(selectedReasonCode)) {
            notifyResult(localized("message.chatroom.report.selectFirst", "請先選擇檢舉原因"), false);
            return;
        }
        if (StringUtils.isBlank(reportTargetId)) {
            notifyResult(localized("message.chatroom.report.submit.failed", "檢舉送出失敗，請稍後再試"), false);
            return;
        }

        try {
            ChatReportFlowContext context = buildFlowContext();

            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(getClass().getResource("/messages/ChatReportEvidence.fxml"));
            Parent reportRoot = loader.load();
            ChatReportEvidenceController controller = loader.getController();
            controller.loadData(context);

            // The overlay is owned by the window showing this screen, falling back to the global
            // stage. It is 400 wide and as tall as that owner.
            Stage ownerStage = rootBox != null && rootBox.getScene() != null && rootBox.getScene().getWindow() instanceof Stage stage
                    ? stage
                    : BelieveManager.getSessionManager().getStageGlobal();
            OverlayStage overlay = new OverlayStage(ownerStage, reportRoot, 400, ownerStage.getHeight());
            controller.setOverlayStage(overlay);
            // The overlay's back action goes to the evidence controller, so backing out is handled
            // by the next screen.
            overlay.setBackAction(controller::navigateBack);
            overlay.show();
        } catch (Exception ex) {
            logger.error("open report evidence overlay failed target={} reason={}",
                    reportTargetId, selectedReasonCode, ex);
            notifyResult(localized("message.chatroom.report.submit.failed", "檢舉送出失敗，請稍後再試"), false);
        }
    }

    private void applyLanguage() {
        if (titleLabel != null) {
            titleLabel.setText(localized("message.chatroom.report.title", "Select A Reason"));
        }
        if (sectionLabel != null) {
            sectionLabel.setText(localized("message.chatroom.report.section", "Select A Reason"));
        }
        if (sendButton != null) {
            sendButton.setText(localized("message.chatroom.report.send", "Send"));
        }
    }

    /**
     * The work is deferred to the FX application thread with runLater. Rebuilding recreates every
     * check pane as hidden, so a stored reason is passed to selectReason again to restore its
     * check.
     */
    private void onLanguageChanged(String newLanguageCode) {
        Platform.runLater(() -> {
            buildReasonRows();
            applyLanguage();
            if (StringUtils.isNotBlank(selectedReasonCode)) {
                selectReason(selectedReasonCode);
            }
            applyChatReportReasonFontStackByLanguage();
        });
    }

    /**
     * Font problems are logged as warnings and never stop the screen from working.
     */
    private void applyChatReportReasonFontStackByLanguage() {
        if (rootBox == null) {
            return;
        }
        try {
            String langCode = resolveCurrentLanguageCode();
            String fontStack = FontManager.getFontStackForLanguage(langCode);

            forceFontOnNode(rootBox, fontStack);
            forceFontOnNode(titleLabel, fontStack);
            forceFontOnNode(sectionLabel, fontStack);
            forceFontOnNode(sendButton, fontStack);
            forceFontOnNode(reasonsContainer, fontStack);
        } catch (Exception ex) {
            logger.warn("[ChatReportReason] apply language font stack failed", ex);
        }
    }

    /**
     * Merges the font stack into the node's existing inline style rather than replacing it, then
     * applies it to the text nodes beneath.
     */
    private void forceFontOnNode(Node node, String fontStack) {
        if (node == null) {
            return;
        }
        node.setStyle(FontManager.mergeFontStyle(node.getStyle(), fontStack));
        FontManager.applyFontFamilyToTextNodes(node, fontStack);
    }

    /**
     * Null becomes ""; Locale.ROOT keeps the lowercasing independent of the default locale.
     */
    private String resolveCurrentLanguageCode() {
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        return langCode == null ? "" : langCode.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Besides swapping the stylesheet, this recolours the back icon for contrast and reapplies the
     * language font stack afterwards.
     */
    private void applyTheme(String mode) {
        Scene scene = rootBox == null ? null : rootBox.getScene();
        if (scene == null) {
            return;
        }
        scene.getStylesheets().removeIf(sheet -> sheet.contains("chatReportReason-"));
        String css = "dark".equalsIgnoreCase(mode)
                ? "/messages/chatReportReason-dark.css"
                : "/messages/chatReportReason-light.css";
        scene.getStylesheets().add(getClass().getResource(css).toExternalForm());
        if (backIcon != null) {
            backIcon.setFill("dark".equalsIgnoreCase(mode) ? Color.web("#FFFFFF") : Color.web("#222222"));
        }
        applyChatReportReasonFontStackByLanguage();
    }

    /**
     * Prefers the global stage as the prompt's owner and falls back to the window showing this
     * screen.
     */
    private void notifyResult(String message, boolean success) {
        Stage stage = BelieveManager.getSessionManager().getStageGlobal();
        if (stage == null && rootBox != null && rootBox.getScene() != null && rootBox.getScene().getWindow() instanceof Stage owner) {
            stage = owner;
        }
        PromptBox.showNotification(
                stage,
                localized("message.chatroom.promptBox.sendMsgTitle", "提示"),
                message,
                success,
                360,
                90
        );
    }

    private String localized(String key, String fallback) {
        return StringUtils.defaultIfBlank(BelieveManager.getI18nUtil().get(key), fallback);
    }

    /**
     * The room title defaults to the target id, and the message list stays empty unless the chat
     * manager holds a ChatRoomController for that id. In that case its title is used, and its
     * snapshot is filtered by isReportHistoryMessage into an unmodifiable list.
     */
    private ChatReportFlowContext buildFlowContext() {
        String roomTitle = reportTargetId;
        List<MessageBubble> availableMessages = new ArrayList<>();
        if (BelieveManager.getChatManager() != null) {
            Object handler = BelieveManager.getChatManager().getChatRoom(reportTargetId);
            if (handler instanceof ChatRoomController controller) {
                roomTitle = controller.getReportDisplayTitle();
                availableMessages = controller.getReportableMessageSnapshot().stream()
                        .filter(ChatReportFlowContext::isReportHistoryMessage)
                        .toList();
            }
        }

        Stage currentStage = rootBox == null || rootBox.getScene() == null
                || !(rootBox.getScene().getWindow() instanceof Stage stage)
                ? BelieveManager.getSessionManager().getStageGlobal()
                : stage;

        // The flow owner is the window that owns this overlay, falling back to the current stage
        return new ChatReportFlowContext(
                reportTargetId,
                roomTitle,
                selectedReasonCode,
                overlayStage != null && overlayStage.getStage() != null && overlayStage.getStage().getOwner() != null
                        ? overlayStage.getStage().getOwner()
                        : currentStage,
                availableMessages
        );
    }

    /**
     * code is what selectReason stores; key and fallback give the row's label.
     */
    private record ReasonOption(String code, String key, String fallback) {
    }
}
