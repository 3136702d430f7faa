package com.zentaria.f914.sip;

import com.zentaria.f914.dao.SipCallNoteDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.SipCallContactInfo;
import com.zentaria.f914.models.SipCallNoteInfo;
import com.zentaria.f914.models.SipCallRecordInfo;
import com.zentaria.f914.util.DialogUtils;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SipController {

    private static final Logger logger = LoggerFactory.getLogger(SipController.class);

    @FXML private TextField searchField;
    @FXML private ToggleButton tabAllButton;
    @FXML private Label listCountLabel;
    @FXML private Label loadingLabel;
    @FXML private ListView<SipCallRecordInfo> recordsListView;
    @FXML private VBox loadingState;
    @FXML private VBox emptyState;
    @FXML private Label emptyTitleLabel;
    @FXML private Label emptyDescLabel;
    @FXML private Label detailNoteContentLabel;

    private final ObservableList<SipCallRecordInfo> remoteSearchRecords = FXCollections.observableArrayList();
    private final Map<String, String> contactNameCache = new ConcurrentHashMap<>();
    private final Map<String, String> sipNoteCache = new ConcurrentHashMap<>();
    private final SipManager sipManager = SipManager.getInstance();
    private boolean pageActive;
    private SipCallState lastObservedCallState = SipCallState.IDLE;
    private final StringBuilder dialInput = new StringBuilder();
    private int selectedDialCallType = 1;
    private boolean syncingDialRangeSelection;
    private Scene registeredDialPadScene;
    private final EventHandler<KeyEvent> dialPadKeyHandler = this::handleDialPadKeyPressed;
    private SipCallContactInfo currentDetailContact;
    private boolean searchInputPrimed;
    private String remoteSearchKeyword = "";
    private int remoteSearchGeneration;

    private void showLoading(String message) {
        // Posted to the FX thread so it can be called from a background task; the other show
        // helpers run inline and must be called on the FX thread.
        Platform.runLater(() -> {
            loadingLabel.setText(message);
            recordsListView.setVisible(false);
            recordsListView.setManaged(false);
            loadingState.setVisible(true);
            loadingState.setManaged(true);
            emptyState.setVisible(false);
            emptyState.setManaged(false);
            // The count reads 0 while loading, since the list is hidden.
            listCountLabel.setText("0");
        });
    }

    private void showList() {
        loadingState.setVisible(false);
        loadingState.setManaged(false);
        emptyState.setVisible(false);
        emptyState.setManaged(false);
        recordsListView.setVisible(true);
        recordsListView.setManaged(true);
    }

    private void showEmpty(String title, String description) {
        loadingState.setVisible(false);
        loadingState.setManaged(false);
        recordsListView.setVisible(false);
        recordsListView.setManaged(false);
        emptyTitleLabel.setText(title);
        emptyDescLabel.setText(description);
        emptyState.setVisible(true);
        emptyState.setManaged(true);
    }

    private void showError(String title, String description) {
        showEmpty(title, description);
        // Clearing the selection means the detail pane does not keep showing a record from a list
        // that failed to load.
        updateDetailSelection(null);
    }

    private String formatDuration(int seconds) {
        // Negative input is treated as zero. Example: 3725 gives 1:02:05, and 125 gives 02:05 with
        // no hour part.
        int total = Math.max(seconds, 0);
        int hours = total / 3600;
        int minutes = (total % 3600) / 60;
        int remainSeconds = total % 60;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, remainSeconds);
        }
        return String.format("%02d:%02d", minutes, remainSeconds);
    }

    private String formatDurationSeconds(int seconds) {
        // Negative counts also show as 0.
        return Math.max(0, seconds) + i18n("sip.records.seconds_suffix", " 秒");
    }

    /**
     * Returns the first non-blank argument, or an empty string when there are none or the array is
     * null.
     */
    private String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return "";
    }

    private String i18n(String key, String fallback) {
        try {
            String localized = BelieveManager.getI18nUtil().get(key);
            // The lookup returning the key itself, a blank string, or throwing, all mean no
            // translation, and the fallback is used.
            if (StringUtils.isBlank(localized) || key.equals(localized)) {
                return fallback;
            }
            return localized;
        } catch (Exception ex) {
            return fallback;
        }
    }

    private String resolveThrowableMessage(Throwable error, String fallback) {
        Throwable current = error;
        // Walks down the cause chain to the first throwable with a message; the loop stops at the
        // last cause, whose message is checked once more below.
        while (current != null && StringUtils.isBlank(current.getMessage())
                && current.getCause() != null) {
            current = current.getCause();
        }
        if (current != null && !StringUtils.isBlank(current.getMessage())) {
            return current.getMessage();
        }
        return fallback;
    }

    private void onDeleteNoteFailed(Task task, WorkerStateEvent event) {
        // These handlers read the detail contact at the time they run, so they throw if it was
        // cleared to null while the task was running.
        logger.warn("[BelieveTrace][SipController] delete call note failed sipNum={}", currentDetailContact.getSipNum(),
                task.getException());
        DialogUtils.showWarningDialog(i18n("sip.note.delete_failed", "通話備忘刪除失敗，請稍後再試"), isDarkMode());
    }

    private void onDeleteNoteSucceeded(WorkerStateEvent event) {
        sipNoteCache.remove(currentDetailContact.getSipNum());
        // Names may be built from notes, so the whole name cache is dropped and the visible rows
        // redrawn after any note change.
        contactNameCache.clear();
        logger.info("[BelieveTrace][SipController] delete call note sipNum={}", currentDetailContact.getSipNum());
        refreshVisibleNames();
        showStatus(i18n("sip.note.deleted", "通話備忘已刪除"));
    }

    private void onSaveNoteFailed(Task task, WorkerStateEvent event) {
        logger.warn("[BelieveTrace][SipController] save call note failed sipNum={}", currentDetailContact.getSipNum(),
                task.getException());
        DialogUtils.showWarningDialog(i18n("sip.note.save_failed", "通話備忘儲存失敗，請稍後再試"), isDarkMode());
    }

    private void onSaveNoteSucceeded(String remark, WorkerStateEvent event) {
        sipNoteCache.put(currentDetailContact.getSipNum(), remark);
        contactNameCache.clear();
        // Reads the saved note again only to log its uuid; a missing row logs an empty uuid.
        SipCallNoteInfo noteInfo = SipCallNoteDAO.findBySipNum(currentDetailContact.getSipNum());
        logger.info("[BelieveTrace][SipController] save call note sipNum={} uuid={}",
                currentDetailContact.getSipNum(), noteInfo == null ? "" : noteInfo.getUuid());
        refreshVisibleNames();
        showStatus(i18n("sip.note.saved", "通話備忘已更新"));
    }

    private void onQuickSearchFailed(String keyword, Task task, WorkerStateEvent event) {
        logger.warn("[BelieveTrace][SipController] searchSipContact failed keyword={}", keyword, task.getException());
        showStatus(i18n("sip.search.failed", "搜尋失敗，請稍後再試"));
    }

    private void onQuickSearchSucceeded(int generation, String keyword, Task task, WorkerStateEvent event) {
        // Discards a result whose search generation was bumped by later typing, or whose keyword
        // no longer matches the trimmed field text ignoring case, so a slow reply can't overwrite
        // newer results.
        if (generation != remoteSearchGeneration
                || !StringUtils.equalsIgnoreCase(keyword, StringUtils.trimToEmpty(searchField.getText()))) {
            logger.debug("[BelieveTrace][SipController][search] stale result ignored keyword={}", keyword);
            return;
        }
        List<SipCallRecordInfo> resultRecords = (List<SipCallRecordInfo>) task.getValue();
        remoteSearchKeyword = keyword;
        // A null task value is stored as an empty list, so the empty branch below shows the "no
        // contact" status instead of failing.
        remoteSearchRecords.setAll(resultRecords == null ? List.of() : resultRecords);
        // Remote results are shown under the All tab, so any other tab is switched off before the
        // filters are applied.
        if (tabAllButton != null && !tabAllButton.isSelected()) {
            tabAllButton.setSelected(true);
        }
        applyFiltersAndSelection();
        if (remoteSearchRecords.isEmpty()) {
            showStatus(i18n("sip.search.none", "找不到可撥號聯絡人"));
        } else {
            showStatus(i18n("sip.search.result_count", "搜尋結果 ") + remoteSearchRecords.size());
        }
    }

    private void onDialPadKeyAction(String key, boolean[] longPressInsertedPause, ActionEvent event) {
        // A long press on "*" already inserted a pause; swallow the click that follows it
        if ("*".equals(key) && longPressInsertedPause[0]) {
            longPressInsertedPause[0] = false;
            event.consume();
            return;
        }
        dialInput.append(key);
        updateDialInputView();
    }

    private static void onDialPadKeyReleased(boolean[] longPressInsertedPause, PauseTransition longPressTimer, MouseEvent event) {
        // After a long press has already fired, the timer has finished, so stopping it is only
        // needed for a short press released before the timeout.
        if (!longPressInsertedPause[0]) {
            longPressTimer.stop();
        }
    }

    private static void stopLongPressTimer(PauseTransition longPressTimer, MouseEvent event) {
        longPressTimer.stop();
    }

    private static void onDialPadKeyDown(boolean[] longPressInsertedPause, PauseTransition longPressTimer, MouseEvent event) {
        // Only the primary button starts the long press timer, and the flag is cleared first so an
        // earlier long press can't swallow this click.
        if (event.isPrimaryButtonDown()) {
            longPressInsertedPause[0] = false;
            longPressTimer.playFromStart();
        }
    }

    private void onStarLongPressed(boolean[] longPressInsertedPause, ActionEvent event) {
        longPressInsertedPause[0] = true;
        // A comma is what a long press on "*" puts in the dial string as a pause.
        dialInput.append(',');
        updateDialInputView();
        logger.info("[BelieveTrace][SipController][manualDial] star long press inserted pause current={}", dialInput);
    }

    private void onDialGuideClicked(ActionEvent event) {
        openSipApplicationGuideFromDialRange();
    }

    private void onDialRangeButtonClicked(ActionEvent event) {
        toggleDialPermissionView();
    }

    private void onDialRangeChanged(ObservableValue obs, String oldValue, String newValue) {
        // Selection changes made while syncing the range from code, and blank labels, are ignored
        // so that only user picks change the call type.
        if (syncingDialRangeSelection || StringUtils.isBlank(newValue)) {
            return;
        }
        int callType = resolveDialCallTypeByLabel(newValue);
        // A type of zero or less from the label lookup leaves the current call type unchanged.
        if (callType > 0) {
            selectedDialCallType = callType;
            updateDialPermissionTooltip();
        }
    }

    private void onDialPadSceneChanged(ObservableValue obs, Scene oldScene, Scene newScene) {
        // The key filter is only removed from the scene it was put on, so another handler on a
        // different scene is left alone.
        if (oldScene != null && oldScene == registeredDialPadScene) {
            oldScene.removeEventFilter(KeyEvent.KEY_PRESSED, dialPadKeyHandler);
            registeredDialPadScene = null;
        }
        if (newScene != null) {
            // A filter, not a handler, so the dial pad sees key presses before focused controls
            // consume them.
            newScene.addEventFilter(KeyEvent.KEY_PRESSED, dialPadKeyHandler);
            registeredDialPadScene = newScene;
        }
    }

    private void onRefreshNoteClicked(ActionEvent event) {
        refreshDetailNoteState();
    }

    private void onSaveNoteClicked(ActionEvent event) {
        saveNoteForCurrentDetail();
    }

    private void onDeleteNoteClicked(ActionEvent event) {
        deleteNoteForCurrentDetail();
    }

    private void onEditNoteClicked(ActionEvent event) {
        showNoteEditorState(detailNoteContentLabel.getText());
    }

    private void onAddNoteClicked(ActionEvent event) {
        showNoteEditorState("");
    }

    private void onAddFriendClicked(ActionEvent event) {
        addFriendForCurrentDetail();
    }

    private void onMessageClicked(ActionEvent event) {
        openMessageForCurrentDetail();
    }

    private void onCallClicked(ActionEvent event) {
        triggerCallForCurrentDetail();
    }

    private void onManualDialClicked(ActionEvent event) {
        startManualDial();
    }

    private void onDialFieldChanged(ObservableValue obs, String oldValue, String newValue) {
        syncDialInputFromField(newValue);
    }

    private void onManualDialActionClicked(ActionEvent event) {
        startManualDial();
    }

    private void onBackspaceClicked(ActionEvent event) {
        deleteLastDialDigit();
    }

    private void onCloseDialPadClicked(ActionEvent event) {
        hideDialPadOverlay();
    }

    private void onOpenDialPadClicked(ActionEvent event) {
        showDialPadOverlay();
    }

    private void onToggleDialPadClicked(ActionEvent event) {
        toggleDialPadOverlay();
    }

    private void onDetailSelectionChanged(ObservableValue obs, SipCallRecordInfo old, SipCallRecordInfo now) {
        updateDetailSelection(now);
    }

    private void onSearchFocusChanged(ObservableValue obs, Boolean wasFocused, Boolean isFocused) {
        // Priming runs on the first focus gain only while the flag is unset; whatever sets the
        // flag decides whether it runs again.
        if (isFocused && !searchInputPrimed) {
            primeSearchInputContext();
        }
    }

    private void onSearchActionClicked(ActionEvent event) {
        quickSearchAndCall();
    }

    private void onSearchTextChanged(ObservableValue obs, String old, String now) {
        String normalized = StringUtils.trimToEmpty(now);
        // Typing that only changes case or surrounding spaces keeps the remote results; any other
        // change drops them.
        if (!StringUtils.equalsIgnoreCase(normalized, remoteSearchKeyword)) {
            remoteSearchRecords.clear();
            remoteSearchKeyword = "";
            // Bumping the generation here marks any search still running as stale, so its success
            // handler returns without touching the list.
            remoteSearchGeneration++;
        }
        applyFiltersAndSelection();
    }

    private void onTabChanged(ObservableValue obs, Toggle old, Toggle now) {
        if (now == null) {
            // A toggle group lets the selected button be clicked off, which leaves no tab;
            // reselecting All keeps a filter always in effect.
            tabAllButton.setSelected(true);
            return;
        }
        applyFiltersAndSelection();
    }

    private static void onAvatarClipHeightChanged(Rectangle clip, ObservableValue obs, Number oldV, Number newV) {
        clip.setHeight(newV.doubleValue());
    }

    private static void onAvatarClipWidthChanged(Rectangle clip, ObservableValue obs, Number oldV, Number newV) {
        clip.setWidth(newV.doubleValue());
    }

    private static void onAvatarClipHeightUpdated(Rectangle clip, ObservableValue obs, Number oldV, Number newV) {
        clip.setHeight(newV.doubleValue());
    }

    private static void onAvatarClipWidthUpdated(Rectangle clip, ObservableValue obs, Number oldV, Number newV) {
        clip.setWidth(newV.doubleValue());
    }

    private void onDialPadWidthChanged(ObservableValue obs, Number oldValue, Number newValue) {
        keepDialPadOverlayInsideBounds();
    }

    private void onDialPadHeightChanged(ObservableValue obs, Number oldValue, Number newValue) {
        keepDialPadOverlayInsideBounds();
    }

    private void onDialPadBoundsChanged(ObservableValue obs, Bounds oldBounds, Bounds newBounds) {
        keepDialPadOverlayInsideBounds();
    }

    // =========================================================================
    // 内部辅助类
    // =========================================================================

    private enum TabFilter {
        ALL,
        MISSED,
        NOTE
    }

    private record AvatarTarget(String jid, String avatarPath) {
        /**
         * Both fields empty, so hasAvatar is false and the caller falls back to the letter avatar.
         */
        private static AvatarTarget empty() {
            return new AvatarTarget("", "");
        }

        private boolean hasAvatar() {
            return StringUtils.isNotBlank(jid) && StringUtils.isNotBlank(avatarPath);
        }
    }

    // =========================================================================
    // Cell 工厂
    // =========================================================================

    private ListCell createTextRecordCell(ListView listView) {
        return new ListCell<String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    Label label = new Label(item);
                    label.getStyleClass().add("sip-history-item");
                    label.setWrapText(true);
                    setGraphic(label);
                    setText(null);
                    setStyle("-fx-background-color: transparent; -fx-padding: 4 0 4 0;");
                }
            }
        };
    }

    private ListCell createRecordCell(ListView listView) {
        return new SipRecordCell();
    }

    private final class SipRecordCell extends ListCell<SipCallRecordInfo> {

        @Override
        protected void updateItem(SipCallRecordInfo item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                setStyle("-fx-background-color: transparent; -fx-padding: 0;");
                return;
            }

            Label titleLabel = new Label(StringUtils.defaultIfBlank(item.getDisplayTitle(), i18n("sip.records.unknown", "未知通話")));
            titleLabel.getStyleClass().add("sip-record-title");
            titleLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
            titleLabel.setMinWidth(0);
            titleLabel.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(titleLabel, Priority.ALWAYS);

            Label timeLabel = new Label(StringUtils.defaultString(item.getDisplayTimeText()));
            timeLabel.getStyleClass().add("sip-record-time");
            timeLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
            timeLabel.setAlignment(Pos.CENTER_RIGHT);
            timeLabel.setMinWidth(Region.USE_PREF_SIZE);
            timeLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);
            // Capped at 112 pixels so a long time text gives way to the title, which takes the
            // remaining space and is cut with an ellipsis.
            timeLabel.setMaxWidth(112);

            HBox header = new HBox(8, titleLabel, timeLabel);
            header.setAlignment(Pos.CENTER_LEFT);
            header.setMinWidth(0);

            Label statusText = new Label(StringUtils.defaultString(item.getDisplayStatusText()));
            statusText.getStyleClass().add("sip-record-status");
            statusText.setTextOverrun(OverrunStyle.ELLIPSIS);
            statusText.setMaxWidth(Double.MAX_VALUE);
            if (isMissedRecord(item)) {
                statusText.setStyle("-fx-text-fill: -color-error;");
            }

            Label subtitleText = new Label(StringUtils.defaultString(item.getDisplaySubtitle()));
            subtitleText.getStyleClass().add("sip-record-subtitle");
            subtitleText.setWrapText(true);
            subtitleText.setMaxWidth(Double.MAX_VALUE);

            VBox card = new VBox(6, header, statusText);
            // The subtitle label is only added when non-blank, so empty records don't leave a
            // blank gap in the card.
            if (StringUtils.isNotBlank(item.getDisplaySubtitle())) {
                card.getChildren().add(subtitleText);
            }
            card.getStyleClass().add("sip-record-card");
            card.setMinWidth(0);
            HBox.setHgrow(card, Priority.ALWAYS);

            StackPane avatarWrap = buildRecordAvatar(item);
            HBox row = new HBox(10, avatarWrap, card);
            row.setAlignment(Pos.CENTER_LEFT);
            row.setMinWidth(0);

            StackPane wrapper = new StackPane(row);
            wrapper.setAlignment(Pos.CENTER_LEFT);
            wrapper.setPadding(new Insets(0, 0, 2, 0));
            wrapper.setMinWidth(0);
            // Binding to the cell width minus 4 stops the row from growing the cell and causing a
            // horizontal scrollbar; max with 0 keeps it from going negative in narrow cells.
            wrapper.maxWidthProperty().bind(Bindings.max(0, widthProperty().subtract(4)));
            wrapper.prefWidthProperty().bind(Bindings.max(0, widthProperty().subtract(4)));

            setText(null);
            setGraphic(wrapper);
            setStyle("-fx-background-color: transparent; -fx-padding: 0 2 0 1;");
        }

        private StackPane buildRecordAvatar(SipCallRecordInfo item) {
            StackPane wrap = new StackPane();
            wrap.getStyleClass().add("sip-record-avatar-wrap");

            Label fallback = new Label("?");
            fallback.getStyleClass().add("sip-record-avatar-text");
            String title = StringUtils.defaultIfBlank(item.getDisplayTitle(), i18n("sip.records.unknown", "未知通話"));
            // The first character of the title is the fallback avatar text; the title is never
            // blank here unless the translation is blank too.
            fallback.setText(StringUtils.isBlank(title) ? "?" : title.substring(0, 1));

            ImageView avatarImage = new ImageView();
            avatarImage.setFitWidth(36);
            avatarImage.setFitHeight(36);
            avatarImage.setPreserveRatio(false);
            avatarImage.setSmooth(true);

            // Clip size matches the 36 by 36 fit size, so the rounded corners line up with the
            // image.
            Rectangle clip = new Rectangle(36, 36);
            clip.setArcWidth(10);
            clip.setArcHeight(10);
            avatarImage.setClip(clip);

            avatarImage.setVisible(false);
            avatarImage.setManaged(false);

            AvatarTarget avatarTarget = resolvePostDialAvatarTarget(item);
            // The avatar from after dialling comes first; the primary peer contact is only tried
            // when that one has none.
            if (!avatarTarget.hasAvatar()) {
                avatarTarget = resolveAvatarTarget(getPrimaryPeerContact(item));
            }
            if (avatarTarget.hasAvatar()) {
                try {
                    Image avatar = BelieveManager.getSessionManager().getCacheImageIcon(avatarTarget.jid(), avatarTarget.avatarPath());
                    // A null or failed image keeps the letter avatar visible; load errors are
                    // logged at debug level only and never stop the cell from rendering.
                    if (avatar != null && !avatar.isError()) {
                        avatarImage.setImage(avatar);
                        avatarImage.setVisible(true);
                        avatarImage.setManaged(true);
                        fallback.setVisible(false);
                        fallback.setManaged(false);
                    }
                } catch (Exception ex) {
                    logger.debug("[BelieveTrace][SipController] buildRecordAvatar failed jid={} path={}",
                            avatarTarget.jid(), avatarTarget.avatarPath(), ex);
                }
            }

            // Both nodes are always added; visibility decides which shows, and the image comes
            // last so it sits on top.
            wrap.getChildren().addAll(fallback, avatarImage);
            return wrap;
        }
    }

    // =========================================================================
    // 通话状态监听
    // =========================================================================

    private void onSipStateTick(ActionEvent event) {
        SipCallState current = sipManager.getCallState();
        // The state is polled each tick, and work is done only when it changes since the last
        // tick.
        if (current == lastObservedCallState) {
            return;
        }

        boolean wasInCall = isCallActiveState(lastObservedCallState);
        boolean nowInCall = isCallActiveState(current);
        // Stored before reacting, so a refresh from onPageActivated can't see the old state and
        // handle the same change twice.
        lastObservedCallState = current;

        // Only the move from an active call to no call clears the dial input; starting a call or
        // moving between active states does nothing.
        if (wasInCall && !nowInCall) {
            // 通话结束: 清空拨号输入，页面可见时重新刷新
            clearDialPadInput();
            if (pageActive) {
                onPageActivated();
            }
        }
    }

}
