/*
 * Builds and runs a modal JavaFX picker for choosing whom to invite to a multi-party call. People
 * can come from local candidates (chat-room members, or the contact list and roster), from server
 * search results, or from numbers typed on a keypad. The public show overloads all funnel into
 * showInternal, which loads candidates once, wraps them in a SelectionModel and builds the layout.
 * Every selection change then rebuilds the chips, counter, start button and filtered candidate
 * list from that model plus a shared set of manual numbers. Search filters locally at once and,
 * after a 500 ms pause, queries the server on a daemon thread, merging results back on the FX
 * thread only if no newer keystroke arrived. Identities are compared as lowercased,
 * resource-stripped keys, so one person found in several sources appears once and excluded
 * identities stay out.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.dao.VCardInfoDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.MUCItemMember;
import com.zentaria.f914.models.UserInfo;
import com.zentaria.f914.models.VCardInfo;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.SipConferenceParticipantLimit;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.jxmpp.jid.BareJid;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 多人通話預覽框。
 * 讓使用者從聊天室成員、聯絡人或撥號盤輸入的號碼中挑選要邀請的對象。
 */
public final class MultiCallPreviewDialog {

    private static final Logger logger = LoggerFactory.getLogger(MultiCallPreviewDialog.class);

    /**
     * Not instantiable; every entry point is static.
     */
    private MultiCallPreviewDialog() {
    }

    /**
     * Simplest form: the owner is the session's global stage, nothing is excluded and no callback
     * is given, so the start button only shows a notification before closing.
     */
    public static void show(String roomId, String roomTitle, boolean isGroup) {
        show(roomId, roomTitle, isGroup, BelieveManager.getSessionManager().getStageGlobal(), Set.of(), null);
    }

    public static void show(String roomId, String roomTitle, boolean isGroup, Window ownerWindow) {
        show(roomId, roomTitle, isGroup, ownerWindow, Set.of(), null);
    }

    /**
     * The invite cap comes from SipConferenceParticipantLimit.resolveMaxInvitees(), and selections
     * are reported as plain jids. The keypad tab is hidden in this mode because manual numbers
     * cannot be expressed in that list.
     */
    public static void show(String roomId, String roomTitle, boolean isGroup, Window ownerWindow,
                            Set<String> excludedJids, Consumer<List<String>> onConfirm) {
        show(roomId, roomTitle, isGroup, ownerWindow, excludedJids, SipConferenceParticipantLimit.resolveMaxInvitees(), onConfirm);
    }

    public static void show(String roomId, String roomTitle, boolean isGroup, Window ownerWindow,
                            Set<String> excludedJids, int maxSelection, Consumer<List<String>> onConfirm) {
        showInternal(roomId, roomTitle, isGroup, ownerWindow, excludedJids, maxSelection, onConfirm, null);
    }

    /**
     * Same dialog, but the callback receives MultiCallInviteTarget entries, so keypad numbers are
     * delivered as well as picked contacts.
     */
    public static void showTargets(String roomId, String roomTitle, boolean isGroup, Window ownerWindow,
                                   Set<String> excludedJids, int maxSelection,
                                   Consumer<List<MultiCallInviteTarget>> onConfirmTargets) {
        showInternal(roomId, roomTitle, isGroup, ownerWindow, excludedJids, maxSelection, null, onConfirmTargets);
    }

