/*
 * Lets the user choose which chat messages go into a report. loadData takes a
 * ChatReportFlowContext, shows its room title and fills the list with its available messages. Each
 * cell reads its checked state from the context, and pressing a row toggles that bubble in the
 * context and redraws the list. Send writes the chosen bubbles back to the context in list order,
 * marks the selection applied, runs the applied callback and closes. Closing any other way first
 * runs the closed-without-apply callback. The callbacks and overlay stage are read only when the
 * screen closes, so they must be set before then.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.util.OverlayStage;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class ChatReportMessageSelectController {

    @FXML
    private VBox rootBox;

    @FXML
    private Label titleLabel;

    @FXML
    private Button cancelButton;

    @FXML
    private Button sendButton;

    @FXML
    private ListView<MessageBubble> messageListView;

    private OverlayStage overlayStage;
    /**
     * Holds the selection state that cells draw from and toggleSelection writes to; while it is
     * null, rows show unchecked and presses change nothing.
     */
    private ChatReportFlowContext context;
    private Runnable onSelectionApplied;
    private Runnable onClosedWithoutApply;
    /**
     * Set only by handleSend, so navigateBack can skip the closed-without-apply callback after a
     * send.
     */
    private boolean selectionApplied;

    @FXML
    public void initialize() {
        // The contains checks keep a class already set in the FXML from being added a second time.
        if (rootBox != null && !rootBox.getStyleClass().contains("report-message-select")) {
            rootBox.getStyleClass().add("report-message-select");
        }
        if (cancelButton != null && !cancelButton.getStyleClass().contains("title-left-button")) {
            cancelButton.getStyleClass().add("title-left-button");
        }
        applyLanguage();
        configureList();
        // The stylesheet goes on the scene, which may not exist yet during initialize; this
        // listener applies it whenever the box joins a new scene, and the runLater call covers a
        // scene attached by the time that call runs.
        if (rootBox != null) {
            rootBox.sceneProperty().addListener((obs, oldScene, newScene) -> {
                if (newScene != null) {
                    applyTheme(BelieveManager.getSessionManager().getStyleMode());
                }
            });
        }
        Platform.runLater(() -> applyTheme(BelieveManager.getSessionManager().getStyleMode()));
    }

    public void setOverlayStage(OverlayStage overlayStage) {
        this.overlayStage = overlayStage;
    }

    public void setOnSelectionApplied(Runnable onSelectionApplied) {
        this.onSelectionApplied = onSelectionApplied;
    }

    public void setOnClosedWithoutApply(Runnable onClosedWithoutApply) {
        this.onClosedWithoutApply = onClosedWithoutApply;
    }

    public void loadData(ChatReportFlowContext context) {
        this.context = context;
        if (titleLabel != null) {
            // A null context clears the title instead of leaving the previous room's title.
            titleLabel.setText(context == null ? "" : context.getRoomTitle());
        }
        // With a null context the list keeps its old items; refresh redraws the cells so each
        // check matches the context's current selection.
        if (messageListView != null && context != null) {
            messageListView.getItems().setAll(context.getAvailableMessages());
            messageListView.refresh();
        }
    }

    @FXML
    private void handleCancel() {
        navigateBack();
    }

    @FXML
    private void handleSend() {
        if (context != null && messageListView != null) {
            // Walks the list items rather than the context's selection, so the stored selection
            // follows display order, and a selected bubble that is not in the list is dropped.
            List<MessageBubble> selected = new ArrayList<>();
            for (MessageBubble bubble : messageListView.getItems()) {
                if (context.isMessageSelected(bubble)) {
                    selected.add(bubble);
                }
            }
            context.setSelectedMessages(selected);
        }
        // The flag is set even when context is null, so navigateBack never runs the
        // closed-without-apply callback after Send.
        selectionApplied = true;
        if (onSelectionApplied != null) {
            onSelectionApplied.run();
        }
        navigateBack();
    }

    /**
     * Returns true on every path, even when no window was found to close; with an overlay stage it
     * closes the overlay's Stage directly when one exists and otherwise uses the animated close.
     */
    public boolean navigateBack() {
        if (!selectionApplied && onClosedWithoutApply != null) {
            onClosedWithoutApply.run();
        }
        if (overlayStage != null) {
            if (overlayStage.getStage() != null) {
                overlayStage.getStage().close();
            } else {
                overlayStage.closeWithAnimation();
            }
            return true;
        }
        if (rootBox != null && rootBox.getScene() != null && rootBox.getScene().getWindow() instanceof Stage stage) {
            stage.close();
        }
        return true;
    }

    private void configureList() {
        if (messageListView == null) {
            return;
        }
        messageListView.setFocusTraversable(false);
        // Each updateItem call builds the whole row again, so the check state always comes from
        // the context at draw time, not from anything kept in the cell.
        messageListView.setCellFactory(listView -> new ListCell<>() {
            @Override
            protected void updateItem(MessageBubble item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused for other items while scrolling, so an empty cell must clear
                // both text and graphic.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }

                boolean selected = context != null && context.isMessageSelected(item);

                HBox row = new HBox(12);
                row.getStyleClass().add("report-message-row");
                // Own messages sit on the right with the check at the far right; other messages
                // start with the check on the left, and the spacer takes the leftover width.
                row.setAlignment(item.isSelf() ? Pos.CENTER_RIGHT : Pos.CENTER_LEFT);
                row.setFocusTraversable(false);

                StackPane checkPane = new StackPane();
                checkPane.getStyleClass().addAll("report-select-check", selected ? "selected" : "unselected");
                checkPane.setMinSize(32, 32);
                checkPane.setPrefSize(32, 32);
                checkPane.setMaxSize(32, 32);
                checkPane.setFocusTraversable(false);
                Label checkLabel = new Label(selected ? "✓" : "");
                checkLabel.getStyleClass().add("report-select-check-label");
                checkPane.getChildren().add(checkLabel);

                Label contentLabel = new Label(buildBubbleText(item));
                contentLabel.setWrapText(true);
                contentLabel.getStyleClass().addAll("report-message-bubble", item.isSelf() ? "self" : "other");
                contentLabel.setMaxWidth(240);
                contentLabel.setFocusTraversable(false);

                Region spacer = new Region();
                HBox.setHgrow(spacer, Priority.ALWAYS);
                if (item.isSelf()) {
                    row.getChildren().addAll(spacer, contentLabel, checkPane);
                } else {
                    row.getChildren().addAll(checkPane, contentLabel, spacer);
                }

                // After toggling, refresh redraws every visible cell; consuming the press keeps it
                // from reaching the cell and list behind the row.
                row.setOnMousePressed(event -> {
                    toggleSelection(item);
                    messageListView.refresh();
                    event.consume();
                });

                // GRAPHIC_ONLY stops the cell from showing any text next to the row.
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                setGraphic(row);
            }
        });
    }

    /**
     * Works on a copy of the selection and replaces it through setSelectedMessages. Bubbles are
     * matched by resolveSelectionKey, not by object identity. Example: with A and B selected,
     * pressing B leaves [A], and pressing C then gives [A, C]. removeIf drops every entry with the
     * same key.
     */
    private void toggleSelection(MessageBubble bubble) {
        if (context == null || bubble == null) {
            return;
        }
        // Deselect when a bubble with the same key is already selected, otherwise select it
        List<MessageBubble> next = new ArrayList<>(context.getSelectedMessages());
        String targetKey = ChatReportFlowContext.resolveSelectionKey(bubble);
        boolean removed = next.removeIf(item -> ChatReportFlowContext.resolveSelectionKey(item).equals(targetKey));
        if (!removed) {
            next.add(bubble);
        }
        context.setSelectedMessages(next);
    }

    /**
     * The type is null-safe, trimmed and lowercased, so null, "Image" and " image " are all
     * handled. A "reply" whose quote is not blank shows the quote, a line break and then the
     * content, with a null content becoming "". Other text with a blank content falls back to the
     * empty-message label.
     */
    private String buildBubbleText(MessageBubble bubble) {
        String type = StringUtils.defaultString(bubble.getMessageType()).trim().toLowerCase();
        if ("image".equals(type)) {
            return localized("message.chatroom.report.imageMessage", "[Image]");
        }
        if ("video".equals(type)) {
            return localized("message.chatroom.report.videoMessage", "[Video]");
        }
        if ("doc".equals(type)) {
            return localized("message.chatroom.report.fileMessage", "[File]");
        }
        if ("reply".equals(type) && StringUtils.isNotBlank(bubble.getQuotedContent())) {
            return StringUtils.defaultString(bubble.getQuotedContent()) + "\n" + StringUtils.defaultString(bubble.getContent());
        }
        return StringUtils.defaultIfBlank(bubble.getContent(), localized("message.chatroom.report.emptyMessage", "[Message]"));
    }

    private void applyLanguage() {
        if (cancelButton != null) {
            cancelButton.setText(localized("message.chatroomGroup.cancelBtn", "Cancel"));
        }
        if (sendButton != null) {
            sendButton.setText(localized("message.chatroom.report.send", "Send"));
        }
    }

    /**
     * Removes every sheet containing "chatReportReason-" before adding one, so switching modes
     * never stacks both; any mode other than "dark" in any case, null included, gets the light
     * sheet.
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
    }

    /**
     * A missing or blank translation falls back to the given English text.
     */
    private String localized(String key, String fallback) {
        String value = BelieveManager.getI18nUtil().get(key);
        return StringUtils.defaultIfBlank(value, fallback);
    }
}