    /**
     * If onConfirm is non-null it takes precedence over onConfirmTargets; if both are null the
     * start button only notifies. The selection model, the manual-number set, the search sequence
     * and the debounce are created per call and shared by the lambdas below, so each open dialog
     * has its own state.
     */
    private static void showInternal(String roomId, String roomTitle, boolean isGroup, Window ownerWindow,
                                     Set<String> excludedJids, int maxSelection,
                                     Consumer<List<String>> onConfirm,
                                     Consumer<List<MultiCallInviteTarget>> onConfirmTargets) {
        String normalizedRoomId = StringUtils.trimToEmpty(roomId);
        // Negative caps are clamped to 0, and a cap of 0 blocks every addition because any count
        // is >= 0.
        int effectiveMaxSelection = normalizeMaxSelection(maxSelection);
        // Only the start button's notice uses this owner (the caller's window when it is a Stage,
        // else the global stage); the limit and invalid-number notices in this class always use
        // the global stage.
        Stage notificationOwner = ownerWindow instanceof Stage stage
                ? stage
                : BelieveManager.getSessionManager().getStageGlobal();
        Stage stage = new Stage();
        stage.initModality(Modality.WINDOW_MODAL);
        // initOwner must be called before show and is skipped when no owner was passed.
        if (ownerWindow != null) {
            stage.initOwner(ownerWindow);
        }
        stage.setTitle(i18n("sip.multi.dialog.title", "多人通話"));
        stage.setResizable(false);

        // Only a style mode equal to "dark" in any case selects the dark palette; any other value,
        // including null, gives the light one.
        boolean dark = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
        Palette palette = Palette.of(dark);

        // Candidates are loaded synchronously on the calling thread before the window appears, so
        // database and roster lookups delay opening.
        SelectionModel selectionModel = new SelectionModel(loadCandidates(normalizedRoomId, roomTitle, isGroup, excludedJids));
        // Keypad numbers are kept in insertion order, separate from the model. They count toward
        // the same cap and are listed after contacts in chips and targets.
        LinkedHashSet<String> manualInviteNumbers = new LinkedHashSet<>();
        // Incremented on every search edit; a background result is applied only if its id still
        // equals the current value.
        AtomicLong remoteSearchSequence = new AtomicLong();
        // One debounce per dialog. Each edit restarts it, so only a 500 ms pause in typing
        // triggers a server search.
        PauseTransition remoteSearchDebounce = new PauseTransition(Duration.millis(500));

        BorderPane root = new BorderPane();
        root.setPadding(new Insets(18));
        root.setStyle("-fx-background-color: " + palette.surface + ";"
                + "-fx-background-radius: 16;"
                + "-fx-border-color: " + palette.border + ";"
                + "-fx-border-radius: 16;"
                + "-fx-border-width: 1;");

        Label titleLabel = new Label(i18n("sip.multi.dialog.title", "多人通話"));
        titleLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: " + palette.textPrimary + ";");

        String subtitleKey = isGroup ? "sip.multi.dialog.subtitle.group" : "sip.multi.dialog.subtitle.single";
        String subtitleFallback = isGroup ? "從目前聊天室成員中預覽多人通話版型" : "從聯絡人名單中預覽多人通話版型";
        Label subtitleLabel = new Label(i18n(subtitleKey, subtitleFallback));
        subtitleLabel.setWrapText(true);
        subtitleLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: " + palette.textSecondary + ";");

        TextField searchField = new TextField();
        searchField.setPromptText(i18n("sip.multi.dialog.search.prompt", "搜尋名稱或帳號"));
        searchField.setStyle("-fx-background-color: " + palette.inputBackground + ";"
                + "-fx-background-radius: 10;"
                + "-fx-border-color: " + palette.border + ";"
                + "-fx-border-radius: 10;"
                + "-fx-text-fill: " + palette.textPrimary + ";"
                + "-fx-prompt-text-fill: " + palette.textMuted + ";");

        Label selectedLabel = new Label(i18n("sip.multi.dialog.selected", "已選成員"));
        selectedLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: " + palette.textSecondary + ";");

        Label selectedCountLabel = new Label();
        selectedCountLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: " + palette.accent + "; -fx-font-weight: bold;");

        FlowPane selectedFlow = new FlowPane();
        selectedFlow.setHgap(8);
        selectedFlow.setVgap(8);
        selectedFlow.setPrefWrapLength(420);

        HBox selectedHeader = new HBox(8, selectedLabel, selectedCountLabel);
        selectedHeader.setAlignment(Pos.CENTER_LEFT);

        VBox selectedSection = new VBox(10, selectedHeader, selectedFlow);

        VBox candidateListBox = new VBox(8);
        candidateListBox.setPadding(new Insets(4, 0, 4, 0));

        ScrollPane listScrollPane = new ScrollPane(candidateListBox);
        listScrollPane.setFitToWidth(true);
        listScrollPane.setPannable(true);
        listScrollPane.setStyle("-fx-background: transparent; -fx-background-color: transparent;");
        listScrollPane.setPrefViewportHeight(340);

        Button contactsTabButton = new Button(i18n("sip.multi.dialog.tab.contacts", "通訊錄"));
        Button keypadTabButton = new Button(i18n("sip.multi.dialog.tab.keypad", "撥號盤"));
        HBox tabBar = new HBox(8, contactsTabButton, keypadTabButton);
        tabBar.setAlignment(Pos.CENTER_LEFT);

        VBox contactPane = new VBox(12, searchField, listScrollPane);
        VBox.setVgrow(listScrollPane, Priority.ALWAYS);

        TextField manualNumberField = new TextField();
        manualNumberField.setPromptText(i18n("sip.multi.dialog.keypad.placeholder", "輸入要新增通話的號碼"));
        manualNumberField.setStyle("-fx-background-color: " + palette.inputBackground + ";"
                + "-fx-background-radius: 10;"
                + "-fx-border-color: " + palette.border + ";"
                + "-fx-border-radius: 10;"
                + "-fx-text-fill: " + palette.textPrimary + ";"
                + "-fx-prompt-text-fill: " + palette.textMuted + ";");
        Button addManualNumberButton = new Button(i18n("sip.multi.dialog.keypad.add", "加入號碼"));
        addManualNumberButton.setStyle(buttonStyle(palette, true));
        GridPane manualDialGrid = buildManualDialGrid(manualNumberField, palette);
        VBox manualPane = new VBox(14, manualNumberField, manualDialGrid, addManualNumberButton);
        manualPane.setAlignment(Pos.TOP_CENTER);
        // The keypad pane starts hidden and unmanaged, so the StackPane lays out only the contact
        // pane. The tab handlers flip both flags together so the hidden pane takes no space.
        manualPane.setVisible(false);
        manualPane.setManaged(false);

        StackPane targetPane = new StackPane(contactPane, manualPane);
        VBox.setVgrow(targetPane, Priority.ALWAYS);

        Label helperLabel = new Label(i18n("sip.multi.dialog.note", "選擇要加入目前通話的成員，系統會依序發起邀請。"));
        helperLabel.setWrapText(true);
        helperLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: " + palette.textSecondary + ";");

        Button cancelButton = new Button(i18n("sip.multi.dialog.cancel", "取消"));
        cancelButton.setOnAction(event -> stage.close());
        cancelButton.setStyle(buttonStyle(palette, false));

        Button startButton = new Button();
        startButton.setStyle(buttonStyle(palette, true));
        // Whichever branch runs, the stage closes afterwards, so a callback is invoked at most
        // once per dialog.
        startButton.setOnAction(event -> {
            if (onConfirm != null) {
                // Only contact selections are passed, in model order; manual numbers are not part
                // of this list.
                List<String> selectedJids = new ArrayList<>();
                for (CandidateState state : selectionModel.selectedStates()) {
                    selectedJids.add(state.jid());
                }
                onConfirm.accept(selectedJids);
            } else if (onConfirmTargets != null) {
                // Contacts come first and manual numbers after them (see buildInviteTargets).
                onConfirmTargets.accept(buildInviteTargets(selectionModel, manualInviteNumbers));
            } else {
                PromptBox.showNotification(
                        notificationOwner,
                        i18n("message.chatroom.promptBox.sendMsgTitle", "提示"),
                        i18n("sip.multi.dialog.mock.notice", "多人通話功能尚未接線，這裡先提供 UI 預覽。"),
                        true,
                        340,
                        96
                );
            }
            stage.close();
        });

        // Rebuilds all selection UI from current state. Example: two contacts and one number with
        // a cap of 5 give "3/5" and a start label with " (3)"; zero selections disable the start
        // button.
        Runnable refreshSelectionUi = () -> {
            List<CandidateState> selected = selectionModel.selectedStates();
            int totalSelected = selected.size() + manualInviteNumbers.size();
            selectedCountLabel.setText(totalSelected + "/" + effectiveMaxSelection);
            selectedFlow.getChildren().setAll(buildSelectedChips(selected, selectionModel, manualInviteNumbers, palette, candidateListBox, searchField.getText(), selectedFlow, selectedCountLabel, startButton, effectiveMaxSelection));
            String startText = i18n("sip.multi.dialog.start", "開始多人通話");
            if (totalSelected > 0) {
                startText = startText + " (" + totalSelected + ")";
            }
            startButton.setText(startText);
            startButton.setDisable(totalSelected == 0);
            rebuildCandidateList(candidateListBox, selectionModel, manualInviteNumbers, palette, searchField.getText(), selectedFlow, selectedCountLabel, startButton, effectiveMaxSelection);
        };

        // These listeners cover only the initially loaded states. States added later by remote
        // search get no such listener, and their row and chip clicks refresh through
        // refreshSelectedTargetUi instead.
        selectionModel.states().forEach(state -> state.selectedProperty().addListener((obs, oldValue, newValue) -> refreshSelectionUi.run()));

        // The local filter runs immediately on every edit, using the raw new text; the server
        // search is only scheduled.
        searchField.textProperty().addListener((obs, oldValue, newValue) -> {
            rebuildCandidateList(candidateListBox, selectionModel, manualInviteNumbers, palette, newValue, selectedFlow, selectedCountLabel, startButton, effectiveMaxSelection);
            scheduleRemoteCandidateSearch(newValue, selectionModel, manualInviteNumbers, remoteSearchDebounce, remoteSearchSequence,
                    normalizedRoomId, excludedJids, candidateListBox, palette, selectedFlow, selectedCountLabel, startButton, effectiveMaxSelection, searchField);
        });

        // Reads the current search text at click time so the rebuilt list keeps the active filter.
        addManualNumberButton.setOnAction(event -> addManualNumberTarget(
                manualNumberField,
                manualInviteNumbers,
                selectionModel,
                palette,
                candidateListBox,
                searchField,
                selectedFlow,
                selectedCountLabel,
                startButton,
                effectiveMaxSelection
        ));

        contactsTabButton.setOnAction(event -> {
            contactPane.setVisible(true);
            contactPane.setManaged(true);
            manualPane.setVisible(false);
            manualPane.setManaged(false);
            applyTabStyle(contactsTabButton, keypadTabButton, palette);
        });
        keypadTabButton.setOnAction(event -> {
            contactPane.setVisible(false);
            contactPane.setManaged(false);
            manualPane.setVisible(true);
            manualPane.setManaged(true);
            applyTabStyle(keypadTabButton, contactsTabButton, palette);
            manualNumberField.requestFocus();
        });
        // The contacts tab starts active, matching the initial pane visibility.
        applyTabStyle(contactsTabButton, keypadTabButton, palette);
        // The jid-only callback cannot receive manual numbers, so the keypad is not offered.
        if (onConfirm != null) {
            keypadTabButton.setVisible(false);
            keypadTabButton.setManaged(false);
        }

        HBox footerButtons = new HBox(10, cancelButton, startButton);
        footerButtons.setAlignment(Pos.CENTER_RIGHT);

        VBox content = new VBox(
                14,
                titleLabel,
                subtitleLabel,
                tabBar,
                selectedSection,
                targetPane,
                helperLabel,
                footerButtons
        );
        root.setCenter(content);

        Scene scene = new Scene(root, 500, 660);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);
        stage.setAlwaysOnTop(true);
        // Runs once before showing so the counter, start button and list are filled on first
        // paint; the selection listeners fire only on later changes.
        refreshSelectionUi.run();
        stage.show();
        stage.toFront();
        stage.requestFocus();
    }

    /**
     * Contact chips come first, then manual-number chips. Each remove button captures filterText
     * as it was when the chips were built and uses it for the refresh it triggers.
     */
    private static List<Node> buildSelectedChips(List<CandidateState> selected, SelectionModel selectionModel, Set<String> manualInviteNumbers, Palette palette, VBox candidateListBox, String filterText, FlowPane selectedFlow, Label selectedCountLabel, Button startButton, int maxSelection) {
        List<Node> chips = new ArrayList<>();
        for (CandidateState state : selected) {
            Label nameLabel = new Label(state.displayName());
            nameLabel.setStyle("-fx-text-fill: " + palette.textPrimary + "; -fx-font-size: 12px; -fx-font-weight: bold;");

            Button removeButton = new Button("×");
            removeButton.setFocusTraversable(false);
            removeButton.setStyle("-fx-background-color: transparent; -fx-text-fill: " + palette.textSecondary + "; -fx-font-size: 12px; -fx-cursor: hand;");
            removeButton.setOnAction(event -> {
                // Clearing the property updates SelectionModel's key set through its listener, so
                // the following refresh sees the reduced count.
                state.setSelected(false);
                refreshSelectedTargetUi(selectionModel, manualInviteNumbers, palette, candidateListBox, filterText, selectedFlow, selectedCountLabel, startButton, maxSelection);
            });

            HBox chip = new HBox(6, nameLabel, removeButton);
            chip.setAlignment(Pos.CENTER_LEFT);
            chip.setPadding(new Insets(6, 10, 6, 10));
            chip.setStyle("-fx-background-color: " + palette.chipBackground + ";"
                    + "-fx-background-radius: 999;"
                    + "-fx-border-color: " + palette.border + ";"
                    + "-fx-border-radius: 999;");
            chips.add(chip);
        }
        for (String manualNumber : manualInviteNumbers) {
            Label nameLabel = new Label(displayManualInviteNumber(manualNumber));
            nameLabel.setStyle("-fx-text-fill: " + palette.textPrimary + "; -fx-font-size: 12px; -fx-font-weight: bold;");

            Button removeButton = new Button("×");
            removeButton.setFocusTraversable(false);
            removeButton.setStyle("-fx-background-color: transparent; -fx-text-fill: " + palette.textSecondary + "; -fx-font-size: 12px; -fx-cursor: hand;");
            removeButton.setOnAction(event -> {
                // The number is removed by its exact stored string, which is the normalized form
                // added by addManualNumberTarget.
                manualInviteNumbers.remove(manualNumber);
                refreshSelectedTargetUi(selectionModel, manualInviteNumbers, palette, candidateListBox, filterText, selectedFlow, selectedCountLabel, startButton, maxSelection);
            });

            HBox chip = new HBox(6, nameLabel, removeButton);
            chip.setAlignment(Pos.CENTER_LEFT);
            chip.setPadding(new Insets(6, 10, 6, 10));
            chip.setStyle("-fx-background-color: " + palette.chipBackground + ";"
                    + "-fx-background-radius: 999;"
                    + "-fx-border-color: " + palette.border + ";"
                    + "-fx-border-radius: 999;");
            chips.add(chip);
        }
        return chips;
    }

    private static void rebuildCandidateList(VBox candidateListBox, SelectionModel selectionModel,
                                             Set<String> manualInviteNumbers,
                                             Palette palette,
                                             String keyword,
                                             FlowPane selectedFlow,
                                             Label selectedCountLabel,
                                             Button startButton,
                                             int maxSelection) {
        // CandidateState.matches compares against lowercased fields and expects the keyword
        // already lowercased, so trimming and lowercasing happen here once.
        String filter = StringUtils.trimToEmpty(keyword).toLowerCase(Locale.ROOT);
        List<Node> rows = new ArrayList<>();
        for (CandidateState state : selectionModel.states()) {
            if (!state.matches(filter)) {
                continue;
            }
            // Rows receive the raw keyword, not the lowercased filter; they pass it on to later
            // refreshes, which normalize it again.
            rows.add(buildCandidateRow(state, selectionModel, manualInviteNumbers, palette, candidateListBox, keyword, selectedFlow, selectedCountLabel, startButton, maxSelection));
        }

        // With no matching rows a placeholder is shown; its text depends on whether a filter is
        // active, telling "nothing loaded" apart from "nothing matches".
        if (rows.isEmpty()) {
            Label emptyLabel = new Label(i18n(
                    StringUtils.isBlank(filter) ? "sip.multi.dialog.empty" : "sip.multi.dialog.empty.filtered",
                    StringUtils.isBlank(filter) ? "目前沒有可顯示的成員" : "沒有符合搜尋條件的成員"));
            emptyLabel.setWrapText(true);
            emptyLabel.setStyle("-fx-text-fill: " + palette.textSecondary + "; -fx-font-size: 12px;");

            StackPane emptyPane = new StackPane(emptyLabel);
            emptyPane.setPadding(new Insets(28, 12, 28, 12));
            emptyPane.setStyle("-fx-background-color: " + palette.panelBackground + ";"
                    + "-fx-background-radius: 12;"
                    + "-fx-border-color: " + palette.border + ";"
                    + "-fx-border-radius: 12;");
            rows.add(emptyPane);
        }

        // The whole list is replaced with fresh nodes and handlers each time; rows are never
        // updated in place.
        candidateListBox.getChildren().setAll(rows);
    }

    private static Node buildCandidateRow(CandidateState state, SelectionModel selectionModel,
                                          Set<String> manualInviteNumbers,
                                          Palette palette,
                                          VBox candidateListBox,
                                          String keyword,
                                          FlowPane selectedFlow,
                                          Label selectedCountLabel,
                                          Button startButton,
                                          int maxSelection) {
        // Shows the first letter of the name from CandidateState.initials on a soft accent circle.
        Circle avatarCircle = new Circle(18, Color.web(palette.accentSoft));
        Label avatarLabel = new Label(state.initials());
        avatarLabel.setStyle("-fx-text-fill: " + palette.accent + "; -fx-font-size: 12px; -fx-font-weight: bold;");
        StackPane avatarPane = new StackPane(avatarCircle, avatarLabel);
        avatarPane.setMinSize(36, 36);
        avatarPane.setPrefSize(36, 36);

        Label nameLabel = new Label(state.displayName());
        nameLabel.setStyle("-fx-text-fill: " + palette.textPrimary + "; -fx-font-size: 13px; -fx-font-weight: bold;");

        Label jidLabel = new Label(state.subtitle());
        jidLabel.setStyle("-fx-text-fill: " + palette.textSecondary + "; -fx-font-size: 11px;");

        VBox textBox = new VBox(4, nameLabel, jidLabel);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Badge text and colours are read from the selection state at build time; they are not
        // bound, so rows rely on being rebuilt after each change.
        Label statusLabel = new Label(state.isSelected()
                ? i18n("sip.multi.dialog.selected.badge", "已加入")
                : i18n("sip.multi.dialog.add.badge", "加入"));
        statusLabel.setStyle("-fx-text-fill: " + (state.isSelected() ? palette.accent : palette.textSecondary) + ";"
                + "-fx-font-size: 11px; -fx-font-weight: bold;");

        HBox row = new HBox(12, avatarPane, textBox, spacer, statusLabel);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(12));
        row.setStyle("-fx-background-color: " + (state.isSelected() ? palette.selectedRow : palette.panelBackground) + ";"
                + "-fx-background-radius: 14;"
                + "-fx-border-color: " + (state.isSelected() ? palette.accentSoft : palette.border) + ";"
                + "-fx-border-radius: 14;"
                + "-fx-border-width: 1;");

        // A click toggles selection. The cap applies only when selecting, and deselecting is
        // always allowed. Example: with a cap of 3 and two contacts plus one number chosen, 3 >= 3
        // shows the notice and nothing changes.
        row.setOnMouseClicked(event -> {
            boolean next = !state.isSelected();
            if (next && selectionModel.selectedCount() + manualInviteNumbers.size() >= maxSelection) {
                PromptBox.showNotification(
                        BelieveManager.getSessionManager().getStageGlobal(),
                        i18n("message.chatroom.promptBox.sendMsgTitle", "提示"),
                        i18n("sip.multi.dialog.limit.notice", "本次多人通話最多可邀請 {0} 位成員。", maxSelection),
                        true,
                        320,
                        90
                );
                return;
            }
            state.setSelected(next);
            refreshSelectedTargetUi(selectionModel, manualInviteNumbers, palette, candidateListBox, keyword, selectedFlow, selectedCountLabel, startButton, maxSelection);
        });
        return row;
    }

    /**
     * Lays 12 keys into 3 columns: index i goes to column i % 3 and row i / 3, so "+" at index 9
     * lands at column 0, row 3 and "#" at column 2, row 3. The delete button fills row 4 across
     * all three columns.
     */
    private static GridPane buildManualDialGrid(TextField manualNumberField, Palette palette) {
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setAlignment(Pos.CENTER);
        String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "+", "0", "#"};
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            Button button = new Button(key);
            button.setFocusTraversable(false);
            button.setMinSize(56, 40);
            button.setPrefSize(56, 40);
            button.setStyle("-fx-background-color: " + palette.panelBackground + ";"
                    + "-fx-text-fill: " + palette.textPrimary + ";"
                    + "-fx-font-size: 16px;"
                    + "-fx-font-weight: bold;"
                    + "-fx-background-radius: 18;"
                    + "-fx-border-color: " + palette.border + ";"
                    + "-fx-border-radius: 18;");
            // Appends to the end of the field, regardless of caret position or selection.
            button.setOnAction(event -> manualNumberField.appendText(key));
            grid.add(button, i % 3, i / 3);
        }
        Button deleteButton = new Button(i18n("sip.dial.delete", "刪除"));
        deleteButton.setFocusTraversable(false);
        deleteButton.setMinSize(188, 36);
        deleteButton.setStyle(buttonStyle(palette, false));
        // Removes the last character and puts the caret at the end; does nothing on an empty
        // field.
        deleteButton.setOnAction(event -> {
            String value = manualNumberField.getText();
            if (StringUtils.isNotEmpty(value)) {
                manualNumberField.setText(value.substring(0, value.length() - 1));
                manualNumberField.positionCaret(manualNumberField.getText().length());
            }
        });
        grid.add(deleteButton, 0, 4, 3, 1);
        return grid;
    }

    /**
     * Steps run in order: normalize, validate, check the cap, then add. A duplicate number is
     * absorbed by the set, so it gives no second chip, though the field is still cleared. At the
     * cap, even a duplicate gets the limit notice.
     */
    private static void addManualNumberTarget(TextField manualNumberField, Set<String> manualInviteNumbers,
                                              SelectionModel selectionModel, Palette palette,
                                              VBox candidateListBox, TextField searchField,
                                              FlowPane selectedFlow, Label selectedCountLabel,
                                              Button startButton, int maxSelection) {
        // A null field is read as empty, which fails validation and returns before the field is
        // used again.
        String manualNumber = normalizeManualInviteNumber(manualNumberField == null ? "" : manualNumberField.getText());
        if (!isValidManualInviteNumber(manualNumber)) {
            PromptBox.showNotification(
                    BelieveManager.getSessionManager().getStageGlobal(),
                    i18n("message.chatroom.promptBox.sendMsgTitle", "提示"),
                    i18n("sip.multi.dialog.keypad.invalid", "請輸入有效號碼；新增通話撥號盤不支援二次撥號符號。"),
                    true,
                    340,
                    96
            );
            return;
        }
        if (selectionModel.selectedCount() + manualInviteNumbers.size() >= maxSelection) {
            PromptBox.showNotification(
                    BelieveManager.getSessionManager().getStageGlobal(),
                    i18n("message.chatroom.promptBox.sendMsgTitle", "提示"),
                    i18n("sip.multi.dialog.limit.notice", "本次多人通話最多可邀請 {0} 位成員。", maxSelection),
                    true,
                    320,
                    90
            );
            return;
        }

        manualInviteNumbers.add(manualNumber);
        manualNumberField.clear();
        refreshSelectedTargetUi(selectionModel, manualInviteNumbers, palette, candidateListBox, searchField.getText(),
                selectedFlow, selectedCountLabel, startButton, maxSelection);
    }

    /**
     * Does the same work as the refreshSelectionUi lambda, but takes every widget as a parameter
     * so handlers built outside showInternal can call it.
     */
    private static void refreshSelectedTargetUi(SelectionModel selectionModel, Set<String> manualInviteNumbers,
                                                Palette palette, VBox candidateListBox, String filterText,
                                                FlowPane selectedFlow, Label selectedCountLabel,
                                                Button startButton, int maxSelection) {
        // The total counts both contact selections and manual numbers, matching the cap checks in
        // the row and keypad handlers.
        int totalSelected = selectionModel.selectedCount() + manualInviteNumbers.size();
        selectedFlow.getChildren().setAll(buildSelectedChips(selectionModel.selectedStates(), selectionModel,
                manualInviteNumbers, palette, candidateListBox, filterText, selectedFlow, selectedCountLabel,
                startButton, maxSelection));
        rebuildCandidateList(candidateListBox, selectionModel, manualInviteNumbers, palette, filterText,
                selectedFlow, selectedCountLabel, startButton, maxSelection);
        selectedCountLabel.setText(totalSelected + "/" + maxSelection);
        String startText = i18n("sip.multi.dialog.start", "開始多人通話");
        if (totalSelected > 0) {
            startText = startText + " (" + totalSelected + ")";
        }
        startButton.setText(startText);
        startButton.setDisable(totalSelected == 0);
    }

    /**
     * Contact targets carry the jid and the displayed name, which includes any appended user
     * number; manual targets carry the normalized number as stored.
     */
    private static List<MultiCallInviteTarget> buildInviteTargets(SelectionModel selectionModel,
                                                                  Set<String> manualInviteNumbers) {
        List<MultiCallInviteTarget> targets = new ArrayList<>();
        for (CandidateState state : selectionModel.selectedStates()) {
            targets.add(MultiCallInviteTarget.contact(state.jid(), state.displayName()));
        }
        for (String manualNumber : manualInviteNumbers) {
            targets.add(MultiCallInviteTarget.manualNumber(manualNumber));
        }
        return targets;
    }

    /**
     * For display only: strips a leading "sip:", then cuts at the first "@" and the first ";"
     * unless either is at index 0. Example: "sip:1234@host;x=y" becomes "1234". If nothing is
     * left, the trimmed input is shown instead.
     */
    private static String displayManualInviteNumber(String manualNumber) {
        String displayValue = stripSipPrefixForDisplay(manualNumber);
        int atIndex = displayValue.indexOf('@');
        if (atIndex > 0) {
            displayValue = displayValue.substring(0, atIndex);
        }
        int parameterIndex = displayValue.indexOf(';');
        if (parameterIndex > 0) {
            displayValue = displayValue.substring(0, parameterIndex);
        }
        return StringUtils.defaultIfBlank(StringUtils.trimToEmpty(displayValue), StringUtils.trimToEmpty(manualNumber));
    }

    /**
     * Case-insensitive check, so "SIP:" is also stripped; only the first four characters are
     * removed.
     */
    private static String stripSipPrefixForDisplay(String value) {
        String displayValue = StringUtils.trimToEmpty(value);
        if (StringUtils.startsWithIgnoreCase(displayValue, "sip:")) {
            return displayValue.substring(4);
        }
        return displayValue;
    }

    /**
     * Normalizes again so raw input is accepted too. After whitespace removal the value must be 2
     * to 32 characters of digits, "+", "#", "*" or "-". Example: "12 34" passes as "1234"; "1" is
     * too short; "12,3" and "12;3" are rejected.
     */
    private static boolean isValidManualInviteNumber(String manualNumber) {
        String normalized = normalizeManualInviteNumber(manualNumber);
        return StringUtils.isNotBlank(normalized)
                && !StringUtils.containsAny(normalized, ',', ';')
                && normalized.matches("[0-9+#*\\-\s]{2,32}");
    }

    private static String normalizeManualInviteNumber(String manualNumber) {
        // Removes all whitespace, not only at the ends: " 09 12-3 " becomes "0912-3".
        return StringUtils.trimToEmpty(manualNumber).replaceAll("\\s+", "");
    }

    /**
     * The active tab gets the filled accent style and the inactive one the outlined panel style;
     * both keep the same padding so the buttons do not shift.
     */
    private static void applyTabStyle(Button active, Button inactive, Palette palette) {
        active.setStyle("-fx-background-color: " + palette.accent + ";"
                + "-fx-text-fill: white;"
                + "-fx-font-size: 13px;"
                + "-fx-font-weight: bold;"
                + "-fx-background-radius: 999;"
                + "-fx-padding: 7 14 7 14;");
        inactive.setStyle("-fx-background-color: " + palette.panelBackground + ";"
                + "-fx-text-fill: " + palette.textSecondary + ";"
                + "-fx-font-size: 13px;"
                + "-fx-background-radius: 999;"
                + "-fx-border-color: " + palette.border + ";"
                + "-fx-border-radius: 999;"
                + "-fx-padding: 7 14 7 14;");
    }

    /**
     * Collects local candidates into a map keyed by lowercased jid, where putIfAbsent lets the
     * first source win. The exclusion keys here are built without the room id, so the room itself
     * can still be added as a candidate at the end.
     */
    private static List<CandidateState> loadCandidates(String roomId, String roomTitle, boolean isGroup, Set<String> excludedJids) {
        Map<String, CandidateState> states = new LinkedHashMap<>();
        // Self is skipped by case-insensitive comparison in each source.
        String selfJid = StringUtils.trimToEmpty(BelieveManager.getSessionManager().getStrUserBareJid());
        Set<String> excluded = buildExcludedIdentityKeys("", excludedJids);
        if (isGroup && StringUtils.isNotBlank(roomId)) {
            try {
                // Group mode: members come from the stored member table. Their jid is trimmed and
                // lowercased for the key but not resource-stripped, unlike addCandidate.
                List<MUCItemMember> members = MUCItemMemberDAO.findByRoomJid(roomId);
                for (MUCItemMember member : members) {
                    if (member == null) {
                        continue;
                    }
                    String jid = StringUtils.trimToEmpty(member.getJid());
                    if (StringUtils.isBlank(jid) || StringUtils.equalsIgnoreCase(jid, selfJid) || shouldExcludeIdentity(jid, excluded)) {
                        continue;
                    }
                    // Name falls back from nick to full name to the part before "@".
                    String name = StringUtils.firstNonBlank(member.getNick(), member.getFn(), shortUser(jid));
                    String orgInfo = resolveCachedCandidateOrg(jid);
                    states.putIfAbsent(jid.toLowerCase(Locale.ROOT), new CandidateState(jid, name, jid, orgInfo, false));
                }
            } catch (SQLException ex) {
                logger.warn("load multi-call group candidates failed roomId={}", roomId, ex);
            }
        } else {
            // One-to-one mode gathers from three sources in priority order: the session contact
            // list, the cached roster map, then the live roster. An exception at any point,
            // including getting the roster instance, ends this path with what was already added.
            try {
                RosterBelieve rosterBelieve = RosterBelieve.getInstanceFor(BelieveManager.getConnection());
                addContactListCandidates(states,
                        BelieveManager.getSessionManager().getContactList(),
                        selfJid,
                        excluded);
                addRosterCandidates(states,
                        safeRosterCacheValues(BelieveManager.getSessionManager().getRosterItemMap()),
                        selfJid,
                        excluded);
                addRosterCandidates(states, rosterBelieve.getEntries(), selfJid, excluded);
                // Only when all three sources produced nothing is the roster reloaded and read
                // once more.
                if (states.isEmpty()) {
                    rosterBelieve.reload();
                    addRosterCandidates(states, rosterBelieve.getEntries(), selfJid, excluded);
                }
            } catch (Exception ex) {
                logger.warn("load multi-call roster candidates failed roomId={}", roomId, ex);
            }
        }
        // In both modes the room id itself is appended as a candidate, named by roomTitle or else
        // by the part before "@", unless it is already present, is self, or is excluded.
        String roomKey = StringUtils.trimToEmpty(roomId).toLowerCase(Locale.ROOT);
        if (StringUtils.isNotBlank(roomKey)
                && !states.containsKey(roomKey)
                && !StringUtils.equalsIgnoreCase(roomId, selfJid)
                && !shouldExcludeIdentity(roomId, excluded)) {
            states.put(roomKey, new CandidateState(roomId, StringUtils.defaultIfBlank(roomTitle, shortUser(roomId)), roomId, "", false));
        }
        return new ArrayList<>(states.values());
    }

    /**
     * Package-visible helper that applies the dialog's contact-list filtering (skip titles, self
     * and excluded identities, dedupe case-insensitively) and returns the resulting jids in
     * contact-list order.
     */
    static List<String> collectContactCandidateJids(List<ContactItem> contacts, String selfJid, Set<String> excludedJids) {
        Map<String, CandidateState> states = new LinkedHashMap<>();
        addContactListCandidates(states, contacts, selfJid, buildExcludedIdentityKeys("", excludedJids));
        return states.values().stream()
                .map(CandidateState::jid)
                .toList();
    }

    /**
     * A null or empty map gives an empty list; otherwise the values are copied into a new list.
     */
    private static Collection<CivetRosterItem> safeRosterCacheValues(Map<BareJid, CivetRosterItem> rosterItemMap) {
        if (rosterItemMap == null || rosterItemMap.isEmpty()) {
            return List.of();
        }
        return new ArrayList<>(rosterItemMap.values());
    }

    private static void addContactListCandidates(Map<String, CandidateState> states,
                                                 List<ContactItem> contacts,
                                                 String selfJid,
                                                 Set<String> excluded) {
        if (contacts == null || contacts.isEmpty()) {
            return;
        }
        for (ContactItem item : contacts) {
            // Group-title rows in the contact list are headings, not people, so they are skipped.
            if (item == null || item.isGroupTitle()) {
                continue;
            }
            // The jid is the first non-blank of the string jid, the unescaped Jid, and the user
            // number; the display name falls back through name, nickname and user number.
            String jid = StringUtils.firstNonBlank(
                    item.getStrJid(),
                    item.getJid() == null ? null : item.getJid().asUnescapedString(),
                    item.getUserNO()
            );
            String name = StringUtils.firstNonBlank(item.getName(), item.getNickname(), item.getUserNO(), shortUser(jid));
            addCandidate(states, jid, name, resolveCandidateOrg(item, ""), selfJid, excluded);
        }
    }

    private static void addRosterCandidates(Map<String, CandidateState> states,
                                            Collection<CivetRosterItem> rosterItems,
                                            String selfJid,
                                            Set<String> excluded) {
        if (rosterItems == null || rosterItems.isEmpty()) {
            return;
        }
        List<CivetRosterItem> entries = new ArrayList<>(rosterItems);
        // Entries are sorted by full name, case-insensitively, with a null name treated as "" and
        // so sorted first. Since putIfAbsent keeps the first entry, this order decides which
        // duplicate supplies the name.
        entries.sort(Comparator.comparing(item -> StringUtils.defaultString(item.getFn()), String.CASE_INSENSITIVE_ORDER));
        for (CivetRosterItem item : entries) {
            if (item == null || StringUtils.isBlank(item.getJid())) {
                continue;
            }
            String name = StringUtils.firstNonBlank(item.getFn(), item.getRosternick(), item.getVcardnick(), item.getCivetno(), shortUser(item.getJid()));
            addCandidate(states, item.getJid(), name, resolveCachedCandidateOrg(item.getJid()), selfJid, excluded);
        }
    }

    private static void addCandidate(Map<String, CandidateState> states, String candidateJid, String displayName,
                                     String orgInfo, String selfJid, Set<String> excluded) {
        // The stored jid is normalized (lowercased, resource removed), so contact and roster
        // candidates keep a lowercase jid, unlike the group path.
        String jid = normalizeIdentity(candidateJid);
        if (StringUtils.isBlank(jid)
                || StringUtils.equalsIgnoreCase(jid, normalizeIdentity(selfJid))
                || shouldExcludeIdentity(jid, excluded)) {
            return;
        }
        // If no name was given, the part before "@" is used, then the jid itself.
        String name = StringUtils.firstNonBlank(displayName, shortUser(jid), jid);
        states.putIfAbsent(jid.toLowerCase(Locale.ROOT), new CandidateState(jid, name, jid, orgInfo, false));
    }

    /**
     * The organization comes from the business group and unit, else the company, else the
     * fallback. firstNonBlank returns null when every value is blank, and the CandidateState
     * methods that read the org accept null.
     */
    private static String resolveCandidateOrg(ContactItem contact, String fallbackOrg) {
        String fromContact = StringUtils.firstNonBlank(
                formatOrg(contact == null ? null : contact.getBg(), contact == null ? null : contact.getBu()),
                StringUtils.trimToEmpty(contact == null ? null : contact.getCompany())
        );
        return StringUtils.firstNonBlank(fromContact, StringUtils.trimToEmpty(fallbackOrg), "");
    }

    /**
     * Looks up the local vCard cache by normalized jid and prefers the organization unit over the
     * organization. Any exception is logged at debug level and gives "".
     */
    private static String resolveCachedCandidateOrg(String jid) {
        String normalizedJid = normalizeIdentity(jid);
        if (StringUtils.isBlank(normalizedJid)) {
            return "";
        }
        try {
            VCardInfo cached = VCardInfoDAO.findByJid(normalizedJid);
            if (cached == null) {
                return "";
            }
            return StringUtils.firstNonBlank(
                    StringUtils.trimToEmpty(cached.getOrganizationunit()),
                    StringUtils.trimToEmpty(cached.getOrganization()),
                    ""
            );
        } catch (Exception ex) {
            logger.debug("resolve multi-call candidate org failed jid={}", normalizedJid, ex);
            return "";
        }
    }

    /**
     * Joins group and unit with "-": ("A", "B") gives "A-B", ("A", "A") or ("A", "") gives "A",
     * ("", "B") gives "B", and both blank give "".
     */
    private static String formatOrg(String bg, String bu) {
        String bgValue = StringUtils.trimToEmpty(bg);
        String buValue = StringUtils.trimToEmpty(bu);
        if (StringUtils.isBlank(bgValue) && StringUtils.isBlank(buValue)) {
            return "";
        }
        if (StringUtils.isBlank(bgValue)) {
            return buValue;
        }
        if (StringUtils.isBlank(buValue) || StringUtils.equals(bgValue, buValue)) {
            return bgValue;
        }
        return bgValue + "-" + buValue;
    }

    private static void scheduleRemoteCandidateSearch(String keyword,
                                                      SelectionModel selectionModel,
                                                      Set<String> manualInviteNumbers,
                                                      PauseTransition debounce,
                                                      AtomicLong sequence,
                                                      String roomId,
                                                      Set<String> excludedJids,
                                                      VBox candidateListBox,
                                                      Palette palette,
                                                      FlowPane selectedFlow,
                                                      Label selectedCountLabel,
                                                      Button startButton,
                                                      int maxSelection,
                                                      TextField searchField) {
        // The sequence is bumped before the blank check, so clearing the box also invalidates any
        // search still in flight.
        String query = StringUtils.trimToEmpty(keyword);
        long requestId = sequence.incrementAndGet();
        // Stopping first cancels the pending timer, so only the latest text can start a search.
        debounce.stop();

        if (StringUtils.isBlank(query)) {
            return;
        }

        // The finish handler is replaced on each call and captures this call's query and
        // requestId.
        debounce.setOnFinished(event -> {
            // The server call runs off the FX thread on a daemon thread, so a slow search neither
            // freezes the dialog nor keeps the JVM alive.
            Thread worker = new Thread(() -> {
                List<CandidateState> remoteCandidates = loadRemoteCandidates(query, roomId, excludedJids);
                // Results are merged on the FX thread because the model list and the UI nodes are
                // touched only there.
                Platform.runLater(() -> {
                    if (requestId != sequence.get()) {
                        return;
                    }
                    // addStates drops jids already present, so local candidates keep their names.
                    // The list is rebuilt with the search text current at that moment, and only if
                    // something new was added.
                    int added = selectionModel.addStates(remoteCandidates);
                    if (added > 0) {
                        rebuildCandidateList(candidateListBox, selectionModel, manualInviteNumbers, palette,
                                searchField.getText(), selectedFlow, selectedCountLabel, startButton, maxSelection);
                    }
                });
            }, "multi-call-search-sip-user");
            worker.setDaemon(true);
            worker.start();
        });
        debounce.playFromStart();
    }

    /**
     * Unlike the local load, these exclusions include the room id. Duplicates within one response
     * are dropped by lowercased jid, and any exception is logged, returning the candidates
     * gathered so far.
     */
    private static List<CandidateState> loadRemoteCandidates(String keyword, String roomId, Set<String> excludedJids) {
        List<CandidateState> candidates = new ArrayList<>();
        Set<String> excluded = buildExcludedIdentityKeys(roomId, excludedJids);
        try {
            List<UserInfo> users = BelieveAPI.getSearchSipUser(keyword);
            if (users == null) {
                return candidates;
            }
            Set<String> remoteDedup = new LinkedHashSet<>();
            for (UserInfo user : users) {
                CandidateState candidate = toRemoteCandidate(user, excluded);
                if (candidate == null) {
                    continue;
                }
                String key = candidate.jid().toLowerCase(Locale.ROOT);
                if (remoteDedup.add(key)) {
                    candidates.add(candidate);
                }
            }
        } catch (Exception ex) {
            logger.warn("load multi-call remote candidates failed keyword={}", keyword, ex);
        }
        return candidates;
    }

    /**
     * Users without a user number are skipped. The jid is built from the number and domain, and
     * the name falls back through full name, user name and user number.
     */
    private static CandidateState toRemoteCandidate(UserInfo user, Set<String> excluded) {
        if (user == null || StringUtils.isBlank(user.getUserNo())) {
            return null;
        }
        String jid = buildRemoteUserJid(user);
        if (StringUtils.isBlank(jid) || shouldExcludeRemoteUser(user, jid, excluded)) {
            return null;
        }
        String displayName = StringUtils.firstNonBlank(user.getFn(), user.getUserName(), user.getUserNo(), shortUser(jid));
        String orgInfo = StringUtils.trimToEmpty(user.getUserOrg());
        return new CandidateState(jid, displayName, jid, orgInfo, false);
    }

    /**
     * Combines self, the room id and the caller's exclusions into one key set. Failing to read the
     * self jid is ignored so the other exclusions still apply.
     */
    static Set<String> buildExcludedIdentityKeys(String roomId, Set<String> excludedJids) {
        Set<String> excluded = new LinkedHashSet<>();
        try {
            addIdentityKeys(excluded, BelieveManager.getSessionManager().getStrUserBareJid());
        } catch (Exception ignored) {
        }
        addIdentityKeys(excluded, roomId);
        if (excludedJids != null) {
            for (String identity : excludedJids) {
                addIdentityKeys(excluded, identity);
            }
        }
        return excluded;
    }

    /**
     * Decides only by the built jid; the user object is not consulted.
     */
    static boolean shouldExcludeRemoteUser(UserInfo user, String jid, Set<String> excludedIdentityKeys) {
        return shouldExcludeIdentity(jid, excludedIdentityKeys);
    }

    /**
     * The identity is expanded the same way as the excluded set, so any shared key excludes it.
     * Example: with "prod-7@a" excluded, "Prod-7@b/x" expands to "prod-7@b" and "prod-7"; the
     * second matches, so it is excluded.
     */
    static boolean shouldExcludeIdentity(String identity, Set<String> excludedIdentityKeys) {
        if (excludedIdentityKeys == null || excludedIdentityKeys.isEmpty()) {
            return false;
        }
        Set<String> candidateKeys = new LinkedHashSet<>();
        addIdentityKeys(candidateKeys, identity);
        for (String key : candidateKeys) {
            if (excludedIdentityKeys.contains(key)) {
                return true;
            }
        }
        return false;
    }

    private static String buildRemoteUserJid(UserInfo user) {
        String userNo = StringUtils.trimToEmpty(user.getUserNo());
        if (StringUtils.isBlank(userNo)) {
            return "";
        }
        String domain = StringUtils.trimToEmpty(user.getDomain());
        if (StringUtils.isBlank(domain)) {
            domain = resolveFallbackSearchDomain();
        }
        if (StringUtils.isBlank(domain)) {
            return userNo;
        }
        if (domain.startsWith("@")) {
            return userNo + domain;
        }
        return userNo + "@" + domain;
    }

    /**
     * The fallback domain is the part after "@" in the self bare jid; "me@d" gives "d". A jid
     * ending in "@" or without one falls through to the server address text, and failures give "".
     */
    private static String resolveFallbackSearchDomain() {
        try {
            String selfBareJid = StringUtils.trimToEmpty(BelieveManager.getSessionManager().getStrUserBareJid());
            int atIndex = selfBareJid.indexOf('@');
            if (atIndex >= 0 && atIndex + 1 < selfBareJid.length()) {
                return selfBareJid.substring(atIndex + 1).trim();
            }
        } catch (Exception ignored) {
        }
        try {
            Object serverAddress = BelieveManager.getSessionManager().getServerAddress();
            return StringUtils.trimToEmpty(serverAddress == null ? "" : serverAddress.toString());
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Always adds the normalized identity; a local part starting with "prod-" is added as a second
     * key. Example: "Prod-7@D/res" adds "prod-7@d" and "prod-7".
     */
    private static void addIdentityKeys(Set<String> target, String identity) {
        String normalized = normalizeIdentity(identity);
        if (StringUtils.isBlank(normalized)) {
            return;
        }
        target.add(normalized);
        String localPart = shortUser(normalized).toLowerCase(Locale.ROOT);
        if (localPart.startsWith("prod-")) {
            target.add(localPart);
        }
    }

    /**
     * Returns the text before the first "@"; if there is no "@" or it is at index 0, the trimmed
     * input is returned unchanged.
     */
    private static String shortUser(String jid) {
        String value = StringUtils.trimToEmpty(jid);
        int index = value.indexOf('@');
        return index > 0 ? value.substring(0, index) : value;
    }

    /**
     * Trims, lowercases and drops everything from the first "/": "A@D/Phone" becomes "a@d".
     */
    private static String normalizeIdentity(String identity) {
        String normalized = StringUtils.trimToEmpty(identity).toLowerCase(Locale.ROOT);
        int slashIndex = normalized.indexOf('/');
        if (slashIndex >= 0) {
            normalized = normalized.substring(0, slashIndex);
        }
        return normalized;
    }

    static int normalizeMaxSelection(int maxSelection) {
        return Math.max(0, maxSelection);
    }

    /**
     * Uses the translation when it is non-blank; otherwise the fallback is formatted with
     * MessageFormat, so the cap notice with a cap of 5 fills "{0}" with 5.
     */
    private static String i18n(String key, String fallback, Object... args) {
        String value = BelieveManager.getI18nUtil().get(key, args);
        return StringUtils.isBlank(value) ? MessageFormat.format(fallback, args) : value;
    }

    /**
     * Primary buttons are filled with the accent colour and white text; secondary buttons are
     * outlined on the panel colour.
     */
    private static String buttonStyle(Palette palette, boolean primary) {
        if (primary) {
            return "-fx-background-color: " + palette.accent + ";"
                    + "-fx-text-fill: white;"
                    + "-fx-font-size: 13px;"
                    + "-fx-font-weight: bold;"
                    + "-fx-background-radius: 10;"
                    + "-fx-padding: 10 16 10 16;";
        }
        return "-fx-background-color: " + palette.panelBackground + ";"
                + "-fx-text-fill: " + palette.textPrimary + ";"
                + "-fx-font-size: 13px;"
                + "-fx-background-radius: 10;"
                + "-fx-border-color: " + palette.border + ";"
                + "-fx-border-radius: 10;"
                + "-fx-padding: 10 16 10 16;";
    }

    /**
     * Keeps the candidate list in display order, plus a lowercased-jid set mirrored from each
     * state's selected property. selectedCount reads the set, while selectedStates scans the list,
     * so both must cover the same states; addStates and attachState keep them aligned.
     */
    private static final class SelectionModel {
        private final List<CandidateState> states;
        private final Set<String> selectedJids = new LinkedHashSet<>();

        private SelectionModel(List<CandidateState> states) {
            // Holds the list it was given, not a copy; loadCandidates creates a fresh list, and
            // remote results are appended to it in place.
            this.states = states;
            for (CandidateState state : states) {
                attachState(state);
            }
        }

        private List<CandidateState> states() {
            return states;
        }

        private int selectedCount() {
            return selectedJids.size();
        }

        private List<CandidateState> selectedStates() {
            List<CandidateState> selected = new ArrayList<>();
            for (CandidateState state : states) {
                if (state.isSelected()) {
                    selected.add(state);
                }
            }
            return selected;
        }

        /**
         * Returns how many states were appended. Null or blank jids are skipped, and a jid already
         * present, or repeated within candidates, is dropped case-insensitively.
         */
        private int addStates(List<CandidateState> candidates) {
            if (candidates == null || candidates.isEmpty()) {
                return 0;
            }
            int added = 0;
            Set<String> existing = new LinkedHashSet<>();
            for (CandidateState state : states) {
                existing.add(state.jid().toLowerCase(Locale.ROOT));
            }
            for (CandidateState candidate : candidates) {
                if (candidate == null || StringUtils.isBlank(candidate.jid())) {
                    continue;
                }
                String key = candidate.jid().toLowerCase(Locale.ROOT);
                if (existing.add(key)) {
                    attachState(candidate);
                    states.add(candidate);
                    added++;
                }
            }
            return added;
        }

        /**
         * Seeds the key set for a state that is already selected, then keeps it in sync on every
         * change; without this, selectedCount and the cap checks would miss the state.
         */
        private void attachState(CandidateState state) {
            if (state.isSelected()) {
                selectedJids.add(state.jid().toLowerCase(Locale.ROOT));
            }
            state.selectedProperty().addListener((obs, oldValue, newValue) -> {
                String key = state.jid().toLowerCase(Locale.ROOT);
                if (newValue) {
                    selectedJids.add(key);
                } else {
                    selectedJids.remove(key);
                }
            });
        }
    }

    /**
     * One pickable person: fixed identity and text fields, plus an observable selection flag that
     * SelectionModel and the refresh listener watch.
     */
    private static final class CandidateState {
        private final String jid;
        private final String displayName;
        private final String account;
        private final String orgInfo;
        private final SimpleBooleanProperty selected = new SimpleBooleanProperty(false);

        /**
         * Every constructor call in this class passes the jid as the account too, so the account's
         * part before "@" is the user number shown and searched.
         */
        private CandidateState(String jid, String displayName, String account, String orgInfo, boolean preselected) {
            this.jid = jid;
            this.displayName = displayName;
            this.account = account;
            this.orgInfo = orgInfo;
            this.selected.set(preselected);
        }

        private String jid() {
            return jid;
        }

        private String displayName() {
            // Example: name "Amy" with account "a01@d" shows "Amy (a01)"; a name that already
            // contains "a01" is shown unchanged.
            return appendUserNo(displayName, account);
        }

        private String subtitle() {
            // Organization is preferred; the account is shown only when no organization is known.
            return StringUtils.firstNonBlank(orgInfo, account, jid);
        }

        private boolean isSelected() {
            return selected.get();
        }

        private void setSelected(boolean value) {
            selected.set(value);
        }

        private SimpleBooleanProperty selectedProperty() {
            return selected;
        }

        /**
         * The keyword must already be lowercased by the caller. It matches a substring of the
         * stored name (without the number suffix), the account or the organization, and a blank
         * keyword matches every state.
         */
        private boolean matches(String keyword) {
            if (StringUtils.isBlank(keyword)) {
                return true;
            }
            String lowerName = StringUtils.defaultString(displayName).toLowerCase(Locale.ROOT);
            String lowerAccount = StringUtils.defaultString(account).toLowerCase(Locale.ROOT);
            String lowerOrg = StringUtils.defaultString(orgInfo).toLowerCase(Locale.ROOT);
            return lowerName.contains(keyword) || lowerAccount.contains(keyword) || lowerOrg.contains(keyword);
        }

        /**
         * Takes the first character of the name, or else of the part before "@", uppercased; "?"
         * only when both are blank.
         */
        private String initials() {
            String text = StringUtils.defaultIfBlank(displayName, shortUser(jid));
            text = text.trim();
            if (text.isEmpty()) {
                return "?";
            }
            return text.substring(0, 1).toUpperCase(Locale.ROOT);
        }

        private String appendUserNo(String name, String identity) {
            String display = StringUtils.defaultIfBlank(StringUtils.trimToEmpty(name), shortUser(identity));
            String userNo = shortUser(identity);
            if (StringUtils.isBlank(userNo) || StringUtils.contains(display, userNo)) {
                return display;
            }
            return display + " (" + userNo + ")";
        }
    }

    /**
     * Two fixed sets of CSS colour strings, inserted into inline styles. accentSoft is also parsed
     * by Color.web for avatar circles, so it must stay in a format that parser accepts.
     */
    private record Palette(
            String surface,
            String panelBackground,
            String inputBackground,
            String border,
            String textPrimary,
            String textSecondary,
            String textMuted,
            String accent,
            String accentSoft,
            String chipBackground,
            String selectedRow
    ) {
        /**
         * Chooses the dark set when dark is true and the light set otherwise.
         */
        private static Palette of(boolean dark) {
            if (dark) {
                return new Palette(
                        "#1f2128",
                        "#2a2d36",
                        "#252933",
                        "rgba(255,255,255,0.10)",
                        "#ffffff",
                        "#b7c0d4",
                        "rgba(255,255,255,0.38)",
                        "#7c88ff",
                        "rgba(124,136,255,0.20)",
                        "#2d3350",
                        "#32385c"
                );
            }
            return new Palette(
                    "#ffffff",
                    "#f7f8fc",
                    "#ffffff",
                    "#e3e8f2",
                    "#17181a",
                    "#6b7280",
                    "#9ca3af",
                    "#4752E3",
                    "rgba(71,82,227,0.14)",
                    "#eef1ff",
                    "#eef2ff"
            );
        }
    }
}
